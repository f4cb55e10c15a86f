/*
 * Stores tracked events for a user and signals when that user's stored events reach the configured
 * batch size. createEvent checks the project's tracking flag and exclusion setting, inserts the
 * event and hands it to the event controller. It then counts the user's stored events to decide
 * whether to fire onFullStackAction. Removing inactive users looks up their events and deletes
 * them by _id.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.validator.Validator
import database.DbValue
import database.DeleteMode
import tracking.Event

internal class EventsService constructor(
    val stateManager: IStateManager,
    private val eventController: IEventController,
    private val eventRepository: IRepository
) : IEventsService {

    /**
     * Optional callback. It fires after each insert at which the user's stored event count is at
     * least countForRequest, so it fires again on every later insert while the count stays there.
     */
    override var onFullStackAction: (() -> Unit)? = null

    override fun addEvent(event: Event) = createEvent(event, stateManager.activeUser)

    override fun addEvent(event: Event, forUser: User) = createEvent(event, forUser)

    override fun removeAllEvents() = eventRepository.deleteAll()

    override fun removeInactiveUsers(users: List<User>) {
        val userIds = users.map { it.idKey }
        val inactiveEventObjects = eventRepository.getAll(EventObject.columnsTypes)
            .map { it as EventObject }
            .filter { userIds.contains(it.userId) }
        val params = inactiveEventObjects.map { EventParam("_id", DbValue.IntValue(it.idKey)) }
        // Skips the repository call when none of the given users has stored events.
        if (params.isNotEmpty()) {
            eventRepository.delete(inactiveEventObjects, params, DeleteMode.JEST_ONE)
        }
    }

    private fun createEvent(event: Event, user: User) {
        val project = stateManager.activeProject
        if (!project.trackingAvailable) {
            Logger.debug("Event [${event.code}] not created. Tracking is Disabled")
            return
        }

        // When the validator reports that everything is excluded, the event is dropped without a
        // log line.
        val isExclude = project.configuration.exclude?.all
        if (Validator.isAllExcluded(isExclude)) return

        val nEvent = EventObject(
            eventName = event.code,
            eventJson = event.json,
            userId = user.idKey
        ).apply {
            this.userId = user.idKey
        }
        eventRepository.insert(nEvent)
        Logger.info("Create a new event: $event")
        // The controller receives the event only after it has been stored.
        eventController.processEvent(nEvent)
        val userEvents = eventRepository.getAll(EventObject.columnsTypes)
            .map { it as EventObject }
            .filter { it.userId == user.idKey }
        onFullStackAction?.takeIf { userEvents.size >= project.configuration.countForRequest }?.invoke()
    }
}
