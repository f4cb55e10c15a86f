/*
 * Maps an eltenixUuid row, which holds one UUID string, to a model and back; idKey stays -1 until
 * insert.
 */
package com.eltenix.analytics.internal.domain

import database.ColumnDefinition
import database.ColumnTypeInt
import database.ColumnTypeString
import database.DbRow

data class ElteNixUuid(
    var elteNixUUID: String,
    var idKey: Long = -1L,
) : DbModel {
    override var _id: Long by this::idKey

    /**
     * The cast to non-null String throws if the stored elteNixUUID column is NULL.
     */
    constructor(row: DbRow) : this(row["elteNixUUID"] as String, row["_id"] as Long)

    override fun columnValues() = mapOf("elteNixUUID" to elteNixUUID)

    companion object {
        val columnsTypes = listOf(
            ColumnDefinition("_id", ColumnTypeInt),
            ColumnDefinition("elteNixUUID", ColumnTypeString)
        )
    }
}
