package com.eltenix.analytics.internal.domain

/**
 * Keys of the SDK's own metadata; value is the JSON key.
 */
enum class ToolsKeys(val value: String) {
    SdkVersion("sdkVersion")
}
