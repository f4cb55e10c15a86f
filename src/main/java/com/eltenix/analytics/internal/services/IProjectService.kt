/*
 * Contract for project-level state and device data. It covers the tracking switch, initialization
 * and referrer flags, and marking currency payments by order id. It also covers application and
 * device details, advertising id and referrer lookups, and applying a backend config or checking
 * whether user data must be removed. Counts such as the number of currencies and user card keys
 * are part of it too.
 */
package com.eltenix.analytics.internal.services

import billing.GooglePurchase
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import org.json.JSONObject

internal interface IProjectService {
    var isInitialized: Boolean

    var isRefererSent: Boolean

    val isUserCounting: Boolean
    fun setTrackingAvailable(status: Boolean)
    fun getTrackingAvailable(): Boolean
    fun paramsCount(): Int
    fun isCurrencyPaymentMarked(orderId: String): Boolean
    fun markCurrencyPayment(orderId: String)

    fun getSDKVersion(): String

    fun getAppData(): ApplicationData

    fun getDeviceConstants(): DeviceConstants

    fun getDeviceResolution(): DeviceResolution

    fun getAdvertisingId(): AdvertisingIdResult

    /**
     * The referrer string is delivered through the callback rather than as a return value.
     */
    fun getReferrerData(installReferrer: (String) -> Unit)

    fun getDeviceIdentifiers(): DeviceIdentifiers

    fun getObfuscatedAccountId(): String

    fun applyConfig(config: ConfigEntry)
    fun checkIfNeedRemoveUsersData(config: ConfigEntry): Boolean

    fun gerActualPurchaseList(list: List<JSONObject>): List<GooglePurchase>

    fun updateValidator()

    fun getNumberOfCurrencies(): Long
    fun getUserCardKeysCount(): Long
    fun getDeviseOwner(): DTDPlatformOwner
}
