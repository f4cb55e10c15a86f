package com.eltenix.analytics.internal.domain

import database.ColumnDefinition
import database.ColumnTypeInt
import database.ColumnTypeString
import database.DbRow
import org.json.JSONArray
import org.json.JSONObject

/**
 * metadata is a JSON array of objects, each holding one or more ToolsKeys values.
 */
data class SdkTools(
    var metadata: String,
    var idKey: Long = -1L,
) : DbModel {
    override var _id: Long by this::idKey

    constructor(row: DbRow) : this(row["metadata"] as String, row["_id"] as Long)

    fun getMetadataByKey(key: ToolsKeys): String? = findEntry(JSONArray(metadata), key)?.getString(key.value)

    /**
     * Replaces the key's value in the object holding it, or appends a new object.
     */
    fun updateMetadataByKey(key: ToolsKeys, value: String) {
        val entries = JSONArray(metadata)
        findEntry(entries, key)?.put(key.value, value) ?: entries.put(JSONObject().put(key.value, value))
        metadata = entries.toString()
    }

    override fun columnValues() = mapOf("metadata" to metadata)

    private fun findEntry(entries: JSONArray, key: ToolsKeys): JSONObject? =
        (0 until entries.length()).map { entries.getJSONObject(it) }.firstOrNull { it.has(key.value) }

    companion object {
        val columnsTypes = listOf(
            ColumnDefinition("_id", ColumnTypeInt),
            ColumnDefinition("metadata", ColumnTypeString)
        )
    }
}
