/*
 * Builds outgoing message events for a stream, saves and loads drafts, sends and forwards
 * messages, and publishes progress through LiveData. Each attachment that can be prepared gets its
 * own WorkManager job. An observer of the jobs' WorkInfo list waits until every job has finished,
 * drops failed attachments, and then posts the event or saves the draft. Sending registers the
 * event in the messages processing info and adds a PostObserver. On each notification the observer
 * reads the event's current result and reports enqueued, sent or failed to the listener.
 * onEventsChanged sends those notifications for affected streams and republishes stream key
 * renames.
 */
package cz.dorvezo.softphone.message.handler;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.InternalLiveData;
import cz.dorvezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class MessageSender {
    private static final Log LOG = new Log(MessageSender.class);

    /**
     * Holds the outgoing events being sent, grouped by stream key. Every PostObserver listens
     * here, so each notifyObservers call makes every pending send re-read its event's result.
     */
    private final InternalLiveData<ProcessingInfo> mMessagesProcessing =
            new InternalLiveData<>(new ProcessingInfo());

    /**
     * Holds the stream keys whose draft is being saved. saveDraft and clearDraft check it, so a
     * second save or clear for the same stream is ignored until the first save finishes.
     */
    private final InternalLiveData<ProcessingInfo> mDraftsProcessing =
            new InternalLiveData<>(new ProcessingInfo());

    /**
     * Holds the latest stream key renames. It starts as an empty map and is replaced only when
     * onEventsChanged receives a non-empty one.
     */
    private final MutableLiveData<Map<String, String>> mStreamKeyChanges =
            new MutableLiveData<>(new HashMap<>());

    LiveData<ProcessingInfo> getMessagesProcessing() {
        return mMessagesProcessing;
    }

    LiveData<ProcessingInfo> getDraftsProcessing() {
        return mDraftsProcessing;
    }

    LiveData<Map<String, String>> getStreamKeyChanges() {
        return mStreamKeyChanges;
    }

    /**
     * A null key counts as not processing and never reaches the ProcessingInfo lookup.
     */
    boolean isMessageProcessing(String streamKey) {
        return streamKey != null && mMessagesProcessing.getValue().hasEvents(streamKey);
    }

    boolean isDraftsProcessing(String streamKey) {
        return streamKey != null && mDraftsProcessing.getValue().hasEvents(streamKey);
    }

    private void setMessageProcessing(MessageEvent event) {
        mMessagesProcessing.updateValue(info -> info.addEvent(event));
    }

    private void removeMessageProcessing(String streamKey, MessageEvent event) {
        if (mMessagesProcessing.getValue().hasEvents(streamKey)) {
            mMessagesProcessing.updateValue(info -> info.removeEvent(streamKey, event));
        }
    }

    /**
     * Synchronized together with removeDraftProcessing, so adding and removing draft entries do
     * not interleave.
     */
    private synchronized void setDraftProcessing(MessageEvent event) {
        mDraftsProcessing.updateValue(info -> info.addEvent(event));
    }

    /**
     * Drops every draft entry of the stream at once, whereas message removal drops a single event.
     */
    private synchronized void removeDraftProcessing(String streamKey) {
        mDraftsProcessing.updateValue(info -> info.removeEvents(streamKey));
    }

    /**
     * Runs on history changes. The notification fires once per changed stream that has pending
     * sends, so one change can wake each PostObserver several times. Each observer then reads its
     * own event's result.
     */
    void onEventsChanged(ChangedEvents changedEvents, ChangedStreams changedStreams) {
        if (changedStreams.streamKeys == null) {
            return;
        }

        for (String streamKey : changedStreams.streamKeys) {
            if (mMessagesProcessing.getValue().hasEvents(streamKey)) {
                mMessagesProcessing.notifyObservers();
            }
        }

        // Renames are forwarded only when present, so observers of getStreamKeyChanges never
        // receive an empty map from here.
        if (changedStreams.streamKeyChanges != null && !changedStreams.streamKeyChanges.isEmpty()) {
            mStreamKeyChanges.setValue(changedStreams.streamKeyChanges);
        }
    }

    /**
     * Returns a new event that is not yet posted, bound to the stream, with its remote parties
     * copied in. With a null stream, no remote users are added.
     */
    private MessageEvent initMessageEvent(EventStream stream) {
        MessageEvent event = new MessageEvent();
        event.setStream(stream);

        addRemoteUsers(event, stream);
        // 2 = outgoing
        event.setDirection(2);
        return event;
    }

    private void addRemoteUsers(MessageEvent event, EventStream stream) {
        if (stream == null) {
            return;
        }

        // Clearing first means a repeated call on the same event does not add users twice.
        event.clearRemoteUsers();
        for (int i = 0; i < stream.getStreamPartyCount(); i++) {
            StreamParty streamParty = stream.getStreamParty(i);
            // A party with any non-empty isMe attribute is skipped as the local user; every other
            // party becomes a recipient.
            if (TextUtils.isEmpty(streamParty.getAttribute("isMe"))) {
                event.addRemoteUser(streamParty.toRemoteUser());
            }
        }
    }

    /**
     * Replaces the stream's draft with this body and these attachments, and returns at once if a
     * save for the stream is already running. With attachments, the save, callback and toast
     * happen later, once every job finishes, on the main thread where LiveData delivers. Otherwise
     * they happen before this method returns.
     */
    void saveDraft(
            String streamKey,
            String body,
            List<GalleryItem> attachments,
            MessageHandler.OnDraftSavedCallback draftSavedCallback
    ) {
        if (isDraftsProcessing(streamKey)) {
            return;
        }

        EventStream stream = EventStream.load(streamKey);
        MessageEvent messageEvent = initMessageEvent(stream);
        // The stream is marked before any job starts, so a repeat save during the jobs is rejected
        // by the check above.
        setDraftProcessing(messageEvent);
        // body must be non-null; surrounding whitespace is not stored.
        messageEvent.setBody(body.trim());

        // Null means there were no attachments or none could be prepared. In that case the draft
        // is saved synchronously in the else branch.
        LiveData<List<WorkInfo>> attachmentsResults = addAttachments(messageEvent, attachments);
        if (attachmentsResults != null) {
            attachmentsResults.observeForever(new AttachmentsObserver() {

                @Override
                public void onAttached(int attachmentIndex, boolean isError) {

                }

                @Override
                public void onComplete() {
                    attachmentsResults.removeObserver(this);
                    if (!mErrors.isEmpty()) {
                        // Remove all failed attachments from event
                        mErrors.sort(Collections.reverseOrder());
                        for (int index : mErrors) {
                            EventAttachment failedAttachment =
                                    messageEvent.getAttachmentAt(index);
                            if (failedAttachment.getContent() != null) {
                                FileStorageManager.getInstance()
                                        .delete(failedAttachment.getContent());
                            }

                            messageEvent.removeAttachment(failedAttachment.getId());
                        }
                    }

                    // The processing mark is cleared only after the old draft is removed and the
                    // new one saved, so another save for this stream stays blocked until both are
                    // done.
                    Instance.Events.removeDraft(streamKey);
                    Instance.Events.saveDraft(messageEvent);
                    removeDraftProcessing(streamKey);
                    if (draftSavedCallback != null) {
                        draftSavedCallback.onDraftSaved();
                    }
                    ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.message_saved_in_draft));
                }
            });
        } else {
            Instance.Events.removeDraft(streamKey);
            Instance.Events.saveDraft(messageEvent);
            removeDraftProcessing(streamKey);
            if (draftSavedCallback != null) {
                draftSavedCallback.onDraftSaved();
            }
            ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.message_saved_in_draft));
        }
    }

    /**
     * Rebuilds gallery items from the stored draft and returns null when the stream has none. An
     * attachment whose content has no URI in file storage is left out without notice.
     */
    DraftData loadDraftData(String streamKey) {
        MessageEvent draft = (MessageEvent)Instance.Events.fetchDraft(streamKey);
        if (draft == null) {
            return null;
        }

        ArrayList<GalleryItem> attachments = new ArrayList<>();
        for (int i = 0; i < draft.getAttachmentCount(); i++) {
            EventAttachment attachment = draft.getAttachmentAt(i);
            Uri uri = FileStorageManager.getInstance().getUri(attachment.getContent());
            if (uri != null) {
                // The attachment id is kept, so saving the draft again names the copied file
                // through generateAttachmentFileName.
                attachments.add(new GalleryItem(attachment.getId(), uri, attachment.getContentType()));
            }
        }
        return new DraftData(draft.getBody(), attachments);
    }

    /**
     * Ignored while a draft save for the stream is still in progress.
     */
    void clearDraft(String streamKey) {
        if (isDraftsProcessing(streamKey)) {
            return;
        }

        removeDraftProcessing(streamKey);
        Instance.Events.removeDraft(streamKey);
    }

    /**
     * Creates an EventAttachment for each usable gallery item and appends it to the event. For
     * each one it queues an AttachmentWorker job carrying the source URI, the MIME type and the
     * target storage URIs. Returns LiveData of all the jobs' states, or null when no job was
     * queued.
     */
    private LiveData<List<WorkInfo>> addAttachments(MessageEvent event, List<GalleryItem> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }

        FileStorage storage = FileStorageManager.getInstance();
        ArrayList<OneTimeWorkRequest> works = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i++) {
            EventAttachment attachment = initAttachment(attachments.get(i));
            if (attachment == null) {
                // An item that initAttachment cannot prepare is skipped with no error. It is left
                // out of the event and gets no job.
                continue;
            }

            Uri attachmentUri = storage.createUri(attachment.getContent());
            if (attachmentUri == null) {
                continue;
            }

            Uri attachmentNetworkThumbUri = storage.createUri(attachment.getNetworkThumbnail());
            Uri attachmentLocalThumbUri = storage.createUri(attachment.getLocalThumbnail());
            // item_index is the position the attachment will take in the event, read before
            // addAttachment below. For example, if the first item is skipped, the second item gets
            // index 0. AttachmentsObserver reads the same key from each job's output to map
            // results back to attachments.
            Data inputData = new Data.Builder()
                    .putString("file_uri", attachments.get(i).getUri().toString())
                    .putString("mimeType", attachment.getContentType())
                    .putInt("item_index", event.getAttachmentCount())
                    .putString("attachment_uri", attachmentUri.toString())
                    .putString("attachment_network_thumb_uri", attachmentNetworkThumbUri != null
                            ? attachmentNetworkThumbUri.toString() : null)
                    .putString("attachment_local_thumb_uri", attachmentLocalThumbUri != null
                            ? attachmentLocalThumbUri.toString() : null)
                    .build();

            works.add(new OneTimeWorkRequest.Builder(AttachmentWorker.class)
                    .setInputData(inputData)
                    .build()
            );
            // The attachment is added only after its index was taken, so indices and event
            // positions stay in step.
            event.addAttachment(attachment);
        }

        if (!works.isEmpty()) {
            // beginWith with a list starts the jobs in parallel, with no ordering between them.
            WorkContinuation continuation = WorkManager.getInstance(AndroidUtil.getContext()).beginWith(works);
            // This LiveData reports every job of the continuation. AttachmentsObserver relies on
            // that when it compares its completed count with the list size.
            LiveData<List<WorkInfo>> liveData = continuation.getWorkInfosLiveData();
            continuation.enqueue();
            return liveData;
        }
        return null;
    }

    /**
     * Works out the MIME type, extension, media type and file name, then creates the attachment
     * and prepares its storage path. Any existing file there is deleted and the parent directories
     * are created. Returns null when the attachment has no content file. Throws
     * NullPointerException if the MIME type or file name cannot be determined.
     */
    private EventAttachment initAttachment(GalleryItem item) {
        Uri uri = item.getUri();
        String mimeType;
        String fileNameWithoutExtension;
        MediaType mediaType;
        String attachFileName;

        // Virtual documents exist only from API 24, so the virtual-file helpers are used only at
        // that level.
        if (Build.VERSION.SDK_INT >= 24 && FileUtil.isVirtualFile(uri)) {
            mimeType = FileUtil.getVirtualFileMimeType(uri);
            fileNameWithoutExtension = FileUtil.getVirtualFileExtension(uri);
            mediaType = MediaType.fromMimeType(mimeType);
            // Items with an attachment id, such as those rebuilt by loadDraftData, get a generated
            // name carrying the id. Other items keep the name found through the URI.
            if (item.getAttachmentId() != null) {
                attachFileName = generateAttachmentFileName(item.getAttachmentId(), mediaType, fileNameWithoutExtension);
            } else {
                attachFileName = FileUtil.getVirtualFileNameFromUri(
                        AndroidUtil.getContext(),
                        uri
                );
            }
        } else {
            // The item's own MIME type is used unless it is null or empty; only then is the URI
            // queried.
            if (TextUtils.isEmpty(item.getMimeType())) {
                mimeType = FileUtil.getMimeType(uri);
            } else {
                mimeType = item.getMimeType();
            }
            fileNameWithoutExtension = FileUtil.getFileExtension(uri);
            // An UNKNOWN media type on the item falls back to the one derived from the MIME type.
            mediaType = item.getMediaType() == MediaType.UNKNOWN ? MediaType.fromMimeType(mimeType) : item.getMediaType();
            if (item.getAttachmentId() != null) {
                attachFileName = generateAttachmentFileName(item.getAttachmentId(), mediaType, fileNameWithoutExtension);
            } else {
                attachFileName = FileUtil.getFileNameFromUri(
                        AndroidUtil.getContext(),
                        uri
                );
            }
        }

        EventAttachment attachment = new EventAttachment(Objects.requireNonNull(mimeType), Objects.requireNonNull(attachFileName));
        File content = attachment.getContent();
        if (content == null) {
            return null;
        }
        // A leftover file at the target path is deleted, so the job does not start from old
        // content.
        if (content.exists()) {
            FileStorageManager.getInstance().delete(content);
        }
        FileUtil.makeParentDirs(content);
        attachment.setOriginalFilename(attachFileName);

        // Thumbnail files are created only for images and videos.
        if (mediaType == MediaType.VIDEO || mediaType == MediaType.IMAGE) {
            File localThumbnail = attachment.createLocalThumbnail(MediaUtils.generateRandomFileName(Objects.requireNonNull(fileNameWithoutExtension)));
            File networkThumbnail = attachment.createNetworkThumbnail(MediaUtils.generateRandomFileName(Objects.requireNonNull(fileNameWithoutExtension)));
            if (localThumbnail != null) {
                FileUtil.makeParentDirs(localThumbnail);
            }
            if (networkThumbnail != null) {
                FileUtil.makeParentDirs(networkThumbnail);
            }
        }

        return attachment;
    }

    /**
     * Inserts an underscore and the id before the last dot of the generated name. For example, if
     * the generated name is photo.jpg and the id is 42, the result is photo_42.jpg. The generated
     * name must contain a dot: otherwise lastIndexOf gives -1 and insert throws.
     */
    private String generateAttachmentFileName(long attachmentId, MediaType mediaType, String fileNameWithoutExtension) {
        String fileName = MediaUtils.generateFileName(mediaType, fileNameWithoutExtension);
        StringBuilder builder = new StringBuilder(fileName);
        builder.insert(fileName.lastIndexOf("."), "_" + attachmentId);
        return builder.toString();
    }

    /**
     * Does nothing when both the body and the attachments are empty. If the stream cannot be
     * loaded, it reports failure with event id 0. With attachments, posting waits until every job
     * finishes and failed attachments are removed.
     */
    void sendMessage(
            String body,
            String streamKey,
            String accountKey,
            DialActionSet dialActionSet,
            List<GalleryItem> attachments,
            MessageHandler.OnMessageSendingListener listener
    ) {
        if (TextUtils.isEmpty(body) && (attachments == null || attachments.isEmpty())) {
            return;
        }

        // The caller's list is copied, so later changes to it do not affect the jobs prepared
        // here.
        ArrayList<GalleryItem> safeAttachments = null;
        if (attachments != null && !attachments.isEmpty()) {
            safeAttachments = new ArrayList<>(attachments);
        }

        EventStream stream = EventStream.load(streamKey);
        if (stream == null) {
            if (listener != null) {
                listener.onMessageSendFailed(streamKey, 0L);
            }
            return;
        }

        final MessageEvent messageEvent = initMessageEvent(stream);
        messageEvent.setBody(body.trim());

        if (accountKey != null) {
            messageEvent.setAccount(accountKey);
        }
        if (dialActionSet != null) {
            messageEvent.transients.put("dialAction", dialActionSet.asJson());
        }

        // The event is registered before the observer is added, so the observer's hasEvents check
        // passes from its first callback.
        setMessageProcessing(messageEvent);

        // Stays registered until its event reaches SENT or FAILED.
        mMessagesProcessing.observeForever(new PostObserver(messageEvent) {

            @Override
            public void onEnqueued() {
                if (listener != null) {
                    listener.onMessageEnqueued(mEvent.getStreamKey(), mEvent.getEventId());
                }
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onMessageSent(mEvent);
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onMessageSendFailed(mEvent.getStreamKey(), mEvent.getEventId());
                }
            }
        });

        if (safeAttachments == null) {
            post(messageEvent);
            return;
        }

        LiveData<List<WorkInfo>> attachmentResults = addAttachments(messageEvent, safeAttachments);
        // Null here means no attachment could be prepared, so the message is posted with its text
        // only.
        if (attachmentResults == null) {
            post(messageEvent);
            return;
        }

        attachmentResults.observeForever(new AttachmentsObserver() {

            @Override
            public void onAttached(int attachmentIndex, boolean isError) {
                // Each finished job also wakes this send's PostObserver through the messages info.
                mMessagesProcessing.notifyObservers();
                if (isError) {
                    ToastUtil.longToast(AndroidUtil.getResources().getString(
                            R.string.lbl_not_valid_file_with_filename,
                            messageEvent.getAttachmentAt(attachmentIndex).getContent().getName()
                    ));
                }
            }

            @Override
            public void onComplete() {
                attachmentResults.removeObserver(this);
                if (!mErrors.isEmpty()) {
                    // Remove all failed attachments from event
                    mErrors.sort(Collections.reverseOrder());
                    for (int index : mErrors) {
                        EventAttachment failedAttachment =
                                messageEvent.getAttachmentAt(index);
                        if (failedAttachment.getContent() != null) {
                            FileStorageManager.getInstance().delete(failedAttachment.getContent());
                        }

                        messageEvent.removeAttachment(failedAttachment.getId());
                    }
                }

                // The event is posted even when every attachment failed.
                post(messageEvent);
            }
        });
    }

    /**
     * Each id that passes isForwardAvailable is reloaded, then posted once per target stream as a
     * new outgoing event. That event has the same body and new copies of the attachments. Ids that
     * fail the check are skipped without notice.
     */
    void forwardMessages(Set<Long> originalEventIds, List<EventStream> targetStreams) {
        originalEventIds
                .stream()
                .filter(eventId -> isForwardAvailable(Collections.singleton(eventId)))
                .map(MessageUtil::getMessageEventById)
                .forEach(originalEvent -> {
                    for (EventStream targetStream : targetStreams) {
                        MessageEvent event = initMessageEvent(targetStream);
                        event.setBody(originalEvent.getBody());

                        for (int i = 0; i < originalEvent.getAttachmentCount(); i++) {
                            EventAttachment copy = originalEvent.getAttachmentAt(i).copyAsNew();
                            // Copies get status 2, the value isForwardAvailable requires of
                            // outgoing attachments, so the forwarded message can itself be
                            // forwarded.
                            copy.setStatus(2);
                            event.addAttachment(copy);
                        }

                        // The level is one more than the source's. A source with forwardLevel 2
                        // gives 3; a source with no value or an unparsable one gives 1.
                        int forwardLevel = 1;
                        try {
                            String level = originalEvent.getAttribute("forwardLevel");
                            if (!TextUtils.isEmpty(level)) {
                                forwardLevel = Integer.parseInt(level) + 1;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        event.setAttribute("forwardLevel", String.valueOf(forwardLevel));
                        post(event);
                    }
                });
    }

    /**
     * True only if every id is non-negative and resolves to a message. That message must have no
     * attachments, or every attachment must have the status its direction requires. An empty set
     * gives true, as allMatch does.
     */
    boolean isForwardAvailable(Set<Long> eventIds) {
        return eventIds
                .stream()
                .allMatch(eventId -> {
                    if (eventId < 0) {
                        return false;
                    }

                    MessageEvent event = MessageUtil.getMessageEventById(eventId);
                    if (event == null) {
                        return false;
                    }

                    if (event.getAttachmentCount() <= 0) {
                        return true;
                    }

                    // Incoming messages (direction 1) need status 4, outgoing ones status 2
                    int requiredAttachmentStatus = event.getDirection() == 1
                            ? 4
                            : 2;

                    for (int i = 0; i < event.getAttachmentCount(); i++) {
                        if (event.getAttachmentAt(i).getStatus() != requiredAttachmentStatus) {
                            return false;
                        }
                    }
                    return true;
                });
    }

    /**
     * Any non-zero result is shown as a toast. The result is returned, but no caller here reads
     * it.
     */
    private int post(MessageEvent event) {
        int result = Instance.Events.post(event);
        if (result != 0) {
            ToastUtil.longToast(MessageUtil.getMessageForPostResult(result));
        }
        return result;
    }

    /**
     * Follows one sent event through message processing notifications. The stream key is captured
     * at construction, so the checks and the removal use the key the event was registered under.
     */
    private abstract class PostObserver implements Observer<ProcessingInfo> {
        String mInitialStreamKey;
        MessageEvent mEvent;

        boolean mEnqueueNotified = false;

        public PostObserver(MessageEvent event) {
            mEvent = event;
            mInitialStreamKey = event.getStreamKey();
        }

        @Override
        public void onChanged(ProcessingInfo currentProcessingInfo) {
            LOG.debug("Got onChanged!");
            // Notifications are ignored while the captured stream has no registered events.
            if (!mMessagesProcessing.getValue().hasEvents(mInitialStreamKey)) {
                return;
            }

            // Any other result leaves the observer registered.
            switch (mEvent.getResult()) {
                case MessageEvent.Result.SENT:
                    LOG.debug("Message sending success!");
                    unregister();
                    onSuccess();
                    break;
                case MessageEvent.Result.SENDING:
                    LOG.debug("Message sending!");
                    // onEnqueued fires at most once, on the first SENDING seen.
                    if (!mEnqueueNotified) {
                        notifyEnqueued();
                    }
                    break;
                case MessageEvent.Result.FAILED:
                    LOG.debug("Message sending failed!");
                    unregister();
                    onFailed();
                    break;
            }
        }

        /**
         * The observer is removed before the event is dropped, so the update from
         * removeMessageProcessing does not call back into it.
         */
        private void unregister() {
            mMessagesProcessing.removeObserver(this);
            removeMessageProcessing(mInitialStreamKey, mEvent);
        }

        private void notifyEnqueued() {
            onEnqueued();
            mEnqueueNotified = true;
        }

        public abstract void onEnqueued();

        public abstract void onSuccess();

        public abstract void onFailed();
    }

    /**
     * Records each finished job by the item_index in its output and calls onAttached once per
     * index. Calls onComplete once, when the number of distinct finished indices equals the number
     * of jobs. Subclasses remove themselves in onComplete, and mIsComplete stops work on any later
     * update.
     */
    private abstract static class AttachmentsObserver implements Observer<List<WorkInfo>> {
        ArrayList<Integer> mCompleted = new ArrayList<>();
        ArrayList<Integer> mErrors = new ArrayList<>();

        boolean mIsComplete;

        @Override
        public synchronized void onChanged(List<WorkInfo> workInfos) {
            for (WorkInfo info : workInfos) {
                if (mIsComplete) {
                    return;
                }

                if (!info.getState().isFinished()) {
                    continue;
                }

                // A job whose output has no item_index is recorded under -1.
                int attachmentIndex = info.getOutputData().getInt("item_index", -1);
                if (!mCompleted.contains(attachmentIndex)) {
                    // Any finished state other than SUCCEEDED, that is FAILED or CANCELLED, counts
                    // as an error.
                    boolean isError = info.getState() != WorkInfo.State.SUCCEEDED;
                    mCompleted.add(attachmentIndex);
                    if (isError) {
                        mErrors.add(attachmentIndex);
                    }

                    onAttached(attachmentIndex, isError);
                }

                // The count is compared with the full list, unfinished jobs included. With three
                // jobs, onComplete fires on the update in which the third distinct index is
                // recorded.
                if (mCompleted.size() == workInfos.size()) {
                    mIsComplete = true;
                    onComplete();
                }
            }
        }

        public abstract void onAttached(int attachmentIndex, boolean isError);
        public abstract void onComplete();
    }
}
