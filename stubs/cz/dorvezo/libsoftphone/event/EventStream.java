// Stand-in for the libsoftphone engine's Java API: a stream (conversation) of the event history.
package cz.dorvezo.libsoftphone.event;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;

/**
 * A stream of events with the same parties, identified by its key. The engine keeps the streams; an EventStream
 * is a copy of one: {@link #load} and {@link #forParties} read it, {@link #save} writes the changes back.
 * A stream holds its parties, attributes (e.g. "notify", "notification", "avatar") and the time up to which
 * its events have been seen.
 */
public class EventStream {
    private static final Map<String, EventStream> sStreams = new HashMap<>();

    /** Identifier of the stream. */
    public final String key;
    private final List<StreamParty> mParties;
    private final Map<String, String> mAttributes;
    private final Timestamp mCreated;
    private Timestamp mLastSeen;

    private EventStream(String key, List<StreamParty> parties, Map<String, String> attributes, Timestamp created,
                        Timestamp lastSeen) {
        this.key = key;
        mParties = new ArrayList<>(parties);
        mAttributes = new HashMap<>(attributes);
        mCreated = created;
        mLastSeen = lastSeen;
    }

    @Nullable
    public static EventStream load(@Nullable String key) {
        synchronized (sStreams) {
            final EventStream stream = key == null ? null : sStreams.get(key);
            return stream == null ? null : stream.copy();
        }
    }

    @NonNull
    public static EventStream forParties(@NonNull StreamParty... parties) {
        final TreeSet<String> addresses = new TreeSet<>();
        final List<StreamParty> others = new ArrayList<>();
        for (StreamParty party : parties) {
            if (party.hasAttribute("isMe")) continue;
            addresses.add(StreamParty.addressKey(party.getCurrentTransportUri()));
            others.add(party);
        }
        return obtain(TextUtils.join(",", addresses), others);
    }

    @NonNull
    static EventStream obtain(@NonNull String key) {
        return obtain(key, new ArrayList<>());
    }

    private static EventStream obtain(String key, List<StreamParty> parties) {
        synchronized (sStreams) {
            EventStream stream = sStreams.get(key);
            if (stream == null) {
                final Timestamp now = Timestamp.fromMilliseconds(System.currentTimeMillis());
                stream = new EventStream(key, parties, new HashMap<>(), now, null);
                sStreams.put(key, stream);
            }
            return stream.copy();
        }
    }

    private EventStream copy() {
        return new EventStream(key, mParties, mAttributes, mCreated, mLastSeen);
    }

    public void save() {
        synchronized (sStreams) {
            sStreams.put(key, copy());
        }
        Instance.eventsChanged(new long[0], new String[]{key});
    }

    public int getStreamPartyCount() {
        return mParties.size();
    }

    @NonNull
    public StreamParty getStreamParty(int index) {
        return mParties.get(index);
    }

    public boolean isGroupStream() {
        int others = 0;
        for (StreamParty party : mParties) {
            if (!party.hasAttribute("isMe")) others++;
        }
        return others > 1;
    }

    @Nullable
    public String getAttribute(@NonNull String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) mAttributes.remove(name);
        else mAttributes.put(name, value);
    }

    @Nullable
    public String getAvatarPath() {
        return mAttributes.get("avatar");
    }

    public void setLastSeenTimestamp(@NonNull Timestamp timestamp) {
        mLastSeen = timestamp;
    }

    public void setLastSeenNow() {
        mLastSeen = Timestamp.fromMilliseconds(System.currentTimeMillis());
    }

    public int getUnreadCount() {
        final EventQuery query = new EventQuery();
        query.streamKey = key;
        query.directionMask = 1;
        int unread = 0;
        for (Event event : Instance.Events.fetch(query).events) {
            if (mLastSeen == null || event.getTimestamp().toMilliseconds() > mLastSeen.toMilliseconds()) unread++;
        }
        return unread;
    }

    @NonNull
    public Timestamp getLastEventTimestamp() {
        final EventQuery query = new EventQuery();
        query.streamKey = key;
        final EventPaging paging = new EventPaging();
        paging.limit = 1;
        final EventFetchResult result = Instance.Events.fetch(query, paging);
        return result.events.length > 0 ? result.events[0].getTimestamp() : mCreated;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EventStream && key.equals(((EventStream) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return key;
    }
}
