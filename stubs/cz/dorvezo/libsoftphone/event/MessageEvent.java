// Stand-in for the libsoftphone engine's Java API: a message with its attachments.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A message: a text body and attachments, sent to (or received from) the remote users of its stream.
 */
public class MessageEvent extends Event {
    private String mBody;
    private final List<EventAttachment> mAttachments = new ArrayList<>();

    public static final class Result {
        /** Not sent (a draft). */
        public static final int NONE = 0;
        public static final int SENDING = 2;
        public static final int FAILED = 4;
        /** Sent; for an incoming message, received. */
        public static final int SENT = 8;

        private Result() {
        }
    }

    @Nullable
    public String getBody() {
        return mBody;
    }

    public void setBody(@Nullable String body) {
        mBody = body;
    }

    public int getAttachmentCount() {
        return mAttachments.size();
    }

    @NonNull
    public EventAttachment getAttachmentAt(int index) {
        return mAttachments.get(index);
    }

    public void addAttachment(@NonNull EventAttachment attachment) {
        mAttachments.add(attachment);
    }

    public boolean hasAttachment(long attachmentId) {
        for (EventAttachment attachment : mAttachments) {
            if (attachment.getId() == attachmentId) return true;
        }
        return false;
    }

    public void removeAttachment(long attachmentId) {
        mAttachments.removeIf(attachment -> attachment.getId() == attachmentId);
    }
}
