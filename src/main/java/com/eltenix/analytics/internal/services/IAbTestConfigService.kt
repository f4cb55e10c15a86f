/*
 * Declares the two fetches for A/B test configuration and backend offers, plus nullable callbacks
 * that carry the config, offers with request info, backend user data and exceptions.
 */
package com.eltenix.analytics.internal.services

import remoteconfig.AbConfig
import abtest.AbOffer
import abtest.BackendUserData
import lookup.OfferRequestInfo

internal interface IAbTestConfigService {
    fun receiveABConfig()
    fun receiveAbBackendOffers()

    var configUpdate: ((AbConfig) -> Unit)?
    var offerUpdate: ((List<AbOffer>, OfferRequestInfo) -> Unit)?
    var offerNoConnection: (() -> Unit)?
    var onBackendUserDataUpdate: ((BackendUserData) -> Unit)?
    var offerUserChanged: ((Exception) -> Unit)?
}
