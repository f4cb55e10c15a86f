/*
 * Holds the analytics services that InitializeTask creates, so that other code can reach them
 * through Core.analyticsProxy.
 */
package analytics

import com.eltenix.analytics.internal.managers.IDeviceManager
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService

/**
 * The analytics parts that InitializeTask built; set once the SDK has started.
 */
internal class AnalyticsProxy {
    /**
     * Reading any of these lateinit fields before InitializeTask.run assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stateManager: IStateManager
    lateinit var deviceManager: IDeviceManager
    lateinit var eventController: IEventController
    lateinit var eventsService: IEventsService
    lateinit var currencyAccrualService: ICurrencyAccrualService
}
