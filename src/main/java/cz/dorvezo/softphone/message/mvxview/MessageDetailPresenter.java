/*
 * Shows one message stream in the detail view: loadStream swaps in a MessageModel for that stream
 * and publishes the stream and list updates through LiveData. Event history changes, contact
 * source reindexing and content-download progress from the message handler are passed into the
 * current model, and each handler returns early when no model is loaded. Content-loading
 * observation follows the owner's lifecycle: it is registered on create and removed on destroy.
 * Delete requests from the delete dialog go to the message handler, which deletes remotely for
 * all, remotely for me, or locally, depending on what is supported.
 */
package cz.dorvezo.softphone.message.mvxview;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import cz.dorvezo.app.Application;
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.message.MessageModel;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.MessagesDeleteDialog;
import cz.dorvezo.softphone.message.handler.ContentLoadingInfo;
import cz.dorvezo.softphone.message.handler.MessageHandler;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MessageDetailPresenter extends BaseObservablePresenterMvx<MessageDetailPresenter.Listener> implements Listeners.OnEventsChanged, Listeners.OnContactSourceIndexChanged, Observer<ContentLoadingInfo> {

    /**
     * Current stream. getEventStream reads its value directly, so it is null until loadStream gets
     * a non-null stream, and again after loadStream(null).
     */
    private final MutableLiveData<EventStream> mEventStream = new MutableLiveData<>();
    /**
     * Fed by the MessageModel, which gets setValue as its update callback, so observers learn when
     * the list content changed.
     */
    private final MutableLiveData<Boolean> mEventListUpdate = new MutableLiveData<>();

    /**
     * Model for the loaded stream. Null means no stream is loaded, and every event handler below
     * checks this first.
     */
    private MessageModel mMessageModel;

    public MessageDetailPresenter(LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);
    }

    @Override
    public void onLifecycleEvent(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                // observeForever is not bound to any lifecycle, so the matching removeObserver on
                // ON_DESTROY is what stops this presenter from receiving updates after its owner
                // is gone.
                Application.getService(MessageHandler.class).getContentLoading().observeForever(this);
                break;

            case ON_DESTROY:
                Application.getService(MessageHandler.class).getContentLoading().removeObserver(this);
                break;
        }
    }

    public EventStream getEventStream() {
        return mEventStream.getValue();
    }

    public LiveData<EventStream> getEventStreamUpdates() {
        return mEventStream;
    }

    public LiveData<Boolean> getEventListUpdates() {
        return mEventListUpdate;
    }

    /**
     * If the key resolves to no stream, this returns and leaves the current model and stream as
     * they are, unlike loadStream(null), which clears both.
     */
    public void loadStream(String streamKey) {
        EventStream eventStream = EventStream.load(streamKey);
        if (eventStream == null) return;

        loadStream(eventStream);
    }

    public void loadStream(EventStream stream) {
        // The previous model is torn down before it is replaced, so it no longer acts for the old
        // stream.
        if (mMessageModel != null) {
            mMessageModel.tearDown();
            mMessageModel = null;
        }

        if (stream != null) {
            // The model is created before the stream value is published, so an observer reacting
            // to the new stream already gets the new model from getModel; events are reloaded
            // after that.
            mMessageModel = new MessageModel(stream, mEventListUpdate::setValue);
            mEventStream.setValue(stream);
            mMessageModel.reloadEvents();
        } else {
            mEventStream.setValue(null);
        }
    }

    public void requestDownloadContent(long eventId, List<Long> attachmentIndexes, boolean asynchronous) {
        Application.getService(MessageHandler.class).downloadContent(eventId, attachmentIndexes, asynchronous);
    }

    /**
     * Returns the same MessageModel, typed as the view's list model; it is null when no stream is
     * loaded.
     */
    public MessageDetailMvx.ConversationListModel getModel() {
        return mMessageModel;
    }

    // ---------------------------------------
    // Handling events
    // ---------------------------------------

    @Override
    public void onEventsChanged(ChangedEvents changedEvents, ChangedStreams changedStreams) {
        if (mMessageModel == null) return;

        // Changes are forwarded only when the changed streams include the stream that is shown
        // now.
        if (MessageUtil.isStreamChanged(changedStreams, mEventStream.getValue())) {
            mMessageModel.onEventsChanged(changedEvents);
        }
    }

    @Override
    public void onContactSourceIndexChanged(ContactSource source) {
        if (mMessageModel == null) return;

        EventStream eventStream = mEventStream.getValue();
        // Group streams are skipped; only one-to-one streams are matched again against contact
        // sources.
        if (eventStream == null || eventStream.isGroupStream()) return;

        // One-to-one stream reconciliation may result in a new stream if matching contact source
        // has appeared or disappeared, this requires adjusting currently loaded stream.
        EventStream newEventStream = MessageUtil.matchStream(eventStream);
        // Nothing changes when matching returns a stream with the same key; otherwise both the
        // published stream and the model switch to the new one.
        if (!eventStream.key.equals(newEventStream.key)) {
            mEventStream.setValue(newEventStream);
            mMessageModel.refreshStream(newEventStream);
        }
    }

    @Override
    public void onChanged(ContentLoadingInfo contentLoadingInfo) {
        notifyEventsContentLoading(contentLoadingInfo);
    }

    private void notifyEventsContentLoading(ContentLoadingInfo contentLoadingInfo) {
        if (mMessageModel == null) return;

        // Ids of every event whose content is loading, in any stream; the fetch below narrows them
        // to the loaded stream.
        Long[] loadingEventsIds = contentLoadingInfo.getContentLoading().keySet().toArray(new Long[0]);

        if (loadingEventsIds.length == 0) return;

        EventFetchResult eventFetchResult = getEventFetchResult(loadingEventsIds);
        // Example: the handler reports loading content for ids 5 and 9, but only 9 is a visible
        // message in this stream, so the fetch returns one event and only id 9 is reported to the
        // model as changed.
        if (eventFetchResult.totalCount > 0) {

            // Report only the events whose content is loading as changed
            long[] eventIds = new long[eventFetchResult.events.length];
            for (int i = 0; i < eventFetchResult.events.length; i++) {
                eventIds[i] = eventFetchResult.events[i].getEventId();
            }

            ChangedEvents changedEvents = new ChangedEvents();
            changedEvents.many = false;
            changedEvents.eventIds = eventIds;

            mMessageModel.onEventsChanged(changedEvents);
        }
    }

    private EventFetchResult getEventFetchResult(Long[] eventIds) {
        EventQuery query = new EventQuery();
        // requireNonNull throws if no stream is published; callers reach this only with a model
        // loaded, and loadStream always creates a model together with a non-null stream value.
        query.streamKey = Objects.requireNonNull(mEventStream.getValue()).key;
        query.hidden = false;
        query.eventType = MessageEvent.class;
        query.eventIds = eventIds;

        return Instance.Events.fetch(query);
    }

    /**
     * With no model, the default account is used, and likewise when at most one account is ready
     * for messaging. Otherwise it takes the account of the last outgoing message, else the account
     * of the last item, else null. Example: two ready accounts, no outgoing messages and three
     * items give the account of the item at index 2.
     */
    public String getRecentMessagingAccountId() {
        if (mMessageModel == null)
            return MessageUtil.getDefaultMessagingAccountId();

        MessageEvent lastEvent = mMessageModel.getLastOutgoingItem();
        String accountId = null;
        if (MessageUtil.getAccountIdsReadyForMessaging().length <= 1)
            accountId = MessageUtil.getDefaultMessagingAccountId();
        else if(lastEvent != null)
            accountId = lastEvent.getAccountId();
        else if (mMessageModel.getCount() > 0)
            accountId = mMessageModel.getItem(mMessageModel.getCount() - 1).getAccountId();

        return accountId;
    }

    public void deleteMessageEvents(MessagesDeleteDialog.DeleteOperation deleteOperation, boolean deleteForAll) {
        // Each operation type is checked separately, not with else-if; an operation that matches
        // none of them does nothing.
        if (deleteOperation instanceof MessagesDeleteDialog.DeleteMessages)
            deleteMessageEvents(((MessagesDeleteDialog.DeleteMessages) deleteOperation).getMessageIds(), deleteForAll);

        if (deleteOperation instanceof MessagesDeleteDialog.DeleteAttachment) {
            final MessagesDeleteDialog.DeleteAttachment deleteAttachment = (MessagesDeleteDialog.DeleteAttachment) deleteOperation;
            deleteMessageAttachment(deleteAttachment.getMessageId(), deleteAttachment.getAttachmentId(), deleteForAll);
        }

        if (deleteOperation instanceof MessagesDeleteDialog.DeleteStream)
            deleteMessageStream(((MessagesDeleteDialog.DeleteStream) deleteOperation).getStreamKey(), deleteForAll);
    }

    private void deleteMessageEvents(Set<Long> messageIds, boolean deleteForAll) {
        MessageHandler messageHandler = Application.getService(MessageHandler.class);
        // Delete for all is used only when it is requested and supported for these ids; otherwise
        // remote delete-for-me if supported, else the messages are removed locally only.
        if (deleteForAll && messageHandler.isDeleteForAllSupported(messageIds)) {
            messageHandler.deleteMessagesRemotely(messageIds, true, null);
        } else if (messageHandler.isDeleteForMeSupported()) {
            messageHandler.deleteMessagesRemotely(messageIds, false, null);
        } else {
            messageHandler.deleteMessagesLocally(messageIds);
        }
    }

    private void deleteMessageAttachment(long messageId, long attachmentId, boolean deleteForAll) {
        MessageHandler messageHandler = Application.getService(MessageHandler.class);
        // Same order of choices as for messages; delete-for-all support is checked on a
        // one-element set holding the message that owns the attachment.
        if (deleteForAll && messageHandler.isDeleteForAllSupported(Collections.singleton(messageId))) {
            messageHandler.deleteAttachmentRemotely(messageId, attachmentId, true, null);
        } else if (messageHandler.isDeleteForMeSupported()) {
            messageHandler.deleteAttachmentRemotely(messageId, attachmentId, false, null);
        } else {
            messageHandler.deleteAttachmentLocally(messageId, attachmentId);
        }
    }

    private void deleteMessageStream(String streamKey, boolean deleteForAll) {
        MessageHandler messageHandler = Application.getService(MessageHandler.class);
        // Streams use their own check for delete-for-all support; the other choices follow the
        // same order as for messages.
        if (deleteForAll && messageHandler.isDeleteStreamsForAllSupported(Collections.singleton(streamKey))) {
            messageHandler.deleteStreamRemotely(streamKey, true, null);
        } else if (messageHandler.isDeleteForMeSupported()) {
            messageHandler.deleteStreamRemotely(streamKey, false, null);
        } else {
            messageHandler.deleteStreamLocally(streamKey);
        }
    }

    /**
     * Empty: the view gets this presenter's data through LiveData and getModel.
     */
    public interface Listener {
    }
}
