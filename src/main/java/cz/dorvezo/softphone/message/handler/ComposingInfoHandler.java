/*
 * Sends this user's typing state for a conversation and publishes the typing states reported by
 * the library as LiveData. sendComposingMessage suppresses a repeat of the same state for a stream
 * key for about one second, looks up the stream, and reuses an active composing info for it or
 * builds a new one. onComposingInfoChanged rebuilds the published TypingStatusInfo from the
 * library's active composing infos.
 */
package cz.dorvezo.softphone.message.handler;

import android.os.Handler;

import androidx.lifecycle.LiveData;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.ComposingInfo;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.util.InternalLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles new incoming composing info messages and sending own.
 */
public class ComposingInfoHandler {

    private final InternalLiveData<TypingStatusInfo> mTypingStatus = new InternalLiveData<>(new TypingStatusInfo());

    /**
     * Created without a looper argument, so its delayed tasks run on the looper of the thread that
     * constructs this object.
     */
    private final Handler mHandler = new Handler();

    private final Map<String, Boolean> mRecentMessages = new HashMap<>();

    public LiveData<TypingStatusInfo> getTypingStatus() {
        return mTypingStatus;
    }

    public synchronized void sendComposingMessage(String streamKey, boolean active) {
        // Example: sending true for key k and then true again within 1000 ms returns early, while
        // sending false in that window goes through and overwrites the entry for k.
        if (streamKey == null || (mRecentMessages.containsKey(streamKey) && mRecentMessages.get(streamKey) == active)) {
            return;
        }

        StreamQuery query = new StreamQuery();
        query.withStreamKeys = new String[]{streamKey};
        StreamFetchResult fetchResult = Instance.Events.fetch(query);
        if (fetchResult.streams.length == 0) {
            return;
        }

        EventStream eventStream = fetchResult.streams[0];
        ComposingInfo composingInfo = fetchComposingInfo(eventStream);
        // No active composing info matches this stream, so a new one is built with the default
        // account id.
        if (composingInfo == null) {
            composingInfo = new ComposingInfo(eventStream, Instance.Registration.getDefaultAccountId());
        }

        composingInfo.active = active;
        Instance.Events.sendComposingInfo(composingInfo);

        mRecentMessages.put(streamKey, active);

        mHandler.postDelayed(() -> {
            mRecentMessages.remove(streamKey);
        }, 1000);
    }


    public void onComposingInfoChanged() {
        mTypingStatus.getValue().reset();

        for (InboundComposingInfo inboundComposingInfo : Instance.Events.getActiveComposingInfos()) {
            mTypingStatus.getValue().setTyping(inboundComposingInfo.stream.key, inboundComposingInfo.active);
        }

        mTypingStatus.notifyObservers();

        // Runs after notifyObservers, so observers receive the value as the loop left it, before
        // clearInactive changes it.
        mTypingStatus.getValue().clearInactive();
    }

    private ComposingInfo fetchComposingInfo(EventStream eventStream) {
        InboundComposingInfo[] infos = Instance.Events.getActiveComposingInfos();
        if (infos.length > 0) {
            for (InboundComposingInfo inboundComposingInfo : infos) {
                if (inboundComposingInfo.stream.equals(eventStream)) {
                    return inboundComposingInfo;
                }
            }
        }
        return null;
    }



}
