/*
 * Either an advertising id with its limit-ad-tracking flag, or an error message.
 */
package com.eltenix.analytics.internal.platform

internal sealed class AdvertisingIdResult {
    data class AdvertisingId(val token: String?, val isLimitAdTrackingEnabled: Boolean) : AdvertisingIdResult()
    data class ExceptionData(val message: String) : AdvertisingIdResult()
}
