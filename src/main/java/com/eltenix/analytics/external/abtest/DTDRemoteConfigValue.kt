package com.eltenix.analytics.external.abtest

/**
 * A remote config value and where it came from.
 */
data class DTDRemoteConfigValue(var value: Any, var source: DTDRemoteConfigSource)
