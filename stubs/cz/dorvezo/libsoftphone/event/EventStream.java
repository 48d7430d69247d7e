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

    /**
     * @return the stream of the key, null if there is none
     */
    @Nullable
    public static EventStream load(@Nullable String key) {
        synchronized (sStreams) {
            final EventStream stream = key == null ? null : sStreams.get(key);
            return stream == null ? null : stream.copy();
        }
    }

    /**
     * @return the stream with these parties (the parties having the "isMe" attribute aside), created when there
     * is none yet
     */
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

    /**
     * @return the stream of the key, created without parties when there is none yet
     */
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

    /**
     * Writes the changes of this copy (attributes, parties, last seen time) to the stream; the observer hears of
     * the change as of every other.
     */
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

    public void addStreamParty(@NonNull StreamParty party) {
        mParties.add(party);
    }

    /**
     * @return true if the stream has more than one party besides the user
     */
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

    /**
     * @param value the value, null removes the attribute
     */
    public void setAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) mAttributes.remove(name);
        else mAttributes.put(name, value);
    }

    /**
     * @return path of the picture of the stream (attribute "avatar"), null if it has none
     */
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

    /**
     * @return the number of incoming events of the stream newer than the last seen time
     */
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

    /**
     * @return the time of the newest event of the stream, the time the stream was created if it has none
     */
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
