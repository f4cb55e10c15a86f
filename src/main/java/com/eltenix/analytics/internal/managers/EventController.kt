/*
 * Gates and decorates analytics events for the A/B test module. While report sending is enabled,
 * processEvent forwards events to eventProvider and richEventObjects returns the filtered and
 * tagged events. While it is stopped, events are dropped and an empty list is returned.
 * freezeEvent sets an id cutoff and setExperimentMarker sets the experiment tag applied to later
 * batches.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.logger.Logger
import lookup.AbTestMarker
import org.json.JSONArray
import org.json.JSONObject

internal class EventController: IEventController {

    //can be null
    private var freezedEventId: Long? = null

    // Control for module A/B Test
    private var reportSendingEnabled: Boolean = true
    private var experimentMarker: AbTestMarker? = null
    override var eventProvider: ((EventObject) -> Unit)? = null

    override fun freezeEvent(event: EventObject) {
        freezedEventId = event.idKey
    }

    override fun clearFreezedEvent() {
        freezedEventId = null
    }

    override fun processEvent(eventObject: EventObject) {
        if (reportSendingEnabled) {
            // With no eventProvider set, the event is silently dropped.
            eventProvider?.invoke(eventObject)
        }
    }

    override fun richEventObjects(events: List<EventObject>): List<EventObject> {
        return if (reportSendingEnabled) {
            // Keeps only events whose idKey is strictly below the frozen id, or all events when
            // none is frozen. With a frozen id of 10, ids 3 and 9 are kept and ids 10 and 12 are
            // dropped.
            val freezedPredicate: (EventObject) -> Boolean = { eventObject: EventObject ->
                freezedEventId?.let { eventObject.idKey < it } ?: true
            }
            events
                .filter(freezedPredicate)
                .apply {
                    experimentMarker?.let { marker ->
                        forEach { eventObject ->
                            val inExperiments = JSONArray()
                                .put(JSONObject().accumulate("id", marker.experimentId).accumulate("group", marker.group))
                            // The events are modified in place: each eventJson is reparsed and
                            // given an inExperiments array holding one {id, group} object.
                            // accumulate appends rather than replaces if inExperiments is already
                            // present.
                            eventObject.eventJson = JSONObject(eventObject.eventJson)
                                .accumulate("inExperiments", inExperiments).toString()
                        }
                    }
                }
        } else listOf()
    }

    override fun setExperimentMarker(marker: AbTestMarker?) {
        experimentMarker = marker
    }

    override fun stopReportSending() {
        reportSendingEnabled = false
        Logger.info("[A/B-Test Module] Report sending is stopped")
    }

    override fun startReportSending() {
        reportSendingEnabled = true
        Logger.info("[A/B-Test Module] Report sending is started")
    }

    override fun isReportSendingEnable(): Boolean = reportSendingEnabled

}
