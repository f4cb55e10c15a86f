package database

/**
 * A value bound as an SQL parameter. IntValue and LongValue both hold a Long and bind alike.
 */
sealed class DbValue {
    data class IntValue(val value: Long) : DbValue()
    data class LongValue(val value: Long) : DbValue()
    data class TextValue(val value: String) : DbValue()
    object NullValue : DbValue()
}
