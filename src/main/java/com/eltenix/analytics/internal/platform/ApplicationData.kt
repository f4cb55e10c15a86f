/*
 * Holds app and SDK details that DeviceInfoProvider hands to Platform.
 */
package com.eltenix.analytics.internal.platform

internal data class ApplicationData(
    val version: String,
    val bundleIdentifier: String,
    val installTime: Long,
    val installer: String?,
    val sdkVersionName: String,
    val sdkVersionNumber: Long,
    val sdkType: String,
)
