/*
 * Builds a typed config map from the stored A/B-test experiment that matches a marker and hands it
 * to the A/B-test manager, which can also return or reset the current config. Each remote string
 * value is converted to the type of the default value stored under the same key in the defaults
 * cache.
 */
package com.eltenix.analytics.internal.services.abtests

import abtestdata.AbTestDefaultParamsCache
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import lookup.AbTestExperiment
import lookup.AbTestMarker

internal class UserConfigService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val abTestExperimentsStorage: IRepository,
    private val abTestDefaultParamsCache: AbTestDefaultParamsCache
) : IUserConfigService {
    /**
     * Returns false when the defaults are empty or any key fails to convert. When no stored
     * experiment matches the active project and the marker, nothing is set and true is returned.
     */
    override fun toRemoteConfigParameters(marker: AbTestMarker): Boolean {
        val defaultParams = abTestDefaultParamsCache.params
        if (defaultParams.isEmpty()) {
            Logger.error("[A/B-Test Module] Default parameters is empty, the start of the experiment is impossible")
            return false
        }
        var typeAreEqual = true

        val project = stateManager.activeProject
        val abTestExperiments = abTestExperimentsStorage.getAll(AbTestExperiment.tableColumns()) as List<AbTestExperiment>
        // The stored rows are narrowed to the active project's key, then the first entry with the
        // marker's experiment id is taken.
        val experiment = abTestExperiments.filter {it.projectId == project.idKey}.firstOrNull {it.experimentId == marker.experimentId}
        experiment?.apply {
            val config = mutableMapOf<String, Any>()
            // A param with no value for the marker's group falls back to an empty string. That
            // gives false for a Boolean default and an empty String for a String default, and it
            // is skipped for the numeric types.
            params.forEach {param ->
                val valueString = param.values[marker.group] ?: ""
                // Convert the remote string to the type of the matching default value
                val newValue = when(defaultParams[param.name]){
                    is Boolean -> valueString.toBoolean()
                    is Int -> valueString.toIntOrNull()
                    is Long -> valueString.toLongOrNull()
                    is Double -> valueString.toDoubleOrNull()
                    is Float -> valueString.toFloatOrNull()
                    is String -> valueString
                    else -> null
                }
                // Null means the key has no default, its default type is unsupported or the remote
                // value doesn't convert to it; that key is skipped, the others are still applied.
                if (newValue != null){
                    config[param.name] = newValue
                } else {
                    Logger.error("[A/B-Test Module] Remote value for the key [${param.name}] can't be cast to default value type!")
                    typeAreEqual = false
                }
            }
            // Only converted keys are passed, even when others failed. For example, a default of
            // Int 5 with the remote value "abc" leaves that key out and makes the method return
            // false.
            abTestManager.setConfig(config)
        }
        return typeAreEqual
    }

    override fun clearRemoteConfigParameters() {
        abTestManager.setConfig(emptyMap())
    }

    /**
     * Reads the config straight from the manager, so it reflects the last map set there.
     */
    override fun getUserConfig(): Map<String, Any> {
        return abTestManager.getConfig()
    }
}
