/*
 * Maps one stored event row to a model and back for Repository. The row holds the event's name,
 * its JSON text and the id of the user it belongs to.
 */
package com.eltenix.analytics.internal.domain

import database.ColumnDefinition
import database.ColumnTypeInt
import database.ColumnTypeString
import database.DbRow

data class EventObject(
    val eventName: String,
    var eventJson: String,
    var userId: Long,
    var idKey: Long = -1L,
) : DbModel {
    override var _id: Long by this::idKey

    /**
     * userId is cast as Long because Database.select decodes ColumnTypeInt columns with getLong.
     */
    constructor(row: DbRow) : this(
        row["eventName"] as String,
        row["eventJson"] as String,
        row["userId"] as Long,
        row["_id"] as Long
    )

    /**
     * userId is written as a Long into an INTEGER column; _id is left out so that the database
     * assigns it.
     */
    override fun columnValues() = mapOf("eventName" to eventName, "eventJson" to eventJson, "userId" to userId)

    companion object {
        val columnsTypes = listOf(
            ColumnDefinition("_id", ColumnTypeInt),
            ColumnDefinition("eventName", ColumnTypeString),
            ColumnDefinition("eventJson", ColumnTypeString),
            ColumnDefinition("userId", ColumnTypeInt)
        )
    }
}
