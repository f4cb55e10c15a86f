/*
 * Declares the backend calls the SDK makes: fetching config, user data, A/B test config and
 * offers, and messaging config, plus sending analytics reports and receipts for verification.
 * Every method takes the app ID and an Identifiers value, and the config calls also take Versions.
 * Each returns its response directly rather than through a callback.
 */
package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import response.AbTestConfigResponse
import response.AbTestOfferResponse
import response.AnalyticResponse
import response.UserDataResponse
import lookup.OfferRequestInfo
import report.AnalyticReport
import messaging.MessagingConfig
import messaging.MessagingRequestObject
import receipt.Receipt

internal interface IBackend {
    fun requestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): BackendConfig

    fun requestBackendUserData(appID: String, attempt: Long, identifiers: Identifiers): UserDataResponse

    fun requestAbTestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): AbTestConfigResponse

    fun requestAbTestOffer(
        appID: String,
        sdkIdentifiers: Identifiers,
        suitableExperiments: OfferRequestInfo,
    ): AbTestOfferResponse

    fun sendAnalytic(appID: String, identifiers: Identifiers, report: AnalyticReport): AnalyticResponse

    fun requestMessagingConfig(
        appID: String,
        identifiers: Identifiers,
        messagingRequestObject: MessagingRequestObject,
    ): MessagingConfig

    /**
     * Unlike the other calls, the receipt comes before identifiers in the parameter list.
     */
    fun sendVerifyReceipt(appID: String, receipt: Receipt, identifiers: Identifiers): DTDVerifyResponse
}
