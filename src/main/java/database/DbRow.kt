package database

/**
 * One selected row: INTEGER columns read as Long, TEXT as String, booleans as Boolean, SQL NULL as
 * null.
 */
class DbRow(private val values: Map<String, Any?>) {
    operator fun get(column: String): Any? = values[column]
}
