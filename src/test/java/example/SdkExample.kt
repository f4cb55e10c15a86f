/*
 * Calls each part of the SDK through Core.analyticsProxy and DTDRemoteConfig in the order an app
 * would use them. It reads the results back from the state manager, the device manager, a new
 * Repository over the events table and the remote config. Services are used only after drainQueue,
 * because initialize queues the work that sets the active project and user.
 */
package example

import com.eltenix.analytics.drainQueue
import com.eltenix.analytics.external.abtest.DTDRemoteConfig
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.storage.Database
import com.eltenix.analytics.internal.storage.Repository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import resources.CurrencyAccrualResource
import tracking.TrackingState

/**
 * The app's part, with Robolectric as the host: start the SDK, record an event and a currency
 * accrual, set remote config defaults and apply the config, then print what the SDK made of it.
 * Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The SDK is started once and Core.isInitialized is not cleared first, as startSdk does,
        // because the example makes only this single call.
        Core.initialize("example-app-key", DTDAnalyticsConfiguration(), context)
        drainQueue()

        val analytics = Core.analyticsProxy
        // A TrackingState with tracking allowed is passed to the events service as an event.
        analytics.eventsService.addEvent(TrackingState(trackingAllowed = true))
        analytics.currencyAccrualService.addCurrencyAccrual(
            CurrencyAccrualResource(
                userId = 0L, type = DTDAccrualType.Earned, name = "gold", amount = 25L,
                source = "daily-bonus", timestamp = System.currentTimeMillis()
            )
        )
        // The defaults are set before applyConfig is called, so the applied config starts from
        // these two keys.
        DTDRemoteConfig.defaults = mapOf("color" to "red", "level" to 3)
        DTDRemoteConfig.applyConfig()

        val project = analytics.stateManager.activeProject
        println("Project: ${project.appKey}, user ${analytics.stateManager.activeUser}")
        println("Device identifiers: ${analytics.deviceManager.initializeDeviceId(project)}")
        // A new Database is opened here, so the printed events are the rows in the database file.
        Database(context).use { Repository("events", it).getAll(EventObject.columnsTypes) }
            .forEach { println("Stored event: $it") }
        println("Earned currencies: ${analytics.currencyAccrualService.getEarnedResources(10L, null)}")
        DTDRemoteConfig.config.configData.forEach { (key, value) -> println("Config $key: $value") }
    }
}
