/*
 * Keeps the latest progress report of each attachment, grouped by message event id, and derives
 * one percentage per message from them. A new report for the same attachment replaces the old one,
 * and clear drops a whole message. getContentProgress returns null for an id with no reports.
 */
package cz.dorvezo.softphone.message.handler;

import java.util.HashMap;
import java.util.Map;

import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;

/**
 * Transfer progress of the attachments of messages, by event id.
 */
public class ContentProgressInfo {

    public static class ContentProgress {
        private final Map<Long, AttachmentProgressInfo> mAttachmentsProgress = new HashMap<>();

        public Map<Long, AttachmentProgressInfo> getAttachmentsProgress() {
            return mAttachmentsProgress;
        }

        public int getGeneralProgress() {
            long progress = 0;
            long total = 0;
            for (AttachmentProgressInfo info : mAttachmentsProgress.values()) {
                progress += info.progress;
                total += info.total;
            }
            // Both sums are long, and the percentage is taken over the combined totals. For
            // example, 50 of 200 and 150 of 200 give 200 × 100 / 400 = 50. With no total yet the
            // result is 0.
            return total > 0 ? (int) (progress * 100 / total) : 0;
        }
    }

    private final Map<Long, ContentProgress> mProgress = new HashMap<>();

    public ContentProgress getContentProgress(long eventId) {
        return mProgress.get(eventId);
    }

    public void update(AttachmentProgressInfo info) {
        mProgress.computeIfAbsent(info.event.getEventId(), id -> new ContentProgress())
                .mAttachmentsProgress.put(info.attachmentId, info);
    }

    public void clear(long eventId) {
        mProgress.remove(eventId);
    }
}
