package com.eltenix.analytics.internal.managers

internal interface IAbTestManager {
    /**
     * The stored A/B config's version, null when the project has none.
     */
    var configVersion: Long?
    var suitableExperiments: List<Long>
    fun setConfig(config: Map<String, Any>)
    fun getConfig(): Map<String, Any>
}
