/*
 * Runs as a Runnable. run opens one Database, wraps named tables of that database in Repository
 * instances, and builds the state, device, event and A/B services on top of them. The device
 * manager then checks the SDK version and the device id, and the A/B service prepares its stored
 * state. Only after that are the services published to Core.analyticsProxy and Core.abTestProxy.
 * The AbTestManager and the abTestExperiments repository are single instances, handed both to
 * AbTestRemoteConfigService and to UserConfigService.
 */
package com.eltenix.analytics.internal.core

import abtest.AbTestProxyImpl
import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.managers.AbTestManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.platform.Platform
import com.eltenix.analytics.internal.services.CurrencyAccrualService
import com.eltenix.analytics.internal.services.EventsService
import com.eltenix.analytics.internal.services.abtests.AbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.UserConfigService
import com.eltenix.analytics.internal.storage.Database
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.ResourceRepository

/**
 * The SDK's start: builds its parts over one database, brings the stored state up to date and
 * hands the parts to Core's proxies.
 */
internal class InitializeTask(
    private val configuration: DTDAnalyticsConfiguration,
    private val context: Context,
    private val appKey: String,
    private val listener: DTDRemoteConfigListener?
) : Runnable {

    override fun run() {
        // Every repository below wraps this one SQLite helper. Each table name passed to
        // Repository must appear both in Database's schema and in Repository.toModel, or reads
        // throw.
        val dataBase = Database(context)
        // StateManager reads or creates the project and the user while it is constructed, so this
        // line already touches the database.
        val stateManager = StateManager(Repository("projects", dataBase), Repository("users", dataBase), appKey)
        val deviceManager = DeviceManager(
            Platform(context),
            Repository("deviceIdentifiers", dataBase),
            Repository("eltenixUuid", dataBase),
            Repository("sdkTools", dataBase),
            Core.coppaCompliant
        )
        val eventController = EventController()
        // The same instance goes to AbTestRemoteConfigService here and to UserConfigService below,
        // so both work on one config version, one experiment list and one config.
        val abTestManager = AbTestManager()
        // Kept in a variable because this same repository, cache included, is also given to
        // UserConfigService.
        val abTestExperimentsStorage = Repository("abTestExperiments", dataBase)
        val abTestRemoteConfigService = AbTestRemoteConfigService(
            stateManager,
            abTestManager,
            Repository("abTestConfig", dataBase),
            abTestExperimentsStorage,
            Repository("abTestExperimentsStates", dataBase)
        )

        // These three calls run before anything is assigned to Core's proxies, so code reading the
        // proxies only finds services whose stored state has already been prepared.
        deviceManager.sdkVersionIsChanged()
        deviceManager.initializeDeviceId(stateManager.activeProject)
        abTestRemoteConfigService.prepareInitialState()

        // Fills every lateinit field of AnalyticsProxy; reading any of them before this block
        // throws.
        Core.analyticsProxy.apply {
            this.stateManager = stateManager
            this.deviceManager = deviceManager
            this.eventController = eventController
            eventsService = EventsService(stateManager, eventController, Repository("events", dataBase))
            currencyAccrualService = CurrencyAccrualService(
                stateManager,
                ResourceRepository("currencyAccrualResources", dataBase)
            )
        }
        (Core.abTestProxy as AbTestProxyImpl).apply {
            // The cast above throws ClassCastException if Core.abTestProxy holds another
            // AbTestProxy implementation. Until these fields are set, AbTestProxyImpl.load yields
            // an empty config.
            this.abTestManager = abTestManager
            this.abTestRemoteConfigService = abTestRemoteConfigService
            // Receives the shared experiments repository and Core.abTestDefaultParamsCache, the
            // defaults the app set.
            userConfigService = UserConfigService(
                stateManager,
                abTestManager,
                abTestExperimentsStorage,
                Core.abTestDefaultParamsCache
            )
        }
    }
}
