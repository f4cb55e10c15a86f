/*
 * Declares the event pipeline contract: an optional callback that receives events, freezing and
 * clearing a held event, enriching event lists, attaching an experiment marker, and switching
 * report sending on and off.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import lookup.AbTestMarker

internal interface IEventController {
    /**
     * Null means no receiver is attached for events.
     */
    var eventProvider: ((EventObject) -> Unit)?
    fun freezeEvent(event: EventObject)
    fun clearFreezedEvent()
    fun processEvent(eventObject: EventObject)
    fun richEventObjects(events: List<EventObject>): List<EventObject>
    fun setExperimentMarker(marker: AbTestMarker?)
    fun stopReportSending()
    fun startReportSending()
    fun isReportSendingEnable(): Boolean
}
