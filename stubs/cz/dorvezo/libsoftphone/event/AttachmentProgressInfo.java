// Stand-in for the libsoftphone engine's Java API: progress of an attachment upload or download.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;

/**
 * How many bytes (progress) of the total of an attachment of the message have been transferred.
 */
public final class AttachmentProgressInfo {
    public final MessageEvent event;
    public final long attachmentId;
    public final long progress;
    public final long total;

    public AttachmentProgressInfo(@NonNull MessageEvent event, long attachmentId, long progress, long total) {
        this.event = event;
        this.attachmentId = attachmentId;
        this.progress = progress;
        this.total = total;
    }
}
