/*
 * Declares the table-level operations storage runs against the database. Each takes a table name
 * plus lists of column/value pairs that act as values to write, filters or updates.
 */
package com.eltenix.analytics.internal.storage

import database.ColumnDefinition
import database.DbRow
import database.DeleteMode

internal interface IDatabase {
    fun insert(tableName: String, values: List<EventParam>): Long

    fun update(
        tableName: String,
        whereValues: List<EventParam>,
        updateValues: List<EventParam>
    ): Int?

    fun select(
        tableName: String,
        tableColumns: List<ColumnDefinition>,
        selectParameters: List<EventParam>
    ): List<DbRow>

    fun delete(
        tableName: String,
        whereValues: List<EventParam>,
        removerPattern: DeleteMode
    ): Int

    /**
     * Removes rows whose given column holds any of the listed ids.
     */
    fun deleteByUser(
        tableName: String,
        columnName: String,
        whereValues: List<Long>
    ): Int
}
