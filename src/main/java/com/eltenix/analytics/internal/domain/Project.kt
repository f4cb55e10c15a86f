package com.eltenix.analytics.internal.domain

import database.ColumnDefinition
import database.ColumnTypeBoolean
import database.ColumnTypeInt
import database.ColumnTypeString
import database.DbRow

/**
 * One row per app key. The configuration is not stored: it keeps its defaults until a server
 * config is applied.
 */
data class Project(
    val appKey: String,
    var trackingAvailable: Boolean = true,
    var idKey: Long = -1L,
) : DbModel {
    override var _id: Long by this::idKey

    val configuration = ProjectConfiguration()

    constructor(row: DbRow) : this(row["appKey"] as String, row["trackingAvailable"] as Boolean, row["_id"] as Long)

    override fun columnValues() = mapOf("appKey" to appKey, "trackingAvailable" to trackingAvailable)

    companion object {
        val columnsTypes = listOf(
            ColumnDefinition("_id", ColumnTypeInt),
            ColumnDefinition("appKey", ColumnTypeString),
            ColumnDefinition("trackingAvailable", ColumnTypeBoolean)
        )
    }
}

/**
 * countForRequest: stored events of a user that fire EventsService.onFullStackAction.
 */
class ProjectConfiguration(var exclude: Exclude? = null, var countForRequest: Int = 10)

/**
 * all: every event is excluded from tracking.
 */
class Exclude(var all: Boolean? = null)
