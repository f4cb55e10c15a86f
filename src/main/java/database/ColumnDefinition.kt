package database

/**
 * A column to read: its name and the type its values are read as.
 */
data class ColumnDefinition(val name: String, val type: ColumnType)
