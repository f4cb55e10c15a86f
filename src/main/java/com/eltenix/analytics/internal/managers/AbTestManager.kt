package com.eltenix.analytics.internal.managers

/**
 * The A/B state of the running SDK: config version, suitable experiments and the user's remote
 * config.
 */
internal class AbTestManager : IAbTestManager {
    override var configVersion: Long? = null
    override var suitableExperiments: List<Long> = emptyList()
    private var config: Map<String, Any> = emptyMap()

    override fun setConfig(config: Map<String, Any>) {
        this.config = config.toMap()
    }

    override fun getConfig(): Map<String, Any> = config
}
