package remoteconfig

import lookup.AbTestExperiment

/**
 * The A/B config received from the server.
 */
data class AbConfig(
    val version: Long,
    val userProperties: UserProperties,
    val experiments: List<AbTestExperiment>,
)
