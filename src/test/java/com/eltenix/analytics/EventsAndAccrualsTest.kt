/*
 * Checks how events and currency accruals are stored, passed on and removed once the SDK has
 * started. Events go through eventsService into the events table and on to the EventController's
 * eventProvider, following the active project's configuration. EventController is also tested on
 * its own for frozen events, experiment markers and stopping. Accruals go through
 * currencyAccrualService, which merges rows of one kind, clamps amounts, groups them by source and
 * name, and deletes them per user. Tables are read back with storedRows to see what was kept.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Exclude
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.storage.Database
import com.eltenix.analytics.internal.storage.ResourceRepository
import database.ColumnDefinition
import database.ColumnTypeInt
import database.ColumnTypeString
import lookup.AbTestMarker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resources.CurrencyAccrualResource
import tracking.ResourceAmounts
import tracking.TrackingState

@RunWith(RobolectricTestRunner::class)
class EventsAndAccrualsTest {

    /**
     * These are getters, not stored values, so each use sees the proxy and user of the SDK started
     * in setUp.
     */
    private val proxy get() = Core.analyticsProxy
    private val activeUser get() = proxy.stateManager.activeUser
    /**
     * A user of the active project with idKey 99, used as the one that is not active.
     */
    private val otherUser get() = User(proxy.stateManager.activeProject.idKey, idKey = 99L)

    @Before
    fun setUp() {
        // The advertising id is reset before the start so the start doesn't see one left by an
        // earlier test.
        resetAdvertisingId()
        startSdk()
    }

    private fun storedEvents() = storedRows("events", EventObject.columnsTypes).map { it as EventObject }

    /**
     * The defaults make every accrual the same kind (Earned gold from shop) unless a test changes
     * a field. The service replaces userId 0 with the active user's id, as
     * accrualsOfOneKindAreSummedIntoOneRow asserts.
     */
    private fun accrual(amount: Long, name: String = "gold", source: String = "shop",
                        type: DTDAccrualType = DTDAccrualType.Earned, timestamp: Long = 1L) =
        CurrencyAccrualResource(userId = 0L, type = type, name = name, amount = amount, source = source, timestamp = timestamp)

    /**
     * Integer columns, type included, come back as Long, which the CurrencyAccrualResource row
     * constructor expects.
     */
    private fun storedAccruals() = storedRows("currencyAccrualResources", listOf("_id", "userId", "type", "amount", "timestamp")
        .map { ColumnDefinition(it, ColumnTypeInt) } + listOf("name", "source").map { ColumnDefinition(it, ColumnTypeString) })
        .map { it as CurrencyAccrualResource }

    @Test
    fun eventsAreStoredForTheActiveUserAndPassedOn() {
        val passed = mutableListOf<EventObject>()
        // Collects each event the controller passes on, to compare with the table.
        proxy.eventController.eventProvider = { passed.add(it) }

        proxy.eventsService.addEvent(TrackingState(false))
        proxy.eventsService.addEvent(TrackingState(true))

        val events = storedEvents()
        // Every stored event was passed on, in the same order.
        assertEquals(passed, events)
        assertEquals(listOf(activeUser.idKey, activeUser.idKey), events.map { it.userId })
        val json = JSONObject(events[0].eventJson)
        // TrackingState serialises with code ts and its flag as trackingAllowed.
        assertEquals("ts", json.getString("code"))
        assertFalse(json.getBoolean("trackingAllowed"))
    }

    @Test
    fun eventsFollowTheProjectConfigurationAndAreRemovedPerUser() {
        val project = proxy.stateManager.activeProject
        var fullStackActions = 0
        proxy.eventsService.onFullStackAction = { fullStackActions++ }
        // With two events per request, the second stored event triggers onFullStackAction.
        project.configuration.countForRequest = 2

        // Neither of the next two events is stored. The first is dropped because tracking is off,
        // the second because the configuration excludes all events.
        project.trackingAvailable = false
        proxy.eventsService.addEvent(TrackingState(true))
        project.trackingAvailable = true
        project.configuration.exclude = Exclude(all = true)
        proxy.eventsService.addEvent(TrackingState(true))
        assertEquals(0, storedEvents().size)

        project.configuration.exclude = Exclude(all = false)
        proxy.eventsService.addEvent(TrackingState(true))
        assertEquals(0, fullStackActions)
        // The second stored event reaches countForRequest 2, so the full-stack callback runs once.
        proxy.eventsService.addEvent(TrackingState(true))
        assertEquals(1, fullStackActions)

        // The other user's event is removed, while the active user's two events stay.
        proxy.eventsService.addEvent(TrackingState(true), otherUser)
        proxy.eventsService.removeInactiveUsers(listOf(otherUser))
        assertEquals(listOf(activeUser.idKey, activeUser.idKey), storedEvents().map { it.userId })
    }

    @Test
    fun eventControllerWithholdsFrozenEventsMarksExperimentsAndStops() {
        val controller = EventController()
        val events = (1L..3L).map { EventObject("ts", "{}", 1L, it) }
        // Freezing event 2 withholds it and, as the assertion shows, event 3 after it, so only
        // event 1 comes back.
        controller.freezeEvent(events[1])
        controller.setExperimentMarker(AbTestMarker(5L, "B"))

        val rich = controller.richEventObjects(events)
        assertEquals(listOf(1L), rich.map { it.idKey })
        // The marker is added to each returned event's JSON as an inExperiments entry, turning {}
        // into the text below.
        assertEquals("""{"inExperiments":[{"id":5,"group":"B"}]}""", rich[0].eventJson)
        controller.clearFreezedEvent()
        assertEquals(3, controller.richEventObjects(events).size)

        var passed = false
        controller.eventProvider = { passed = true }
        // After stopReportSending, events aren't passed on and richEventObjects returns nothing.
        controller.stopReportSending()
        controller.processEvent(events[0])
        assertFalse(passed)
        assertEquals(emptyList<EventObject>(), controller.richEventObjects(events))
    }

    @Test
    fun accrualsOfOneKindAreSummedIntoOneRow() {
        val service = proxy.currencyAccrualService
        service.addCurrencyAccrual(accrual(10))
        // Same type, name and source, so 10 and 5 merge into one row of 15, stored for the active
        // user.
        service.addCurrencyAccrual(accrual(5, timestamp = 2L))

        val stored = storedAccruals().single()
        assertEquals(15L, stored.amount)
        assertEquals(activeUser.idKey, stored.userId)
        assertTrue(service.isContainsCurrencyAccrual())
    }

    @Test
    fun accrualAmountsAreClampedToTheIntRange() {
        val service = proxy.currencyAccrualService
        // Gold sums to 2,200,000,000 and is stored as Int.MAX_VALUE, 2,147,483,647. Debt sums to
        // -2,200,000,000 and is stored as Int.MIN_VALUE, -2,147,483,648.
        service.addCurrencyAccrual(accrual(2_000_000_000))
        service.addCurrencyAccrual(accrual(200_000_000))
        service.addCurrencyAccrual(accrual(-2_000_000_000, name = "debt"))
        service.addCurrencyAccrual(accrual(-200_000_000, name = "debt"))

        assertEquals(listOf(Int.MAX_VALUE.toLong(), Int.MIN_VALUE.toLong()), storedAccruals().map { it.amount })
    }

    @Test
    fun accrualsAreGroupedBySourceAndRemovedPerUser() {
        val service = proxy.currencyAccrualService
        service.addCurrencyAccrual(accrual(10))
        service.addCurrencyAccrual(accrual(3, name = "gems", timestamp = 5L))
        service.addCurrencyAccrual(accrual(7, source = "quest", timestamp = 3L))
        service.addCurrencyAccrual(accrual(4, type = DTDAccrualType.Bought, timestamp = 4L))

        // Earned accruals are grouped by source and then by name: shop gives gold 10 and gems 3,
        // and quest gives gold 7. The Bought accrual is kept apart.
        assertEquals(
            mapOf("shop" to ResourceAmounts(mapOf("gold" to 10L, "gems" to 3L)), "quest" to ResourceAmounts(mapOf("gold" to 7L))),
            service.getEarnedResources(10, null)
        )
        assertEquals(mapOf("shop" to ResourceAmounts(mapOf("gold" to 4L))), service.getBoughtResources(10, activeUser))
        // 5 is the highest timestamp of the active user's rows, even though the row with timestamp
        // 4 was added last.
        assertEquals(5L, service.getLastCreatedTime(activeUser))

        val repository = ResourceRepository("currencyAccrualResources", Database(context))
        // A row of the other user, added straight through the repository.
        repository.insert(accrual(1).apply { userId = otherUser.idKey })
        service.removeInactiveUsers(listOf(otherUser))
        assertEquals(4, storedAccruals().size)
        repository.insert(accrual(1).apply { userId = otherUser.idKey })
        // removeResources removes only the given user's rows; removeAllResources then removes
        // every row.
        service.removeResources(activeUser)
        assertEquals(listOf(otherUser.idKey), storedAccruals().map { it.userId })
        service.removeAllResources()
        assertEquals(0, storedAccruals().size)

        proxy.eventsService.addEvent(TrackingState(true))
        val events = ResourceRepository("events", Database(context))
        events.getAll(EventObject.columnsTypes)
        // deleteByUser on the events table throws here, and the stored event is left in place.
        assertThrows(Exception::class.java) { events.deleteByUser("events", "userId", listOf(activeUser.idKey)) }
        assertEquals(1, storedEvents().size)
    }
}
