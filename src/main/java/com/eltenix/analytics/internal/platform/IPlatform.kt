/*
 * Defines what a platform layer must supply: application, device and screen data, the install
 * referrer, and Huawei and Google advertising IDs.
 */
package com.eltenix.analytics.internal.platform

import referrer.ReferrerStateHandler

internal interface IPlatform {
    val applicationData: ApplicationData
    val deviceConstants: DeviceConstants
    val deviceResolution: DeviceResolution
    /**
     * The referrer arrives through the handler, not as a return value.
     */
    fun getInstallReferrer(referrerStateHandler: ReferrerStateHandler)
    fun getHuaweiTokenData(): HuaweiTokenData
    fun getGoogleAdvertisingId(): GoogleAdvertisingIdResult
}
