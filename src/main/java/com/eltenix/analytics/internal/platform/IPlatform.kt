package com.eltenix.analytics.internal.platform

import referrer.ReferrerStateHandler

internal interface IPlatform {
    fun getApplicationData(): ApplicationData
    fun getDeviceConstants(): DeviceConstants
    fun getDeviceResolution(): DeviceResolution
    /**
     * The only method returning Unit; its result goes to the given handler.
     */
    fun getInstallReferrer(referrerStateListener: ReferrerStateHandler)
    fun getHuaweiTokenData(): HuaweiTokenData
    fun getGoogleAdvertisingId(): GoogleAdvertisingIdResult
}
