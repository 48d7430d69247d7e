package cz.dorvezo.softphone.message.data;

import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * A request to delete a message, or one attachment of it, on the server.
 */
public class MsgDeleteData {
    private final MessageEvent mEvent;
    private final long mAttachmentId;
    private final boolean mForMeOnly;

    public MsgDeleteData(MessageEvent event, long attachmentId, boolean forMeOnly) {
        mEvent = event;
        mAttachmentId = attachmentId;
        mForMeOnly = forMeOnly;
    }

    public MessageEvent getEvent() {
        return mEvent;
    }

    public long getAttachmentId() {
        return mAttachmentId;
    }

    public boolean isForMeOnly() {
        return mForMeOnly;
    }
}
