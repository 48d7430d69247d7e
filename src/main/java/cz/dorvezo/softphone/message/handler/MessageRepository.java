/*
 * Tracks message, stream and attachment deletions, server fetches and attachment transfers for the
 * default account, and exposes their state as LiveData for the UI. Each remote delete sends a
 * request through MessageUtil, marks the affected items as pending, and attaches a
 * ResultMessageObserver that clears the mark and reports to the listener when it completes.
 * onEventsChanged is the entry point for history changes: it re-notifies the deletion LiveData so
 * pending observers can re-check, and it recomputes loading status for tracked events. Transfer
 * progress arrives through the ContentProgressCallback registered in the constructor and feeds
 * mContentLoading and mContentProgress, both keyed by event id.
 */
package cz.dorvezo.softphone.message.handler;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.MsgDeleteData;
import cz.dorvezo.softphone.message.data.StreamDeleteData;
import cz.dorvezo.util.InternalLiveData;
import cz.dorvezo.util.ToastUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class MessageRepository implements ContentProgressCallback {
    /**
     * Stream keys with a remote delete request still pending; a key is added before its observer
     * is registered and removed in onComplete.
     */
    private final InternalLiveData<Set<String>> mStreamsDelete = new InternalLiveData<>(new HashSet<>());
    /**
     * Messages with a pending remote delete, whole or per attachment, held in one ProcessingInfo
     * shared by every concurrent request.
     */
    private final InternalLiveData<ProcessingInfo> mMessagesDelete = new InternalLiveData<>(new ProcessingInfo());

    private final MutableLiveData<Boolean> mFetchInProgress = new MutableLiveData<>(false);
    /**
     * Handle of the current server fetch; replaced on each fetchMessages call and closed by its
     * own completion callback.
     */
    private Handle mFetchHandle;

    /**
     * Per-event transfer progress, fed by onContentProgress and cleared when updateContentStatus
     * sees a nonzero result.
     */
    private final InternalLiveData<ContentProgressInfo> mContentProgress = new InternalLiveData<>(new ContentProgressInfo());
    /**
     * Per-event loading status; only events present here are re-evaluated in updateContentStatus.
     */
    private final InternalLiveData<ContentLoadingInfo> mContentLoading = new InternalLiveData<>(new ContentLoadingInfo());
    private final Handle mDownloadHandle;
    private final Handle mUploadHandle;

    /**
     * Registers this repository for both download and upload progress, so onContentProgress
     * receives both kinds of transfer.
     */
    public MessageRepository() {
        mDownloadHandle = Instance.Events.addContentDownloadProgressCallback(this);
        mUploadHandle = Instance.Events.addContentUploadProgressCallback(this);
    }

    /**
     * Notifies deletion observers about changed streams
     * and updates the content status of changed events.
     * @param changedEvents changed events
     * @param streams changed streams
     */
    void onEventsChanged(ChangedEvents changedEvents, ChangedStreams streams) {
        if (streams.streamKeys != null) {
            for (String streamKey : streams.streamKeys) {
                // Re-notifies only when a changed stream touches a pending delete, so the attached
                // observers can re-check their result without extra wake-ups.
                if (Objects.requireNonNull(mMessagesDelete.getValue()).hasEvents(streamKey)) {
                    mMessagesDelete.notifyObservers();
                }

                if (Objects.requireNonNull(mStreamsDelete.getValue()).contains(streamKey)) {
                    mStreamsDelete.notifyObservers();
                }
            }
        }

        if (changedEvents.eventIds != null) {
            updateContentStatus(changedEvents.eventIds);
        }
    }

    LiveData<ProcessingInfo> getMessagesDeleting() {
        return mMessagesDelete;
    }

    LiveData<Set<String>> getStreamsDeleting() {
        return mStreamsDelete;
    }

    private void setMessagesDelete(Collection<MessageEvent> evs) {
        mMessagesDelete.updateValue(info -> info.addEvents(evs));
    }

    private void removeMessagesDelete(Collection<MessageEvent> evs) {
        mMessagesDelete.updateValue(info -> info.removeEvents(evs));
    }

    private void setStreamDelete(String streamKey) {
        mStreamsDelete.updateValue(set -> set.add(streamKey));
    }

    private void removeStreamDelete(String streamKey) {
        mStreamsDelete.updateValue(set -> set.remove(streamKey));
    }

    /**
     * For an empty set this returns true when remote delete is supported, because load yields an
     * empty list and allMatch on an empty stream is true.
     */
    boolean isDeleteForAllSupported(Set<Long> eventIds) {
        String accountId = Instance.Registration.getDefaultAccountId();
        if (!MessageUtil.isRemoteMsgDeleteSupported(accountId)) {
            return false;
        }

        Collection<MessageEvent> msgs = load(eventIds);
        // Every message must either have direction 2 or sit in a stream where the user is admin; a
        // single failing message makes the whole batch unsupported.
        return msgs.stream().allMatch(msg -> msg.getDirection() == 2 || msg.getStream() != null && MessageUtil.isMeAdmin(msg.getStream()));
    }

    boolean isDeleteStreamsForAllSupported(Set<String> streamKeys) {
        String accountId = Instance.Registration.getDefaultAccountId();
        if (!MessageUtil.isRemoteMsgDeleteSupported(accountId)) {
            return false;
        }

        // Each stream key is loaded afresh, so the check costs one EventStream.load per key.
        return streamKeys.stream().allMatch(streamKey -> MessageUtil.isMeAdmin(EventStream.load(streamKey)));
    }

    boolean isDeleteForMeSupported() {
        String accountId = Instance.Registration.getDefaultAccountId();
        return MessageUtil.isLocalMsgDeleteSupported(accountId);
    }


    void deleteStreamLocally(String streamKey) {
        Instance.Events.remove(streamKey);
    }

    /**
     * The request is sent first, then the key is marked pending, then the observer is registered,
     * so the observer sees the key already in the set.
     */
    void deleteStreamRemotely(String streamKey, boolean forAll, MessageHandler.OnMessagesDeleteListener listener) {
        EventStream stream = EventStream.load(streamKey);
        if (stream == null) {
            throw new IllegalArgumentException("Wrong streamKey provided via stream remote delete request");
        }

        String accountId = Instance.Registration.getDefaultAccountId();
        StreamDeleteData data = new StreamDeleteData(stream, !forAll);
        MessageEvent messageEvent = MessageUtil.deleteStreamOnServer(accountId, data);
        setStreamDelete(streamKey);
        mStreamsDelete.observeForever(new ResultMessageObserver<Set<String>>(messageEvent) {
            @Override
            public void onComplete(boolean success) {
                // Unregisters before removing the key, because removeStreamDelete notifies
                // mStreamsDelete and would otherwise call back into this same observer.
                unregister(mStreamsDelete);
                removeStreamDelete(streamKey);
                if (listener != null) {
                    if (success) {
                        listener.onStreamDeleted(streamKey);
                    } else {
                        listener.onDeleteFailed(streamKey);
                        ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.msg_delete_failed));
                    }
                }
            }
        });
    }

    /**
     * Null entries are dropped before conversion to a primitive array; without the filter,
     * unboxing a null would throw.
     */
    void deleteMessagesLocally(Set<Long> eventIds) {
        Instance.Events.remove(eventIds.stream().filter(Objects::nonNull).mapToLong(Long::longValue).toArray());
    }

    void deleteMessagesRemotely(Set<Long> eventIds, boolean forAll, MessageHandler.OnMessagesDeleteListener listener) {
        // && binds tighter than ||, so with forAll false only local support is checked, and with
        // forAll true only remote support for these ids.
        boolean notValid = !forAll && !isDeleteForMeSupported() || forAll && !isDeleteForAllSupported(eventIds);
        if (notValid) {
            throw new IllegalStateException("Unsupported message remote delete request");
        }

        // Throws IllegalArgumentException if any id is null or does not resolve, so the validation
        // above and the request below see the same events.
        Collection<MessageEvent> events = load(eventIds);
        // Each message gets -1L where deleteAttachmentRemotely passes a real attachment id, and
        // each receives the negation of forAll.
        MsgDeleteData[] datas = events.stream().map(event -> new MsgDeleteData(event, -1L, !forAll)).toArray(MsgDeleteData[]::new);
        String accountId = Instance.Registration.getDefaultAccountId();
        MessageEvent messageEvent = MessageUtil.deleteMsgsOnServer(accountId, datas);
        setMessagesDelete(events);
        mMessagesDelete.observeForever(new ResultMessageObserver<ProcessingInfo>(messageEvent) {
            @Override
            public void onComplete(boolean success) {
                // Same order as the stream case: unregister first so that the notification from
                // removeMessagesDelete does not reach this observer again.
                unregister(mMessagesDelete);
                removeMessagesDelete(events);
                if (listener != null) {
                    if (success) {
                        listener.onMessagesDeleted(events);
                    } else {
                        listener.onDeleteFailed(events);
                        ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.msg_delete_failed));
                    }
                }
            }
        });
    }

    /**
     * After the attachment is removed, the same event object is checked; a message left with no
     * attachments and an empty body is deleted as a whole.
     */
    void deleteAttachmentLocally(long eventId, long attachmentId) {
        MessageEvent event = load(eventId);
        Instance.Events.remove(event, attachmentId);
        if (event.getAttachmentCount() == 0 && TextUtils.isEmpty(event.getBody())) {
            deleteMessagesLocally(Collections.singleton(eventId));
        }
    }

    void deleteAttachmentRemotely(long eventId, long attachmentId, boolean forAll, MessageHandler.OnMessagesDeleteListener listener) {
        boolean notValid = !forAll && !isDeleteForMeSupported() || forAll && !isDeleteForAllSupported(Collections.singleton(eventId));
        if (notValid) {
            throw new IllegalStateException("Unsupported message attachment remote delete request");
        }

        MessageEvent event = load(eventId);
        // Checked after load so that an unknown event and an unknown attachment raise distinct
        // errors.
        if (!event.hasAttachment(attachmentId)) {
            throw new IllegalArgumentException("Wrong attachment id provided via message attachment remote delete request");
        }

        // Only one event is involved, so this uses the single-item deleteMsgOnServer rather than
        // the array form, and it passes no account id.
        MessageEvent messageEvent = MessageUtil.deleteMsgOnServer(new MsgDeleteData(event, attachmentId, !forAll));
        setMessagesDelete(Collections.singleton(event));
        mMessagesDelete.observeForever(new ResultMessageObserver<ProcessingInfo>(messageEvent) {
            @Override
            public void onComplete(boolean success) {
                unregister(mMessagesDelete);
                // The singleton matches the one added by setMessagesDelete, so exactly this event
                // leaves the pending set.
                removeMessagesDelete(Collections.singleton(event));
                if (listener != null) {
                    if (success) {
                        listener.onAttachmentDeleted(event, attachmentId);
                    } else {
                        listener.onDeleteFailed(Collections.singleton(event));
                        ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.msg_attachment_delete_failed));
                    }
                }
            }
        });
    }

    public boolean isFetchEnabled() {
        String accountId = Instance.Registration.getDefaultAccountId();
        return MessageUtil.isFetchMsgOnServerEnabled(accountId);
    }

    public LiveData<Boolean> getFetchInProgress() {
        return mFetchInProgress;
    }

    /**
     * Returns quietly if fetching is disabled or already running on the server side, so repeated
     * taps start no second request.
     */
    public void fetchMessages() {
        if (!isFetchEnabled()) {
            return;
        }

        String accountId = Instance.Registration.getDefaultAccountId();
        if (MessageUtil.isFetchMsgOnServerInProgress(accountId)) {
            return;
        }

        // Closes a previous local handle that is still open before a new one replaces it in the
        // field.
        if (mFetchHandle != null && !mFetchHandle.isClosed()) {
            mFetchHandle.close();
        }

        // LiveData.setValue must run on the main thread, so fetchMessages and its callback are
        // expected there.
        mFetchInProgress.setValue(true);
        // The callback resets the flag, shows a toast on failure and closes the handle held in
        // mFetchHandle at the time it runs.
        mFetchHandle = MessageUtil.fetchMsgOnServer(info -> {
            mFetchInProgress.setValue(false);
            if (!info.isSuccess()) {
                ToastUtil.longToast(R.string.messages_remote_fetching_failed);
            }
            mFetchHandle.close();
        });
    }

    public LiveData<ContentLoadingInfo> getContentLoading() {
        return mContentLoading;
    }

    public LiveData<ContentProgressInfo> getContentProgress() {
        return mContentProgress;
    }

    /**
     * Example: attachmentIds null and an event with three attachments gives three
     * downloadAttachment calls with ids taken from positions 0 to 2.
     */
    void downloadContent(long eventId, List<Long> attachmentIds, boolean cancel) {
        MessageEvent messageEvent = load(eventId);
        //If not download specific attachments provided, download all attachment ids
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            for (int i = 0; i < messageEvent.getAttachmentCount(); i++) {
                long attachmentId = messageEvent.getAttachmentAt(i).getId();
                downloadAttachment(messageEvent, attachmentId, cancel);
            }
        }
        //Download only the specific attachments
        else {
            for (long attachmentId : attachmentIds) {
                downloadAttachment(messageEvent, attachmentId, cancel);
            }
        }
    }

    private void downloadAttachment(MessageEvent event, long attachmentId, boolean cancel) {
        // The cancel flag is passed only to canDownloadContent, which decides whether a download
        // starts here.
        if (Instance.Events.canDownloadContent(event, attachmentId, cancel)) {
            Instance.Events.downloadContent(event, attachmentId, onSuccess -> {});
            // Marks the event as loading with status 0 so updateContentStatus begins re-evaluating
            // it on later event changes; the download callback itself does nothing.
            mContentLoading.updateValue(info -> info.update(event.getEventId(), 0));
        }
    }

    private void updateContentStatus(long[] eventIds) {
        for (long eventId : eventIds) {
            // Events not marked loading are skipped, so changes to unrelated events cost no extra
            // load.
            if (mContentLoading.getValue().hasInfo(eventId)) {
                MessageEvent messageEvent = load(eventId);
                //3 means no attachment with a known status was found
                int statusResult = 3;
                //The first attachment with a known status decides the overall result
                for (int i = 0; i < messageEvent.getAttachmentCount(); i++) {
                    // Example: attachment statuses 4 then 6; 4 hits default and keeps 3, 6 sets 1
                    // and stops the loop, so 1 is stored and the event's loading and progress are
                    // cleared.
                    int statusAttachment = messageEvent.getAttachmentAt(i).getStatus();
                    switch (statusAttachment) {
                        case 1:
                        case 3:
                        case 5:
                        case 8:
                            statusResult = 0;
                            break;
                        case 6:
                        case 7:
                            statusResult = 1;
                            break;
                        case 9:
                            statusResult = 2;
                            break;
                        default:
                            break;
                    }
                    if (statusResult != 3) {
                        break;
                    }
                }
                // Copied into an effectively final local because the lambda below cannot capture
                // statusResult, which is reassigned in the loop.
                int finalStatusResult = statusResult;
                mContentLoading.updateValue(info -> info.update(messageEvent.getEventId(), finalStatusResult));
                //Any result other than 0 ends the loading
                if (statusResult != 0) {
                    mContentLoading.updateValue(info -> info.clear(messageEvent.getEventId()));
                    mContentProgress.updateValue(info2 -> info2.clear(messageEvent.getEventId()));
                }
            }
        }
    }

    @Override
    public void onContentProgress(AttachmentProgressInfo info) {
        // Starts tracking an event whose transfer began elsewhere, so later status changes for it
        // are also evaluated in updateContentStatus.
        if (!mContentLoading.getValue().hasInfo(info.event.getEventId())) {
            mContentLoading.updateValue(info2 -> info2.update(info.event.getEventId(), 0));
        }
        mContentProgress.updateValue(info2 -> info2.update(info));
    }

    /**
     * Throws IllegalArgumentException when no event exists for the id; a non-message event would
     * fail the cast with ClassCastException first.
     */
    private MessageEvent load(long eventId) {
        MessageEvent messageEvent = (MessageEvent) Instance.Events.load(eventId);
        if (messageEvent == null) {
            throw new IllegalArgumentException("Wrong event id provided.");
        }
        return messageEvent;
    }

    private List<MessageEvent> load(Set<Long> eventIds) {
        // Nulls are dropped before loading; example {5L, null} yields one event against a set size
        // of two, so the size check below throws.
        Event[] events = Instance.Events.load(eventIds.stream().filter(Objects::nonNull).mapToLong(Long::longValue).toArray());
        List<MessageEvent> messageEvents = Arrays.stream(events).map(MessageEvent.class::cast).collect(Collectors.toList());
        // Any mismatch between requested and loaded counts is treated as a bad id set rather than
        // returning a partial list.
        if (messageEvents.size() != eventIds.size()) {
            throw new IllegalArgumentException("Wrong event ids provided.");
        }
        return messageEvents;
    }
}
