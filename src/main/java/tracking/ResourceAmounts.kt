package tracking

/**
 * Amounts by currency name.
 */
data class ResourceAmounts(val amounts: Map<String, Long>)
