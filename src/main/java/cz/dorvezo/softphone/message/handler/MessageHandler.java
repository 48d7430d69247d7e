/*
 * Gives message features one facade: it receives library callbacks for new messages, composing
 * info and changed events, and forwards public calls for sending, drafts, read marks, deletion,
 * fetching and downloads to MessageSender, MessageRepository, MessageReceiver and
 * ComposingInfoHandler. New messages and changed events go first to aggregators, whose LiveData
 * output is observed with this service as lifecycle owner and reaches the receiver and onChanged.
 * Receiver, sender and composing handler exist after onServiceCreated, but the repository and
 * aggregators only after onApplicationStarted, so those callbacks and repository calls depend on
 * it having run.
 */
package cz.dorvezo.softphone.message.handler;

import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.event.ChangedEventsStreamsAggregator;
import cz.dorvezo.softphone.event.MessageEventAggregator;
import cz.dorvezo.softphone.event.entity.ChangedEventsStreams;
import cz.dorvezo.softphone.message.data.GalleryItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles new incoming messages and all methods for sending, forwarding and deleting.
 */
public class MessageHandler extends ServiceManager.RuntimeService<Application.Service> implements Application.Service,
        Listeners.OnNewMessage, Listeners.OnComposingInfo, Listeners.OnEventsChanged, Observer<ChangedEventsStreams> {

    private final static Log LOG = new Log(MessageHandler.class);

    private MessageRepository mRepository;

    private MessageSender mSender;

    private MessageReceiver mReceiver;

    private ComposingInfoHandler mComposing;

    private MessageEventAggregator mMessageEventAggregator;

    private ChangedEventsStreamsAggregator mChangedEventsStreamsAggregator;

    @Override
    public void onServiceCreated() {
        mReceiver = new MessageReceiver();
        mSender = new MessageSender();
        mComposing = new ComposingInfoHandler();
    }

    public void onApplicationStarted() {
        mRepository = new MessageRepository();
        mMessageEventAggregator = new MessageEventAggregator();
        mChangedEventsStreamsAggregator = new ChangedEventsStreamsAggregator();
        // The receiver observes aggregated new messages and this service observes aggregated
        // changes through onChanged; LiveData stops delivering to both once this lifecycle owner
        // is destroyed.
        mMessageEventAggregator.getAggregates().observe(this, mReceiver);
        mChangedEventsStreamsAggregator.getAggregates().observe(this, this);
    }

    @Override
    public void onServiceStarted() {
        // Registers this instance, which implements the library listener interfaces, with
        // Application.listeners.
        Application.listeners.register(this);
    }

    @Override
    public void onChanged(ChangedEventsStreams updatedEntities) {
        mSender.onEventsChanged(updatedEntities.getEvents(), updatedEntities.getStreams());
        mReceiver.onEventsChanged(updatedEntities.getStreams());
        mRepository.onEventsChanged(updatedEntities.getEvents(), updatedEntities.getStreams());
    }

    @Override
    public void onNewMessage(MessageEvent event) {
        // The event is not handled here; the aggregator collects it and its output reaches
        // mReceiver through the observer set in onApplicationStarted.
        mMessageEventAggregator.onNewEvent(event);
    }

    public void clearMessageNotifications() {
        mReceiver.clearMessageNotifications();
    }

    public void markMessagesRead(String streamKey, Timestamp timestamp) {
        mReceiver.markMessagesRead(streamKey, timestamp);
    }

    public void markMessagesRead(String streamKey) {
        // Passes null as the timestamp; how null is treated is up to MessageReceiver.
        mReceiver.markMessagesRead(streamKey, null);
    }

    public void markMessagesRead(List<String> streamKeys) {
        mReceiver.markMessagesRead(streamKeys);
    }

    public void markAllMessagesRead() {
        mReceiver.markAllMessagesRead();
    }

    /**
     * LiveData for observing status of pending messages.
     */
    public LiveData<ProcessingInfo> getMessagesProcessing() {
        return mSender.getMessagesProcessing();
    }

    /**
     * LiveData for observing status of pending drafts.
     */
    public LiveData<ProcessingInfo> getDraftsProcessing() {
        return mSender.getDraftsProcessing();
    }

    public boolean isMessageProcessing(String streamKey) {
        return mSender.isMessageProcessing(streamKey);
    }

    public boolean isDraftProcessing(String streamKey) {
        return mSender.isDraftsProcessing(streamKey);
    }

    public DraftData loadDraftData(String streamKey) {
        return mSender.loadDraftData(streamKey);
    }

    public void saveDraft(String streamKey, String message, List<GalleryItem> galleryItem, OnDraftSavedCallback callback) {
        mSender.saveDraft(streamKey, message, galleryItem, callback);
    }

    public void clearDraft(String streamKey) {
        mSender.clearDraft(streamKey);
    }

    /**
     * Meant for worker threads; the listener reports enqueueing and sending, and optionally
     * failure, for the message.
     */
    @WorkerThread
    public void sendMessage(String message, String streamKey, String accountKey, DialActionSet dialActionSet, List<GalleryItem> galleryItems, OnMessageSendingListener msl) {
        mSender.sendMessage(message, streamKey, accountKey, dialActionSet, galleryItems, msl);
    }

    public void forwardMessages(Set<Long> eventIds, List<EventStream> streams) {
        mSender.forwardMessages(eventIds, streams);
    }

    public boolean isForwardAvailable(Set<Long> eventIds) {
        return mSender.isForwardAvailable(eventIds);
    }

    public LiveData<Map<String, String>> getStreamKeyChanges() {
        return mSender.getStreamKeyChanges();
    }

    /**
     * LiveData for observing status of pending messages to delete.
     */
    public LiveData<ProcessingInfo> getMessagesDeleting() {
        return mRepository.getMessagesDeleting();
    }

    public LiveData<Set<String>> getStreamsDeleting() {
        return mRepository.getStreamsDeleting();
    }

    public boolean isDeleteForAllSupported(Set<Long> eventIds) {
        return mRepository.isDeleteForAllSupported(eventIds);
    }

    public boolean isDeleteStreamsForAllSupported(Set<String> streamKeys) {
        return mRepository.isDeleteStreamsForAllSupported(streamKeys);
    }

    public boolean isDeleteForMeSupported() {
        return mRepository.isDeleteForMeSupported();
    }

    @WorkerThread
    public void deleteStreamLocally(String streamKey) {
        mRepository.deleteStreamLocally(streamKey);
    }

    /**
     * Deletes one stream at a time in the set's iteration order, all on the calling thread.
     */
    @WorkerThread
    public void deleteStreamsLocally(Set<String> streamKeys) {
        streamKeys.stream().forEach(mRepository::deleteStreamLocally);
    }

    public void deleteStreamRemotely(String streamKey, boolean deleteForBoth, OnMessagesDeleteListener listener) {
        mRepository.deleteStreamRemotely(streamKey, deleteForBoth, listener);
    }

    /**
     * Passes a null listener for each key, so no per-stream success or failure is reported back to
     * the caller.
     */
    public void deleteStreamsRemotely(Set<String> streamKeys, boolean deleteForBoth) {
        streamKeys.stream().forEach(key -> mRepository.deleteStreamRemotely(key, deleteForBoth, null));
    }

    @WorkerThread
    public void deleteMessagesLocally(Set<Long> eventIds) {
        mRepository.deleteMessagesLocally(eventIds);
    }

    public void deleteMessagesRemotely(Set<Long> eventIds, boolean forBoth, OnMessagesDeleteListener listener) {
        mRepository.deleteMessagesRemotely(eventIds, forBoth, listener);
    }

    @WorkerThread
    public void deleteAttachmentLocally(long eventId, long attachmentId) {
        mRepository.deleteAttachmentLocally(eventId, attachmentId);
    }

    public void deleteAttachmentRemotely(long eventId, long attachmentId, boolean forBoth, OnMessagesDeleteListener listener) {
        mRepository.deleteAttachmentRemotely(eventId, attachmentId, forBoth, listener);
    }

    public boolean isRemoteFetchEnabled() {
        return mRepository.isFetchEnabled();
    }

    public LiveData<Boolean> getRemoteFetchInProgress() {
        return mRepository.getFetchInProgress();
    }

    public void fetchMessagesRemotely() {
        mRepository.fetchMessages();
    }

    public LiveData<ContentLoadingInfo> getContentLoading() {
        return mRepository.getContentLoading();
    }

    public LiveData<ContentProgressInfo> getContentProgress() {
        return mRepository.getContentProgress();
    }

    public void downloadContent(long eventId, List<Long> attachmentIds, boolean reDownload) {
        mRepository.downloadContent(eventId, attachmentIds, reDownload);
    }

    /**
     * Wraps both change sets into one ChangedEventsStreams for the aggregator; the combined result
     * arrives later through onChanged.
     */
    @Override
    public void onEventsChanged(ChangedEvents changedEvents, ChangedStreams changedStreams) {
        mChangedEventsStreamsAggregator.onNewEvent(new ChangedEventsStreams(changedEvents, changedStreams));
    }

    @Override
    public void onComposingInfo(InboundComposingInfo composingInfo) {
        // The composingInfo argument is not read: when any activity is active, all active
        // composing infos are reread; with none active, the typing status stays as it was.
        if (Activity.isAnyActive()) {
            mComposing.onComposingInfoChanged();
        }
    }

    public LiveData<TypingStatusInfo> getTypingStatus() {
        return mComposing.getTypingStatus();
    }

    public void sendComposingMessage(String streamKey, boolean active) {
        // Delegated unchanged, including the one-second suppression of a repeated state per stream
        // key.
        mComposing.sendComposingMessage(streamKey, active);
    }

    /**
     * Every method has an empty default, so implementers override only the outcomes they need; the
     * two onDeleteFailed overloads separate failed message events from a failed whole stream.
     */
    public interface OnMessagesDeleteListener {

        default void onMessagesDeleted(Collection<MessageEvent> deletedMessageEvents) {
        }

        default void onDeleteFailed(Collection<MessageEvent> failedMessageEvents) {
        }

        default void onStreamDeleted(String streamKey) {
        }

        default void onDeleteFailed(String streamKey) {
        }

        default void onAttachmentDeleted(MessageEvent me, long attachmentId) {
        }
    }

    /**
     * onMessageEnqueued and onMessageSent must be implemented; failure reporting is optional.
     */
    public interface OnMessageSendingListener {

        void onMessageEnqueued(String streamKey, long eventId);

        default void onMessageSendFailed(String streamKey, long eventId) {
        }

        void onMessageSent(MessageEvent event);
    }

    public interface OnDraftSavedCallback {
        void onDraftSaved();
    }

}
