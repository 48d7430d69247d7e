package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.message.data.MsgDeleteData;
import cz.dorvezo.softphone.message.data.StreamDeleteData;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Helpers of the messaging: texts and names of messages and conversations, unread state, the messaging accounts
 * and the requests to the messaging server. What an account supports on the server is read from its XML:
 * "remoteMessageDelete" (delete for all), "localMessageDelete" (delete for me on the server), "messageFetch"
 * (fetch the history from the server), "messaging" ("0" turns messaging off), "mediaMessaging" ("0" turns
 * attachments off) and "messagingActivationUrl" (the page activating messaging).
 */
public final class MessageUtil {
    /** Longest text of a message shown in a notification or a list. */
    private static final int ABBREVIATION_LENGTH = 100;
    /** How long a request to the server may take before it is done with here. */
    private static final long REQUEST_COMPLETION_DELAY = 500;
    private static final String ACTIVATION_HIVE = "messaging";

    private static final Set<String> sFetchesInProgress = new HashSet<>();

    private MessageUtil() {
    }

    /** Outcome of fetching the messages from the server. */
    public static final class FetchInfo {
        private final boolean mSuccess;

        FetchInfo(boolean success) {
            mSuccess = success;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }

    // ----- texts and names -----

    @NonNull
    public static String getEventAddress(@NonNull Event event) {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < event.getRemoteUserCount(); i++) {
            final RemoteUser user = event.getRemoteUser(i);
            final String name = user.getDisplayName();
            names.add(TextUtils.isEmpty(name) ? user.getGenericUri() : name);
        }
        return TextUtils.join(", ", names);
    }

    @NonNull
    public static String getChatName(@Nullable EventStream stream) {
        if (stream == null) return "";
        final String title = stream.getAttribute("title");
        if (!TextUtils.isEmpty(title)) return title;
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < stream.getStreamPartyCount(); i++) {
            final StreamParty party = stream.getStreamParty(i);
            if (party.hasAttribute("isMe")) continue;
            if (!TextUtils.isEmpty(party.displayName)) {
                names.add(party.displayName);
            } else {
                final RemoteUser user = party.toRemoteUser();
                names.add(TextUtils.isEmpty(user.getDisplayName()) ? user.getGenericUri() : user.getDisplayName());
            }
        }
        return names.isEmpty() ? stream.key : TextUtils.join(", ", names);
    }

    public static boolean isGroup(@Nullable EventStream stream) {
        return stream != null && stream.isGroupStream();
    }

    public static boolean isMeAdmin(@Nullable EventStream stream) {
        if (stream == null) return false;
        if (!stream.isGroupStream()) return true;
        final String admin = stream.getAttribute("isMeAdmin");
        return "1".equals(admin) || "true".equals(admin);
    }

    @NonNull
    public static String getMessageText(@NonNull MessageEvent event) {
        if (!TextUtils.isEmpty(event.getBody())) return event.getBody();
        if (event.getAttachmentCount() == 0) return "";
        int images = 0, videos = 0, audios = 0;
        for (int i = 0; i < event.getAttachmentCount(); i++) {
            final String type = event.getAttachmentAt(i).getContentType();
            if (event.getAttachmentAt(i).isImage()) images++;
            else if (event.getAttachmentAt(i).isVideo()) videos++;
            else if (type.startsWith("audio/")) audios++;
        }
        final boolean single = event.getAttachmentCount() == 1;
        final int resId;
        if (images == event.getAttachmentCount()) {
            resId = R.string.multiple_attachment_name_placeholder_photo;
        } else if (videos == event.getAttachmentCount()) {
            resId = single ? R.string.single_attachment_name_placeholder_video : R.string.multiple_attachment_name_placeholder_video;
        } else if (audios == event.getAttachmentCount()) {
            resId = single ? R.string.single_attachment_name_placeholder_audio : R.string.multiple_attachment_name_placeholder_audio;
        } else {
            resId = R.string.multiple_attachment_name_placeholder_file;
        }
        return AndroidUtil.getResources().getString(resId);
    }

    @NonNull
    public static String getAbbreviatedMessage(@NonNull MessageEvent event, boolean withSender) {
        final String text = event.getBody() == null ? "" : event.getBody();
        if (!withSender) return abbreviate(text);
        final String sender = event.getDirection() == 2
                ? AndroidUtil.getResources().getString(R.string.you) : getEventAddress(event);
        return getAbbreviatedMessage(sender, text);
    }

    @NonNull
    public static String getAbbreviatedMessage(@Nullable String sender, @Nullable String content) {
        final String text = abbreviate(content == null ? "" : content);
        return TextUtils.isEmpty(sender) ? text : sender + ": " + text;
    }

    private static String abbreviate(String text) {
        final String line = text.replace('\n', ' ').trim();
        return line.length() <= ABBREVIATION_LENGTH ? line : line.substring(0, ABBREVIATION_LENGTH - 1) + "\u2026";
    }

    @NonNull
    public static String getMessageForPostResult(int result) {
        if (Instance.Registration.getAccountCount() == 0) {
            return AndroidUtil.getResources().getString(R.string.registration_state_no_account);
        }
        return AndroidUtil.getResources().getString(R.string.no_connectivity_message);
    }

    // ----- state of messages -----

    @Nullable
    public static MessageEvent getMessageEventById(long eventId) {
        final Event event = Instance.Events.load(eventId);
        return event instanceof MessageEvent ? (MessageEvent) event : null;
    }

    public static boolean isMessageUnread(@NonNull MessageEvent event) {
        if (event.getDirection() != 1) return false;
        final EventStream stream = event.getStream();
        if (stream == null) return false;
        for (MessageEvent unread : unreadMessages(stream)) {
            if (unread.getEventId() == event.getEventId()) return true;
        }
        return false;
    }

    private static List<MessageEvent> unreadMessages(EventStream stream) {
        final List<MessageEvent> result = new ArrayList<>();
        final int count = stream.getUnreadCount();
        if (count == 0) return result;
        final EventQuery query = new EventQuery();
        query.streamKey = stream.key;
        query.directionMask = 1;
        final EventPaging paging = new EventPaging();
        paging.limit = count;
        for (Event event : Instance.Events.fetch(query, paging).events) {
            if (event instanceof MessageEvent) result.add((MessageEvent) event);
        }
        return result;
    }

    @NonNull
    public static UnreadMessagesInfo getUnreadMessagesCount(@Nullable String streamKey) {
        final List<MessageEvent> messages = new ArrayList<>();
        final EventStream current = EventStream.load(streamKey);
        if (current != null) messages.addAll(unreadMessages(current));
        final StreamQuery query = new StreamQuery();
        if (streamKey != null) query.withoutStreamKeys = new String[]{streamKey};
        for (EventStream stream : Instance.Events.fetch(query).streams) {
            if (stream != null) messages.addAll(unreadMessages(stream));
        }
        return new UnreadMessagesInfo(messages);
    }

    public static int getMessageStatus(@NonNull MessageEvent event) {
        if (event.getRemoteUserCount() == 0) return 0;
        int status = Integer.MAX_VALUE;
        for (int i = 0; i < event.getRemoteUserCount(); i++) {
            status = Math.min(status, event.getRemoteUser(i).getDeliveryStatus());
        }
        if (status < 2 && event.getResult() == MessageEvent.Result.SENT) return 2;
        if (status == 0 && event.getResult() == MessageEvent.Result.SENDING) return 1;
        return status;
    }

    public static void setMessageStatusIcon(@NonNull ImageView icon, int status, int unreadColor, int readColor) {
        if (status < 3) {
            icon.setVisibility(View.GONE);
            return;
        }
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.ic_done_all_black_18px);
        icon.setImageTintList(ColorStateList.valueOf(status == 4 ? readColor : unreadColor));
    }

    // ----- conversations -----

    public static boolean isStreamChanged(@NonNull ChangedStreams changedStreams, @Nullable EventStream stream) {
        if (stream == null || changedStreams.many) return true;
        if (changedStreams.streamKeys != null && Arrays.asList(changedStreams.streamKeys).contains(stream.key)) return true;
        return changedStreams.streamKeyChanges != null && changedStreams.streamKeyChanges.containsKey(stream.key);
    }

    @NonNull
    public static EventStream matchStream(@NonNull EventStream stream) {
        final StreamParty[] parties = new StreamParty[stream.getStreamPartyCount()];
        for (int i = 0; i < parties.length; i++) {
            parties[i] = stream.getStreamParty(i);
            parties[i].match(null);
        }
        return EventStream.forParties(parties);
    }

    // ----- messaging accounts -----

    private static boolean flag(@Nullable String accountId, String key, boolean defaultValue) {
        final AccountXml account = accountId == null ? null : Instance.Registration.getAccount(accountId);
        if (account == null) return false;
        final String value = account.getString(key);
        if (TextUtils.isEmpty(value)) return defaultValue;
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    @NonNull
    public static String[] getAccountIdsReadyForMessaging() {
        final List<String> ids = new ArrayList<>();
        for (String accountId : Instance.Registration.getEnabledAccounts()) {
            if (flag(accountId, "messaging", true)
                    && Instance.Registration.getRegistrationState(accountId) == RegistrationState.Registered) {
                ids.add(accountId);
            }
        }
        return ids.toArray(new String[0]);
    }

    @Nullable
    public static String getDefaultMessagingAccountId() {
        final String defaultId = Instance.Registration.getDefaultAccountId();
        if (flag(defaultId, "messaging", true)) return defaultId;
        final String[] ready = getAccountIdsReadyForMessaging();
        return ready.length > 0 ? ready[0] : defaultId;
    }

    @NonNull
    public static AlertDialog getMessagingAccountSelectionDialog(@NonNull Consumer<String> listener, @NonNull Activity activity,
                                                                 @NonNull LayoutInflater inflater, @Nullable String selectedAccountId) {
        final String[] ids = getAccountIdsReadyForMessaging();
        final String[] titles = new String[ids.length];
        int checked = -1;
        for (int i = 0; i < ids.length; i++) {
            final AccountXml account = Instance.Registration.getAccount(ids[i]);
            final String title = account == null ? null : account.getString("title");
            titles[i] = TextUtils.isEmpty(title) ? (account == null ? ids[i] : account.getString("username")) : title;
            if (ids[i].equals(selectedAccountId)) checked = i;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.account)
                .setSingleChoiceItems(titles, checked, (dialog, which) -> {
                    dialog.dismiss();
                    listener.accept(ids[which]);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static boolean shouldShowSmsTab() {
        for (String accountId : Instance.Registration.getEnabledAccounts()) {
            if (flag(accountId, "messaging", true)) return true;
        }
        return false;
    }

    public static boolean isMediaMessagingSupported() {
        final String accountId = getDefaultMessagingAccountId();
        return flag(accountId, "messaging", true) && flag(accountId, "mediaMessaging", true);
    }

    // ----- activation -----

    @NonNull
    public static String getActivationPageUrl() {
        final AccountXml account = Instance.Registration.getDefaultAccount();
        if (account == null) return "";
        final String url = account.getString("messagingActivationUrl");
        if (TextUtils.isEmpty(url) || "1".equals(Instance.Settings.getPrivateValue(ACTIVATION_HIVE, account.getId()))) return "";
        return url;
    }

    public static void startActivationAgent() {
        final String accountId = Instance.Registration.getDefaultAccountId();
        if (accountId == null) return;
        Instance.Settings.setPrivateValue(ACTIVATION_HIVE, accountId, "1");
        Instance.Registration.updateAll();
    }

    // ----- requests to the server -----

    public static boolean isRemoteMsgDeleteSupported(@Nullable String accountId) {
        return flag(accountId, "remoteMessageDelete", false);
    }

    public static boolean isLocalMsgDeleteSupported(@Nullable String accountId) {
        return flag(accountId, "localMessageDelete", false);
    }

    public static boolean isFetchMsgOnServerEnabled(@Nullable String accountId) {
        return flag(accountId, "messageFetch", false);
    }

    public static boolean isFetchMsgOnServerInProgress(@Nullable String accountId) {
        return sFetchesInProgress.contains(accountId);
    }

    @NonNull
    public static Handle fetchMsgOnServer(@NonNull Consumer<FetchInfo> callback) {
        final String accountId = Instance.Registration.getDefaultAccountId();
        final boolean[] closed = {false};
        sFetchesInProgress.add(accountId);
        final Handle handle = new Handle(Math.max(1, System.nanoTime()), () -> {
            closed[0] = true;
            sFetchesInProgress.remove(accountId);
        });
        AndroidUtil.handler.postDelayed(() -> {
            sFetchesInProgress.remove(accountId);
            if (closed[0]) return;
            callback.accept(new FetchInfo(accountId != null
                    && Instance.Registration.getRegistrationState(accountId) == RegistrationState.Registered));
        }, REQUEST_COMPLETION_DELAY);
        return handle;
    }

    @Nullable
    public static MessageEvent deleteStreamOnServer(@Nullable String accountId, @NonNull StreamDeleteData data) {
        final String streamKey = data.getStream().key;
        return postRequest(accountId, streamKey, "deleteStream", data.isForMeOnly(), () -> Instance.Events.remove(streamKey));
    }

    @Nullable
    public static MessageEvent deleteMsgsOnServer(@Nullable String accountId, @NonNull MsgDeleteData[] datas) {
        if (datas.length == 0) return null;
        final long[] ids = new long[datas.length];
        for (int i = 0; i < datas.length; i++) ids[i] = datas[i].getEvent().getEventId();
        return postRequest(accountId, datas[0].getEvent().getStreamKey(), "deleteMessages", datas[0].isForMeOnly(),
                () -> Instance.Events.remove(ids));
    }

    @Nullable
    public static MessageEvent deleteMsgOnServer(@NonNull MsgDeleteData data) {
        final MessageEvent event = data.getEvent();
        return postRequest(event.getAccountId(), event.getStreamKey(), "deleteMessages", data.isForMeOnly(), () -> {
            if (data.getAttachmentId() < 0) {
                Instance.Events.remove(new long[]{event.getEventId()});
                return;
            }
            Instance.Events.remove(event, data.getAttachmentId());
            if (event.getAttachmentCount() == 0 && TextUtils.isEmpty(event.getBody())) {
                Instance.Events.remove(new long[]{event.getEventId()});
            }
        });
    }

    private static MessageEvent postRequest(@Nullable String accountId, String streamKey, String action, boolean forMeOnly,
                                            Runnable onAccepted) {
        final MessageEvent request = new MessageEvent();
        request.setAccount(accountId);
        request.setStreamKey(streamKey);
        request.setAttribute("hidden", "1");
        request.setAttribute("x-request", action);
        request.setAttribute("x-scope", forMeOnly ? "me" : "all");
        if (Instance.Events.post(request) != 0) return null;
        AndroidUtil.handler.postDelayed(() -> {
            if (Instance.Events.load(request.getEventId()) == null) return;
            if (request.getResult() == MessageEvent.Result.SENT) onAccepted.run();
            Instance.Events.remove(new long[]{request.getEventId()});
        }, REQUEST_COMPLETION_DELAY);
        return request;
    }
}
