/*
 * Holds the A/B-test remote configuration settings and exposes one shared
 * DTDRemoteConfigCollection. That collection is filled either from defaults supplied by the
 * developer or from values loaded through Core.abTestProxy. The waiting properties and
 * cacheTestExperiment write to Core.abTestInitialData only before the SDK is initialized, and log
 * a warning after that. Setting defaults updates the default-params cache and rebuilds the
 * collection. applyConfig loads the proxy and overlays the remote values, or rebuilds from
 * defaults when the loaded config is empty, and resetConfig resets the proxy and rebuilds from
 * defaults. Reads and rebuilds of the collection share one lock object.
 */
package com.eltenix.analytics.external.abtest

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.validator.ValidatorRules

object DTDRemoteConfig {
    private val lock = Any()

    var remoteConfigWaiting: Double
        get() = Core.abTestInitialData.remoteConfigWaiting
        set(value) {
            if (Core.isInitialized) {
                Logger.warning("[A/B-Test Module] RemoteConfigWaiting can't be changed after SDK has been initialized")
                return
            }
            // When validateWaitingValue returns null, the value already stored in
            // Core.abTestInitialData is left unchanged.
            val validatedValue = ValidatorRules.validateWaitingValue(
                "setRemoteConfigWaiting", 0.0, value
            )

            if (validatedValue != null) {
                Core.abTestInitialData.remoteConfigWaiting = validatedValue
            }
        }

    var groupDefinitionWaiting: Double
        get() = Core.abTestInitialData.groupDefinitionWaiting
        set(value) {
            if (Core.isInitialized) {
                Logger.warning("[A/B-Test Module] RemoteConfigWaiting can't be changed after SDK has been initialized")
                return
            }
            val validatedValue = ValidatorRules.validateWaitingValue(
                "groupDefinitionWaiting", 0.1, value
            )

            if (validatedValue != null) {
                Core.abTestInitialData.groupDefinitionWaiting = validatedValue
            }
        }

    var defaults: Map<String, Any> = emptyMap()
        get() {
            synchronized(lock) {
                return field
            }
        }
        set(value) {
            // toMap stores a new map, so later changes to the caller's map do not reach the stored
            // defaults.
            field = value.toMap()
            synchronized(lock) {
                Core.abTestDefaultParamsCache.updateValues(field)
                applyDefaultParams(value)
            }
        }

    val config = DTDRemoteConfigCollection()
        get() {
            synchronized(lock) {
                return field
            }
        }

    fun applyConfig() {
        // The load runs outside the lock, and only reading and applying the result are guarded.
        Core.abTestProxy.load()
        synchronized(lock) {
            val remoteConfig = Core.abTestProxy.getConfig()
            if (remoteConfig.isEmpty()) {
                applyDefaultParams(defaults)
                return
            }
            // The collection is not cleared first, so default keys missing from the remote map
            // keep their Defaults value and source.
            applyRemoteParams(remoteConfig)
        }
    }

    fun cacheTestExperiment() {
        if (Core.isInitialized) {
            Logger.warning("[A/B-Test Module] CacheTestExperiment can't be called after SDK has been initialized")
            return
        }
        Core.abTestInitialData.cacheTestExperiment = true
    }

    fun resetConfig() {
        Core.abTestProxy.reset()
        synchronized(lock) {
            applyDefaultParams(defaults)
        }
    }

    private fun applyDefaultParams(params: Map<String, Any>) {
        // Clearing first means keys removed from the defaults disappear from the collection, and
        // every remaining entry gets the source Defaults.
        config.reset()
        params.entries.forEach {
            config[it.key] = DTDRemoteConfigValue(it.value, DTDRemoteConfigSource.Defaults)
        }
        Logger.info("[A/B-Test Module] Default parameters was applied")
    }

    private fun applyRemoteParams(params: Map<String, Any>) {
        params.entries.forEach {
            config[it.key].source = DTDRemoteConfigSource.Remote
            config[it.key].value = it.value
        }
        Logger.info("[A/B-Test Module] Remote parameters was applied")
    }
}
