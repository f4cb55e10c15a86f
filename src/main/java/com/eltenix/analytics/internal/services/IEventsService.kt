/*
 * Declares the storage of events, either for the active user or for a given one, and removal of
 * all events or of those belonging to inactive users. It also holds a nullable callback that fires
 * when stored events reach a threshold.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import tracking.Event

internal interface IEventsService {
    var onFullStackAction: (() -> Unit)?
    fun addEvent(event: Event)
    fun addEvent(event: Event, forUser: User)
    fun removeAllEvents()
    fun removeInactiveUsers(users: List<User>)
}
