/*
 * Wraps a message event together with its event stream for display, and works out the unread state
 * once, when the item is built. Every getter except getStreamKey and getEventStream tolerates a
 * null event. They then fall back to fixed defaults or to the stream itself, so an item can also
 * stand for a stream that has no message.
 */
package cz.dorvezo.softphone.message.data;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.message.MessageUtil;

import java.util.Date;

/**
 * Wrapper of {@link MessageEvent} with additional meta info about a message.
 */
public class MessageItem {

    /**
     * May be null; the getters check it and substitute a default.
     */
    private final MessageEvent mMessageEvent;

    /**
     * Read without a null check by getStreamKey and by the timestamp fallback, so it must not be
     * null.
     */
    private final EventStream mEventStream;

    /**
     * Flag indicating whether the item is unread.
     */
    private boolean mUnread = false;

    public MessageItem(MessageEvent messageEvent, EventStream eventStream) {
        mMessageEvent = messageEvent;
        mEventStream = eventStream;
        setMessageReadStatus();
    }

    /**
     * Runs only from the constructor, so a later change to the event's read state is not reflected
     * in isUnread.
     */
    private void setMessageReadStatus() {
        mUnread = MessageUtil.isMessageUnread(mMessageEvent);
    }

    public String getStreamKey() {
        return mEventStream.key;
    }

    public int getRemoteUserCount() {
        return mMessageEvent != null ? mMessageEvent.getRemoteUserCount() : 0;
    }

    @Nullable
    public RemoteUser getRemoteUser() {
        return mMessageEvent != null ? mMessageEvent.getRemoteUser(0) : null;
    }

    public String getText() {
        return mMessageEvent != null ? MessageUtil.getMessageText(mMessageEvent) : AndroidUtil.getResources().getString(R.string.lbl_no_evnets);
    }

    public Timestamp getTimestamp() {
        // With no event, the time comes from the stream's last event instead.
        return mMessageEvent != null ? mMessageEvent.getTimestamp() : mEventStream.getLastEventTimestamp();
    }

    public Date getDate() {
        return getTimestamp().toDate();
    }

    public String getContentType() {
        // Only the first attachment's content type is reported; it is an empty string when there
        // is no event or no attachment.
        return (mMessageEvent != null && mMessageEvent.getAttachmentCount() > 0) ? mMessageEvent.getAttachmentAt(0).getContentType() : "";
    }

    public int getDirection() {
        return mMessageEvent != null ? mMessageEvent.getDirection() : 0;
    }

    public long getEventId() {
        // -1 marks the absence of an event.
        return mMessageEvent != null ? mMessageEvent.getEventId() : -1;
    }

    public int getResult() {
        return mMessageEvent != null ? mMessageEvent.getResult() : 0;
    }

    public int getAttachmentCount() {
        return mMessageEvent != null ? mMessageEvent.getAttachmentCount() : 0;
    }

    public MessageEvent getMessageEvent() {
        return mMessageEvent;
    }

    public EventStream getEventStream() {
        return mEventStream;
    }

    public boolean isUnread() {
        return mUnread;
    }

    public boolean isDraft() {
        // Group streams are never drafts, whatever the direction and result. Otherwise a draft is
        // an item whose direction is not 1 and whose result is still NONE.
        return getDirection() != 1 && getResult() == MessageEvent.Result.NONE && !MessageUtil.isGroup(getEventStream());
    }

}
