package com.eltenix.analytics.internal.domain

import database.ColumnDefinition
import database.ColumnTypeInt
import database.ColumnTypeString
import database.DbRow

/**
 * One row per project; userId is the id the app gives its user, null until it gives one.
 */
data class User(
    val projectId: Long,
    var userId: String? = null,
    var idKey: Long = -1L,
) : DbModel {
    override var _id: Long by this::idKey

    constructor(row: DbRow) : this(row["projectId"] as Long, row["userId"] as String?, row["_id"] as Long)

    override fun columnValues() = mapOf("projectId" to projectId, "userId" to userId)

    companion object {
        val columnsTypes = listOf(
            ColumnDefinition("_id", ColumnTypeInt),
            ColumnDefinition("projectId", ColumnTypeInt),
            ColumnDefinition("userId", ColumnTypeString)
        )
    }
}
