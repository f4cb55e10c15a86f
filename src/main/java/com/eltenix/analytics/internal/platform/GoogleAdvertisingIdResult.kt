/*
 * Models a Google advertising-ID lookup as exactly one outcome: the ID or an error message.
 */
package com.eltenix.analytics.internal.platform

internal sealed class GoogleAdvertisingIdResult {
    /**
     * The token is nullable even in the success case.
     */
    data class AdvertisingId(val token: String?, val isLimitAdTrackingEnabled: Boolean) : GoogleAdvertisingIdResult()
    data class ExceptionData(val message: String) : GoogleAdvertisingIdResult()
}
