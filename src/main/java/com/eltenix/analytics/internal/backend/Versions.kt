/*
 * Carries SDK, app and config version values and turns them into a JSON string, where -1 marks
 * excludeVersion or configVersion as unset.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

internal data class Versions(
    var sdkVersion: String,
    var sdkCodeVersion: Long,
    var appVersion: String = "",
    var appBuildVersion: String = "",
    var excludeVersion: Long = -1L,
    var sbsConfigVersion: Long = 0L,
    var configVersion: Long = -1L,
) {
    /**
     * Builds a new JSONObject on each read, so changes to the var fields show up in the next
     * result. For example, with excludeVersion -1 and configVersion 5, the keys are sdkVersion,
     * sdkCodeVersion, appVersion, sbsConfigVersion and configVersion.
     */
    val json: String
        get() {
            val json = JSONObject()
            json.accumulate("sdkVersion", sdkVersion)
            json.accumulate("sdkCodeVersion", sdkCodeVersion)
            json.accumulate("appVersion", appVersion)
            // -1 marks a version that is not set, so it is left out
            if (excludeVersion != -1L) {
                json.accumulate("excludeVersion", excludeVersion)
            }
            json.accumulate("sbsConfigVersion", sbsConfigVersion)
            if (configVersion != -1L) {
                json.accumulate("configVersion", configVersion)
            }
            return json.toString()
        }
}
