/*
 * Maps a deviceIdentifiers row to a model and back. The row constructor casts each column by name,
 * and columnValues writes all columns except _id. columnsTypes tells Database.select which columns
 * to read and whether to decode each one as a Long or as text.
 */
package com.eltenix.analytics.internal.domain

import database.ColumnDefinition
import database.ColumnTypeInt
import database.ColumnTypeString
import database.DbRow

/**
 * Device identifiers of one project, keyed by projectId. idKey stays -1 until Repository.insert
 * stores the row id through _id.
 */
data class DeviceIdentifiers(
    var projectId: Long,
    var deviceIdentifier: String?,
    var previousDeviceIdentifier: String? = null,
    var uuid: String?,
    var eltenixId: Long? = null,
    var crossPlatformEltenixId: Long? = null,
    var eltenixIdTimestamp: Long? = null,
    var idKey: Long = -1L,
) : DbModel {
    override var _id: Long by this::idKey

    /**
     * Arguments follow the primary constructor's order, so _id, which is first in columnsTypes, is
     * passed last as idKey. Nullable columns are cast with as String? or as Long?, so a SQL NULL
     * stays null.
     */
    constructor(row: DbRow) : this(
        row["projectId"] as Long,
        row["deviceIdentifier"] as String?,
        row["previousDeviceIdentifier"] as String?,
        row["uuid"] as String?,
        row["eltenixId"] as Long?,
        row["crossPlatformEltenixId"] as Long?,
        row["eltenixIdTimestamp"] as Long?,
        row["_id"] as Long
    )

    override fun columnValues() = mapOf(
        "projectId" to projectId,
        "deviceIdentifier" to deviceIdentifier,
        "previousDeviceIdentifier" to previousDeviceIdentifier,
        "uuid" to uuid,
        "eltenixId" to eltenixId,
        "crossPlatformEltenixId" to crossPlatformEltenixId,
        "eltenixIdTimestamp" to eltenixIdTimestamp
    )

    companion object {
        // This order sets the SELECT column list and how each value is decoded. Every name must
        // match the table schema and the keys that the row constructor reads.
        val columnsTypes = listOf(
            ColumnDefinition("_id", ColumnTypeInt),
            ColumnDefinition("projectId", ColumnTypeInt),
            ColumnDefinition("deviceIdentifier", ColumnTypeString),
            ColumnDefinition("previousDeviceIdentifier", ColumnTypeString),
            ColumnDefinition("uuid", ColumnTypeString),
            ColumnDefinition("eltenixId", ColumnTypeInt),
            ColumnDefinition("crossPlatformEltenixId", ColumnTypeInt),
            ColumnDefinition("eltenixIdTimestamp", ColumnTypeInt)
        )
    }
}
