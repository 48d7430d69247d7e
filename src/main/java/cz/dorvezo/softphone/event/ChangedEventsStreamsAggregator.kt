/*
 * Merges a batch of queued changed-event and changed-stream notifications into one, keeping each
 * event id and stream key once and combining stream key changes. Events and streams are merged
 * separately, so one part may be a single batch's many value while the other is a merged list.
 */
package cz.dorvezo.softphone.event

import cz.dorvezo.event.BatchEventAggregator
import cz.dorvezo.libsoftphone.event.history.ChangedEvents
import cz.dorvezo.libsoftphone.event.history.ChangedStreams
import cz.dorvezo.softphone.event.entity.ChangedEventsStreams

class ChangedEventsStreamsAggregator : BatchEventAggregator<ChangedEventsStreams>() {
    private val isReady = true
    override fun isReady(): Boolean {
        return isReady
    }

    override fun aggregate(eventList: Collection<ChangedEventsStreams>): ChangedEventsStreams {
        return ChangedEventsStreams(aggregateEvents(eventList.toList()), aggregateStreams(eventList.toList()))
    }

    /**
     * Walking newest to oldest, the latest batch with many set is returned as is; otherwise keys
     * keep their last occurrence, e.g. [a,b] then [b,c] collects c,b,a, which is reversed to
     * a,b,c.
     */
    private fun aggregateStreams(eventList: List<ChangedEventsStreams>): ChangedStreams {
        val aggregate = ChangedStreams()
        val streamsSet = mutableSetOf<String>()
        var streamKeyChanges: Map<String, String> = HashMap()
        for (events in eventList.asReversed()) {
            if (events.streams.many) {
                return events.streams
            } else {
                streamsSet.addAll(events.streams.streamKeys!!.reversed())
            }
        }

        aggregate.streamKeys = streamsSet.toList().asReversed().toTypedArray()
        // Merged oldest first, so a later batch's mapping overrides an earlier one for the same
        // key; !! throws on a null map.
        for (events in eventList) {
            streamKeyChanges = streamKeyChanges + events.streams.streamKeyChanges!!
        }

        aggregate.streamKeyChanges = streamKeyChanges
        aggregate.many = false
        return aggregate
    }

    private fun aggregateEvents(eventList: List<ChangedEventsStreams>): ChangedEvents {
        val aggregate = ChangedEvents()
        val mutableSetEvents = mutableSetOf<Long>()

        for (events in eventList.asReversed()) {
            if (events.events.many) {
                return events.events
            } else {
                mutableSetEvents.addAll(events.events.eventIds.reversed())
            }
        }

        aggregate.eventIds = mutableSetEvents.toList().asReversed().toLongArray()
        aggregate.many = false
        return aggregate
    }


}
