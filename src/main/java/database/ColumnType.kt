/*
 * Closed set of types that a column's values are read as.
 */
package database

sealed class ColumnType

object ColumnTypeInt : ColumnType()

object ColumnTypeString : ColumnType()

object ColumnTypeBoolean : ColumnType()
