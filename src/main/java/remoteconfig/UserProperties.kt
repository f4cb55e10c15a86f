package remoteconfig

/**
 * The user properties the server sends with the A/B config, as JSON text.
 */
data class UserProperties(val json: String)
