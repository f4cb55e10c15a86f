/*
 * Holds the device and user identifiers that every IBackend call receives; only deviceId is
 * required, and the three Long fields stay mutable.
 */
package com.eltenix.analytics.internal.backend

internal data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String? = null,
    val userId: String? = null,
    val previousUserId: String? = null,
    var eltenixId: Long? = null,
    var crossPlatformEltenixId: Long? = null,
    var eltenixIdTimestamp: Long? = null,
)
