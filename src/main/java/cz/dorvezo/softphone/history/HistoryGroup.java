/*
 * A list of CallEvents kept with the newest at index 0, with the remote party of that head event
 * cached. The cache is rebuilt lazily whenever the head may have changed. updateLatestEvent either
 * replaces an event that has the same id or prepends a newer event matching the head's direction,
 * party and day. update fetches one event by id from Instance.Events and drops it if the fetch
 * returns nothing. Parcelling writes only event ids; unparcelling queries the events again, keeps
 * the parcelled order and skips ids that are no longer found.
 */
package cz.dorvezo.softphone.history;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls of one row of the history: consecutive calls with the same party, in the same direction, on the same day,
 * newest first. Parcelled as the event ids; the events are fetched again when unparcelled.
 */
public class HistoryGroup extends ArrayList<CallEvent> implements Parcelable {
    /**
     * Party of the head event; null marks it as stale, and getStreamParty rebuilds it on demand.
     */
    private StreamParty mStreamParty;

    public HistoryGroup() {
    }

    @NonNull
    public StreamParty getStreamParty() {
        // Changes made through the plain ArrayList methods do not clear this cache;
        // updateGroupInfo rebuilds it.
        if (mStreamParty == null) updateGroupInfo();
        return mStreamParty;
    }

    /**
     * Builds the party from the head event's remote user. When that party has no contact id, match
     * is called with the event's account id. An empty group, or a head with no remote user, gets a
     * blank StreamParty.
     */
    public void updateGroupInfo() {
        if (isEmpty()) {
            mStreamParty = new StreamParty();
            return;
        }
        final CallEvent latest = get(0);
        final RemoteUser remoteUser = latest.getRemoteUser();
        final StreamParty party = remoteUser != null ? remoteUser.toStreamParty() : new StreamParty();
        if (remoteUser != null && party.contactId == null) party.match(latest.getAccountId());
        mStreamParty = party;
    }

    public int getDirection() {
        // Direction of the head event, or 0 for an empty group.
        return isEmpty() ? 0 : get(0).getDirection();
    }

    public boolean hasRecording() {
        for (CallEvent event : this) {
            if (event.hasRecording()) return true;
        }
        return false;
    }

    /**
     * Looks up by event id with a linear scan. A literal int such as get(0) still selects
     * ArrayList.get(int), the index lookup.
     */
    @Nullable
    public CallEvent get(long eventId) {
        for (CallEvent event : this) {
            if (event.getEventId() == eventId) return event;
        }
        return null;
    }

    /**
     * Replaces the event in place with a freshly fetched copy, or removes it when the query
     * returns none; ids not in the group are ignored. Changing index 0 clears the cached party,
     * because the head event or its data may now differ.
     */
    public void update(long eventId) {
        final CallEvent old = get(eventId);
        if (old == null) return;
        final int index = indexOf(old);
        final CallEventQuery query = new CallEventQuery();
        query.eventIds = new Long[]{eventId};
        final Event[] events = Instance.Events.fetch(query).events;
        if (events.length > 0) {
            set(index, (CallEvent) events[0]);
        } else {
            remove(index);
        }
        if (index == 0) mStreamParty = null;
    }

    /**
     * Returns true when the event was taken in. An event with a known id replaces its old copy
     * without clearing the cached party. Otherwise the event is prepended only if its direction,
     * party and calendar day match the head and it is not older; an empty group takes nothing.
     * Example: with an 10:00 head, a matching 11:30 call on the same day is prepended and a 9:00
     * call is refused.
     */
    public boolean updateLatestEvent(@NonNull CallEvent event) {
        final CallEvent existing = get(event.getEventId());
        if (existing != null) {
            set(indexOf(existing), event);
            return true;
        }
        if (isEmpty()) return false;
        final CallEvent latest = get(0);
        if (event.getDirection() != latest.getDirection()
                || !sameParty(event, latest)
                || !DateTimeFormatter.isSameDay(event.getDate(), latest.getDate())
                || event.getDate().before(latest.getDate())) {
            return false;
        }
        add(0, event);
        mStreamParty = null;
        return true;
    }

    private static boolean sameParty(CallEvent first, CallEvent second) {
        // Compares the first remote user's transport URI, ignoring case. An event with no remote
        // users counts as the empty string, and two null URIs match.
        final String a = first.getRemoteUserCount() > 0 ? first.getRemoteUser(0).getTransportUri() : "";
        final String b = second.getRemoteUserCount() > 0 ? second.getRemoteUser(0).getTransportUri() : "";
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ids are written, in list order.
        final long[] ids = new long[size()];
        for (int i = 0; i < ids.length; i++) ids[i] = get(i).getEventId();
        dest.writeLongArray(ids);
    }

    public static final Creator<HistoryGroup> CREATOR = new Creator<HistoryGroup>() {
        @Override
        public HistoryGroup createFromParcel(Parcel source) {
            final long[] ids = source.createLongArray();
            final HistoryGroup group = new HistoryGroup();
            // A null or empty id array gives an empty group without a query.
            if (ids == null || ids.length == 0) return group;
            final Long[] eventIds = new Long[ids.length];
            for (int i = 0; i < ids.length; i++) eventIds[i] = ids[i];
            final CallEventQuery query = new CallEventQuery();
            query.eventIds = eventIds;
            // Indexing the fetched events by id lets the loop below add them in the parcelled
            // order, whatever order the query returns them in.
            final Map<Long, CallEvent> fetched = new HashMap<>();
            for (Event event : Instance.Events.fetch(query).events) {
                fetched.put(event.getEventId(), (CallEvent) event);
            }
            for (long id : ids) {
                final CallEvent event = fetched.get(id);
                if (event != null) group.add(event);
            }
            return group;
        }

        @Override
        public HistoryGroup[] newArray(int size) {
            return new HistoryGroup[size];
        }
    };
}
