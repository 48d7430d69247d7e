package cz.dorvezo.softphone.message.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * The messages whose attachments are being downloaded, with the state of the download by event id:
 * 0 loading, 1 failed, 2 cancelled.
 */
public class ContentLoadingInfo {
    private final Map<Long, Integer> mContentLoading = new HashMap<>();

    public boolean hasInfo(long eventId) {
        return mContentLoading.containsKey(eventId);
    }

    public void update(long eventId, int status) {
        mContentLoading.put(eventId, status);
    }

    public void clear(long eventId) {
        mContentLoading.remove(eventId);
    }

    public Map<Long, Integer> getContentLoading() {
        return mContentLoading;
    }
}
