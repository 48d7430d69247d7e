// Stand-in for the libsoftphone engine's Java API: which events of the history to fetch or remove.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * The filter of an event query; a field left null (0 for the masks) does not filter.
 */
public class EventQuery {
    /** Only the events of this stream. */
    public String streamKey;
    /** Only the events with these ids. */
    public Long[] eventIds;
    /** Only the events of this type (e.g. MessageEvent.class). */
    public Class<? extends Event> eventType;
    /** Only the events of these directions: bit 1 incoming, bit 2 outgoing. */
    public int directionMask;
    /** Only the events with a remote user whose address or name contains this text. */
    public String remoteUserPattern;
    /** Only the events of this time or newer (the history detail refetches its calls from the oldest one on). */
    public Timestamp newerThan;
    /** Only the hidden (true) or the visible (false) events. */
    public Boolean hidden;
}
