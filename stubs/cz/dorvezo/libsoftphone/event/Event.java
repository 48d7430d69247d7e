// Stand-in for the libsoftphone engine's Java API: an event of the history (a call, a message).
package cz.dorvezo.libsoftphone.event;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * An event of the history: who (remote users), when, through which account, in which stream, with its
 * attributes. Direction: 0 unknown, 1 incoming, 2 outgoing. The id is 0 until the engine stores the event.
 * {@link #transients} carries values that are not stored with the event.
 */
public abstract class Event {
    /** Values attached to the event while it lives, not stored with it. */
    public final Json.Dict transients = new Json.Dict();

    private long mEventId;
    private String mStreamKey;
    private String mAccountId;
    private int mDirection;
    private int mResult;
    private Timestamp mTimestamp = Timestamp.fromMilliseconds(System.currentTimeMillis());
    private final List<RemoteUser> mRemoteUsers = new ArrayList<>();
    private final Map<String, String> mAttributes = new HashMap<>();

    public long getEventId() {
        return mEventId;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    @Nullable
    public EventStream getStream() {
        final String key = getStreamKey();
        return key == null ? null : EventStream.obtain(key);
    }

    public void setStream(@Nullable EventStream stream) {
        mStreamKey = stream == null ? null : stream.key;
    }

    @Nullable
    public String getStreamKey() {
        if (mStreamKey == null && !mRemoteUsers.isEmpty()) {
            final StreamParty[] parties = new StreamParty[mRemoteUsers.size()];
            for (int i = 0; i < parties.length; i++) parties[i] = mRemoteUsers.get(i).toStreamParty();
            mStreamKey = EventStream.forParties(parties).key;
        }
        return mStreamKey;
    }

    public void setStreamKey(@Nullable String streamKey) {
        mStreamKey = streamKey;
    }

    @Nullable
    public String getAccountId() {
        return mAccountId;
    }

    public void setAccount(@Nullable String accountId) {
        mAccountId = accountId;
    }

    @Nullable
    public String getAccountName() {
        if (mAccountId == null) return null;
        final AccountXml account = Instance.Registration.getAccount(mAccountId);
        if (account == null) return null;
        try (AccountXml xml = account) {
            final String title = xml.getString("title");
            return TextUtils.isEmpty(title) ? xml.getString("username") : title;
        }
    }

    public int getDirection() {
        return mDirection;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    @NonNull
    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    @NonNull
    public Date getDate() {
        return mTimestamp.toDate();
    }

    public int getRemoteUserCount() {
        return mRemoteUsers.size();
    }

    @Nullable
    public RemoteUser getRemoteUser(int index) {
        return index >= 0 && index < mRemoteUsers.size() ? mRemoteUsers.get(index) : null;
    }

    public void addRemoteUser(@NonNull RemoteUser user) {
        mRemoteUsers.add(user);
    }

    public void clearRemoteUsers() {
        mRemoteUsers.clear();
    }

    @Nullable
    public String getAttribute(@NonNull String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) mAttributes.remove(name);
        else mAttributes.put(name, value);
    }
}
