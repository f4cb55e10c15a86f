/*
 * Holds the SDK's shared instances (the analytics, people, anti-cheat, messaging and A/B test
 * proxies, the observer and the A/B test caches) and makes sure start-up happens only once.
 * initialize sets isInitialized before it queues InitializeTask on QueueManager's incoming queue.
 * A repeated call is therefore rejected with an error log even if the first task has not run yet,
 * and nothing here resets the flag.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import com.eltenix.analytics.BuildConfig
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import abtestdata.AbTestDefaultParamsCache
import abtestdata.AbTestInitialData
import abtest.AbTestProxy
import abtest.AbTestProxyImpl
import analytics.AnalyticsProxy
import anticheat.AntiCheatLogic
import messaging.MessagingProxy
import observer.AnalyticsObserver
import people.PeopleProxy

internal object Core {

    var analyticsProxy: AnalyticsProxy = AnalyticsProxy()

    var peopleProxy: PeopleProxy = PeopleProxy()

    var antiCheatLogic: AntiCheatLogic = AntiCheatLogic()

    var messagingProxy: MessagingProxy = MessagingProxy()

    val analyticsObserver: AnalyticsObserver = AnalyticsObserver()

    // ABtest module
    val abTestProxy: AbTestProxy = AbTestProxyImpl()
    val abTestInitialData = AbTestInitialData(0.0, 10.0, false)

    var abTestDefaultParamsCache: AbTestDefaultParamsCache = AbTestDefaultParamsCache()

    var isInitialized = false

    var coppaCompliant = false

    init {
        // Runs on first access to Core, so Logger has the SDK version before initialize is ever
        // called.
        Logger.setSdkVersion(BuildConfig.VERSION_NAME)
    }

    fun initialize(
        appKey: String,
        analyticsConfiguration: DTDAnalyticsConfiguration,
        context: Context,
        abConfigListener: DTDRemoteConfigListener? = null
    ) {
        if (isInitialized) {
            Logger.error("In the Initialize method an error has occurred: SDK is already initialized", null)
            return
        }
        isInitialized = true
        QueueManager.runIncoming(InitializeTask(analyticsConfiguration, context, appKey, abConfigListener))
    }
}
