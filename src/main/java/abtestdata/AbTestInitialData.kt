package abtestdata

/**
 * A/B settings that are read when the SDK is initialized; waiting times are in seconds.
 */
internal data class AbTestInitialData(
    var remoteConfigWaiting: Double,
    var groupDefinitionWaiting: Double,
    var cacheTestExperiment: Boolean,
)
