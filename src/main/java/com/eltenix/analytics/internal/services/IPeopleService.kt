/*
 * Contract for a user's people card: setting, reading, incrementing and unsetting keyed
 * parameters, tracking changed keys and cleared state, sending the card, and callbacks for card
 * events.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import people.PeopleParameter

internal interface IPeopleService {
    val isNeedToSend: Boolean
    val isNeedToClear: Boolean

    fun getParameters(needFullCard: Boolean = false): Map<String, PeopleParameter>

    fun clearChangedKeys()
    fun removeNulls()

    fun setValue(key: String, parameter: PeopleParameter)

    /**
     * The value is handed to the handler rather than returned.
     */
    fun getValue(key: String, handler: ((PeopleParameter) -> Unit))
    fun increment(key: String, value: PeopleParameter)

    fun unset(properties: List<String>)

    fun clearUser()
    fun unmarkUpdated()
    fun unmarkCleared()

    fun removeInactiveUsers(users: List<User>)

    fun sendPeopleCard()

    fun clearCustomParams()
    fun getCustomKeyParamsCount(): Int
    var onFilledCustomParams: (() -> Unit)?
    var onClearedCard: (() -> Unit)?
    var peopleCardIsChanged: (() -> Unit)?
}
