package com.eltenix.analytics.internal.managers

/**
 * Whose advertising id the device gives.
 */
enum class DTDPlatformOwner {
    Google, Huawei, Other
}
