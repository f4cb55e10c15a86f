/*
 * Wraps a mutable map of remote-config values keyed by name, and reading an absent key returns a
 * new value with an empty string and the source Empty instead of null.
 */
package com.eltenix.analytics.external.abtest

class DTDRemoteConfigCollection {
    var configData: MutableMap<String, DTDRemoteConfigValue> = mutableMapOf()

    internal fun reset() {
        // This assigns a new map rather than clearing the old one, so a reference to configData
        // taken earlier keeps its old entries.
        configData = mutableMapOf()
    }

    fun hasKey(key: String): Boolean = key in configData

    operator fun set(key: String, value: DTDRemoteConfigValue) {
        configData[key] = value
    }

    operator fun get(key: String): DTDRemoteConfigValue = configData[key]
        ?: DTDRemoteConfigValue(value = "", source = DTDRemoteConfigSource.Empty)
}
