/*
 * Creates the SDK's tables on first open, then builds INSERT, UPDATE, SELECT and DELETE statements
 * from lists of EventParam and binds each value by position. Writes go through execute, which
 * compiles a statement on the writable database, binds the values and runs it. select instead
 * binds inside a cursor factory and decodes each row into a DbRow map according to the declared
 * column types. Rows always come back ordered by _id.
 */
package com.eltenix.analytics.internal.storage

import android.content.Context
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import android.database.sqlite.SQLiteStatement
import database.ColumnDefinition
import database.ColumnTypeBoolean
import database.ColumnTypeInt
import database.DbRow
import database.DbValue
import database.DeleteMode

/**
 * The SDK's SQLite file. Every value goes in as an SQL parameter; table and column names come
 * from the code.
 */
internal class Database(context: Context) : SQLiteOpenHelper(context, NAME, null, 1), IDatabase {

    /**
     * SQLiteOpenHelper calls this only when the database file is first created; it creates all ten
     * tables in one pass.
     */
    override fun onCreate(db: SQLiteDatabase) {
        SCHEMA.forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Example: fields a and b give INSERT INTO t (a, b) VALUES (?, ?). Placeholders follow the
     * list order, so the values bind in that same order. values must hold at least one column.
     */
    override fun insert(tableName: String, values: List<EventParam>): Long {
        val sql = "INSERT INTO $tableName (${values.joinToString { it.field }}) " +
                "VALUES (${values.joinToString { "?" }})"
        // executeInsert returns the new row id, which Repository.insert stores in the model's _id.
        return execute(sql, values.map { it.value }) { it.executeInsert() }
    }

    override fun update(
        tableName: String,
        whereValues: List<EventParam>,
        updateValues: List<EventParam>
    ): Int? {
        // Example: updateValues [a] with whereValues [_id] gives UPDATE t SET a = ? WHERE _id = ?.
        // An empty whereValues leaves out the WHERE and updates every row.
        val sql = "UPDATE $tableName SET ${updateValues.joinToString { "${it.field} = ?" }}" +
                where(whereValues, " AND ")
        // The SET placeholders come first in the SQL, so updateValues must be bound before
        // whereValues.
        return execute(sql, (updateValues + whereValues).map { it.value }) { it.executeUpdateDelete() }
    }

    override fun select(
        tableName: String,
        tableColumns: List<ColumnDefinition>,
        selectParameters: List<EventParam>
    ): List<DbRow> {
        // Example: columns _id and appKey with one parameter appKey give SELECT _id, appKey FROM t
        // WHERE appKey = ? ORDER BY _id. Conditions here are always joined with AND.
        val sql = "SELECT ${tableColumns.joinToString { it.name }} FROM $tableName" +
                where(selectParameters, " AND ") + " ORDER BY _id"
        // The query below passes null selection arguments, so the parameters are bound here
        // instead, when the factory builds the cursor over the compiled query.
        val factory = SQLiteDatabase.CursorFactory { _, driver, table, query ->
            query.bind(selectParameters.map { it.value })
            SQLiteCursor(driver, table, query)
        }
        // use closes the cursor once all rows have been read. The last argument names the table
        // the cursor belongs to.
        return readableDatabase.rawQueryWithFactory(factory, sql, null, tableName).use { cursor ->
            val rows = mutableListOf<DbRow>()
            while (cursor.moveToNext()) {
                // Values are read by position, and positions match the order of tableColumns in
                // the SELECT list.
                rows.add(DbRow(tableColumns.mapIndexed { index, column ->
                    column.name to when {
                        // NULL is checked first, so the nullable casts in the models receive null
                        // rather than a default value.
                        cursor.isNull(index) -> null
                        // Columns whose type is neither Int nor Boolean, such as ColumnTypeString,
                        // fall through to getString.
                        column.type == ColumnTypeInt -> cursor.getLong(index)
                        // Booleans are stored as INTEGER 0 or 1; any nonzero value reads as true.
                        column.type == ColumnTypeBoolean -> cursor.getLong(index) != 0L
                        else -> cursor.getString(index)
                    }
                }.toMap()))
            }
            rows
        }
    }

    override fun delete(tableName: String, whereValues: List<EventParam>, removerPattern: DeleteMode): Int {
        // Because this when has JEST_ONE as its only branch, conditions are always joined with OR,
        // so a row matching any single condition is deleted.
        val separator = when (removerPattern) {
            DeleteMode.JEST_ONE -> " OR "
        }
        // Example: two _id conditions give DELETE FROM t WHERE _id = ? OR _id = ?. An empty list
        // leaves out the WHERE and empties the table, which Repository.deleteAll relies on.
        val sql = "DELETE FROM $tableName" + where(whereValues, separator)
        return execute(sql, whereValues.map { it.value }) { it.executeUpdateDelete() }
    }

    override fun deleteByUser(tableName: String, columnName: String, whereValues: List<Long>): Int {
        // An empty id list returns 0 without running any SQL, since an empty IN () would not be
        // valid.
        if (whereValues.isEmpty()) return 0
        // Example: ids 4 and 9 give DELETE FROM t WHERE col IN (?, ?), and each id is bound as a
        // LongValue.
        val sql = "DELETE FROM $tableName WHERE $columnName IN (${whereValues.joinToString { "?" }})"
        return execute(sql, whereValues.map { DbValue.LongValue(it) }) { it.executeUpdateDelete() }
    }

    /**
     * Returns an empty string when there are no conditions, so the statement then covers every
     * row.
     */
    private fun where(values: List<EventParam>, separator: String): String =
        if (values.isEmpty()) "" else " WHERE " + values.joinToString(separator) { "${it.field} = ?" }

    /**
     * Compiles the statement on the writable database on every call. use closes the statement even
     * when run throws.
     */
    private fun <T> execute(sql: String, values: List<DbValue>, run: (SQLiteStatement) -> T): T =
        writableDatabase.compileStatement(sql).use { statement ->
            statement.bind(values)
            run(statement)
        }

    /**
     * SQLite parameter indexes start at 1, hence index + 1. IntValue and LongValue both bind
     * through bindLong.
     */
    private fun SQLiteProgram.bind(values: List<DbValue>) = values.forEachIndexed { index, value ->
        when (value) {
            is DbValue.IntValue -> bindLong(index + 1, value.value)
            is DbValue.LongValue -> bindLong(index + 1, value.value)
            is DbValue.TextValue -> bindString(index + 1, value.value)
            // NullValue is matched as a single value, not as a type.
            DbValue.NullValue -> bindNull(index + 1)
        }
    }

    private companion object {
        const val NAME = "eltenix_analytics.db"
        /**
         * Shared _id definition for every table. AUTOINCREMENT keeps SQLite from reusing the ids
         * of deleted rows.
         */
        const val ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT"
        /**
         * Each table's columns must match the names its model writes in columnValues and reads in
         * its row constructor. Booleans use INTEGER columns.
         */
        val SCHEMA = listOf(
            "CREATE TABLE projects ($ID, appKey TEXT, trackingAvailable INTEGER)",
            "CREATE TABLE users ($ID, projectId INTEGER, userId TEXT)",
            "CREATE TABLE events ($ID, eventName TEXT, eventJson TEXT, userId INTEGER)",
            "CREATE TABLE deviceIdentifiers ($ID, projectId INTEGER, deviceIdentifier TEXT, " +
                    "previousDeviceIdentifier TEXT, uuid TEXT, eltenixId INTEGER, " +
                    "crossPlatformEltenixId INTEGER, eltenixIdTimestamp INTEGER)",
            "CREATE TABLE eltenixUuid ($ID, elteNixUUID TEXT)",
            "CREATE TABLE sdkTools ($ID, metadata TEXT)",
            "CREATE TABLE currencyAccrualResources ($ID, userId INTEGER, type INTEGER, name TEXT, " +
                    "amount INTEGER, source TEXT, timestamp INTEGER)",
            "CREATE TABLE abTestConfig ($ID, projectId INTEGER, version INTEGER, userProperties TEXT)",
            "CREATE TABLE abTestExperiments ($ID, experimentId INTEGER, projectId INTEGER, " +
                    "updateDate INTEGER, creationDate INTEGER, completionDate INTEGER, conditions TEXT, " +
                    "tags TEXT, isActive INTEGER, params TEXT)",
            "CREATE TABLE abTestExperimentsStates ($ID, userId INTEGER, experimentId INTEGER, " +
                    "runAbility INTEGER, involvement TEXT)",
        )
    }
}
