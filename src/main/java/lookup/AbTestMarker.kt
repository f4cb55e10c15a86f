package lookup

/**
 * The experiment and the group the user takes part in.
 */
data class AbTestMarker(val experimentId: Long, val group: String)
