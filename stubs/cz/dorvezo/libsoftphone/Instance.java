// Stand-in for the libsoftphone engine: its Java face, doing the engine's work in memory.
package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.callback.InviteCallback;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSection;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.ComposingInfo;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;

/**
 * The engine. Static namespaces as the native library has them; all state lives in this process. Callbacks go to
 * the {@link Listeners} given to {@link #setObserver}, always posted to the main thread. The other side of the
 * network (remote parties, the SIP registrar, the messaging server) is played through {@link RemoteParty}.
 */
public final class Instance {
    private static final cz.dorvezo.ali.Log LOG = new cz.dorvezo.ali.Log(Instance.class);

    /** Name of the loaded engine library, null until {@link #loadLibrary}. */
    public static String library;
    /** The engine's preferences, null until the context is created ({@link #init}). */
    public static Preferences preferences;

    private static Context sContext;
    private static Listeners sObserver;
    private static final StringBuilder sLog = new StringBuilder();
    private static long sNextId = 1;
    private static String sEventsDir;

    private Instance() {
    }

    public static void loadLibrary(Context context) {
        sContext = context.getApplicationContext();
        library = "softphone";
        cz.dorvezo.libsoftphone.support.SDKServices.init(sContext);
        log("engine loaded");
    }

    public static void init(Context context, Xml provisioning) {
        if (sContext == null) loadLibrary(context);
        // the events live in the app's data directory: another one (a new installation) starts with none
        final String dataDir = context.getApplicationInfo().dataDir;
        if (!dataDir.equals(sEventsDir)) {
            Events.sEvents.clear();
            Events.sDrafts.clear();
            Events.sUploaded.clear();
            Events.sComposing.clear();
            sEventsDir = dataDir;
        }
        preferences = new Preferences(sContext);
        final Map<String, String> prefs = new HashMap<>();
        Registration.sAccounts.clear();
        Registration.sDefaultAccountId = null;
        if (provisioning != null) {
            for (Xml child : provisioning.getChildren()) {
                if (child.getName().equals("account")) {
                    Registration.sAccounts.add(new AccountXml(child));
                } else if (child.getName().equals("accounts")) {
                    for (Xml account : child.getChildren()) Registration.sAccounts.add(new AccountXml(account));
                } else if (child.getChildren().isEmpty()) {
                    prefs.put(child.getName(), valueOf(child));
                } else if (child.getName().equals("prefs") || child.getName().equals("prefKeys")) {
                    for (Xml pref : child.getChildren()) prefs.put(pref.getName(), valueOf(pref));
                }
            }
        }
        preferences.setProvisioned(prefs);
        for (String deleted : Registration.deletedIds()) Registration.removeAccount(deleted);
        State.sTerminating = false;
        // certificates (presented and trusted) belong to the context
        Network.Certificates.sUntrusted.clear();
        Network.Certificates.sExceptions.clear();
        log("context created with %d accounts", Registration.sAccounts.size());
    }

    private static String valueOf(Xml leaf) {
        // the text of a leaf element: the serialized form is <name>text</name>
        final String xml = leaf.toString();
        final int start = xml.indexOf('>') + 1;
        final int end = xml.lastIndexOf("</");
        if (start <= 0 || end < start) return "";
        return xml.substring(start, end).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    public static void deinit() {
        log("engine deinitialized");
        for (CallData call : new ArrayList<>(Calls.sCalls.values())) Calls.sCalls.remove(call.event.getEventId());
        Calls.Conferences.sConferences.clear();
        Calls.Conferences.sActive = null;
        Registration.sStates.clear();
        Recording.stop();
        sObserver = null;
        preferences = null;
    }

    public static void setObserver(Listeners observer) {
        sObserver = observer;
    }

    static void notifySettingsChanged() {
        fire(Listeners::onSettingsChanged);
    }

    /** Calls the observer on the main thread, as the engine does. */
    static void fire(Consumer<Listeners> callback) {
        AndroidUtil.handler.post(() -> {
            if (sObserver != null) callback.accept(sObserver);
        });
    }

    static synchronized long nextId() {
        return sNextId++;
    }

    static Context context() {
        return sContext != null ? sContext : AndroidUtil.getApplicationContext();
    }

    static void log(String format, Object... args) {
        final String line = String.format(Locale.ROOT, "%tT ", java.lang.System.currentTimeMillis()) + String.format(Locale.ROOT, format, args);
        synchronized (sLog) {
            sLog.append(line).append('\n');
        }
        LOG.debug("%s", line);
    }

    /** Tells the observer which events and streams changed (EventStream.save too). */
    public static void eventsChanged(long[] eventIds, String[] streamKeys) {
        final ChangedEvents events = new ChangedEvents();
        events.many = false;
        events.eventIds = eventIds;
        final ChangedStreams streams = new ChangedStreams();
        streams.streamKeys = streamKeys;
        fire(l -> l.onEventsChanged(events, streams));
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Registration {
        static final List<AccountXml> sAccounts = new ArrayList<>();
        static final Map<String, RegistrationState> sStates = new HashMap<>();
        static final Map<String, Voicemail.Record> sVoicemails = new HashMap<>();
        private static final String DELETED = "deletedAccounts";

        private Registration() {
        }

        public static int getAccountCount() {
            return sAccounts.size();
        }

        public static AccountXml getAccount(int index) {
            return index >= 0 && index < sAccounts.size() ? sAccounts.get(index).clone() : null;
        }

        public static AccountXml getAccount(String accountId) {
            final int index = getAccountIndex(accountId);
            return index < 0 ? null : sAccounts.get(index).clone();
        }

        public static int getAccountIndex(String accountId) {
            for (int i = 0; i < sAccounts.size(); i++) {
                if (sAccounts.get(i).getId().equals(accountId)) return i;
            }
            return -1;
        }

        /** The account picked as the default one; the first enabled account when none is or it is not enabled. */
        static String sDefaultAccountId;

        public static void setDefaultAccount(String accountId) {
            sDefaultAccountId = accountId;
            log("default account %s", accountId);
        }

        public static String getDefaultAccountId() {
            if (sDefaultAccountId != null && isAccountEnabled(sDefaultAccountId)) return sDefaultAccountId;
            for (AccountXml account : sAccounts) {
                if (isEnabled(account)) return account.getId();
            }
            return null;
        }

        public static AccountXml getDefaultAccount() {
            return getAccount(getDefaultAccountId());
        }

        public static int[] getEnabledAccountIndexes() {
            return indexes(true);
        }

        public static int[] getDisabledAccountIndexes() {
            return indexes(false);
        }

        private static int[] indexes(boolean enabled) {
            final List<Integer> result = new ArrayList<>();
            for (int i = 0; i < sAccounts.size(); i++) {
                if (isEnabled(sAccounts.get(i)) == enabled) result.add(i);
            }
            return result.stream().mapToInt(Integer::intValue).toArray();
        }

        public static String[] getEnabledAccounts() {
            return Arrays.stream(getEnabledAccountIndexes()).mapToObj(i -> sAccounts.get(i).getId()).toArray(String[]::new);
        }

        public static boolean isAccountEnabled(String accountId) {
            final int index = getAccountIndex(accountId);
            return index >= 0 && isEnabled(sAccounts.get(index));
        }

        private static boolean isEnabled(AccountXml account) {
            final String disabled = account.getString("disabled");
            return !("1".equals(disabled) || "true".equals(disabled));
        }

        public static void deleteAccount(String accountId) {
            if (!removeAccount(accountId)) return;
            final List<String> deleted = deletedIds();
            deleted.add(accountId);
            storeDeleted(deleted);
            log("account %s deleted", accountId);
        }

        static boolean removeAccount(String accountId) {
            final int index = getAccountIndex(accountId);
            if (index < 0) return false;
            sAccounts.remove(index);
            sStates.remove(accountId);
            fire(l -> l.onRegistrationStateChanged(accountId, RegistrationState.None));
            return true;
        }

        static List<String> deletedIds() {
            final String ids = store().getString(DELETED, "");
            final List<String> list = new ArrayList<>();
            for (String id : ids.split("\n")) if (!id.isEmpty()) list.add(id);
            return list;
        }

        private static void storeDeleted(List<String> ids) {
            store().edit().putString(DELETED, String.join("\n", ids)).apply();
        }

        private static SharedPreferences store() {
            return context().getSharedPreferences("libsoftphone.accounts", Context.MODE_PRIVATE);
        }

        public static RegistrationState getRegistrationState(String accountId) {
            if (getAccountIndex(accountId) < 0) return RegistrationState.None;
            final RegistrationState state = sStates.get(accountId);
            return state == null ? RegistrationState.NotRegistered : state;
        }

        public static RegistrationState getRegistrationState(int accountIndex) {
            return accountIndex < 0 || accountIndex >= sAccounts.size()
                    ? RegistrationState.None : getRegistrationState(sAccounts.get(accountIndex).getId());
        }

        public static void updateAll() {
            final boolean online = Network.get() != cz.dorvezo.libsoftphone.network.Network.None;
            for (AccountXml account : sAccounts) {
                final String id = account.getId();
                final String host = account.getString("host");
                // the registrar's certificate fails verification unless the user trusts it
                final String certificateFailure = Network.Certificates.sExceptions.containsKey(host) ? null : Network.Certificates.sUntrusted.get(host);
                final RegistrationState target = !isEnabled(account) || !online ? RegistrationState.NotRegistered
                        : certificateFailure != null ? RegistrationState.Error : RegistrationState.Registered;
                if (sStates.get(id) == target) continue;
                sStates.put(id, target);
                log("account %s: %s", id, target);
                fire(l -> l.onRegistrationStateChanged(id, target));
                if (target == RegistrationState.Error) fire(l -> l.onCertificateVerificationFailed(host, certificateFailure));
            }
        }

        public static boolean isDndActive(String accountId) {
            final int index = getAccountIndex(accountId);
            if (index < 0) return false;
            final String dnd = sAccounts.get(index).getString("dnd");
            return "1".equals(dnd) || "true".equals(dnd);
        }

        public static Voicemail.Record getVoicemail(String accountId) {
            return sVoicemails.get(accountId);
        }

        public static boolean readyForVideo(String accountId) {
            return getRegistrationState(accountId) == RegistrationState.Registered;
        }

        public static void loadValidatorsForAllAccounts() {
            log("validators loaded for %d accounts", sAccounts.size());
        }

        public static String getAccountIdForSelector(String selector) {
            for (AccountXml account : sAccounts) {
                if (selector.equals(account.getString("selector")) || selector.equals(account.getId())) return account.getId();
            }
            return null;
        }

        public static Handle queryRate(String accountId, String transportUri, RateCallback callback) {
            log("no rate service for %s", transportUri);
            return null;
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    /** What the engine keeps about a live call. */
    static final class CallData {
        final CallEvent event;
        Call.State state;
        boolean localHold;
        boolean remoteHold;
        Call.DesiredMedia desiredMedia = new Call.DesiredMedia(true, false);
        boolean remoteVideo;
        final StringBuilder dtmf = new StringBuilder();
        String dtmfToDial = "";
        boolean recording;
        File recordingFile;
        long recordingStarted;
        boolean zrtp;
        boolean sasDismissed;
        boolean sasVerified;
        boolean enrollmentAccepted;
        String callerId;
        long established;
        ResponseStatusLine statusLine;
        int packetLoss; // of the media received, percent
        long jitter; // microseconds
        int roundTrip; // milliseconds

        CallData(CallEvent event, Call.State state) {
            this.event = event;
            this.state = state;
        }
    }

    public static final class Calls {
        static final Map<Long, CallData> sCalls = new LinkedHashMap<>();

        private Calls() {
        }

        static CallData data(CallEvent call) {
            return call == null ? null : sCalls.get(call.getEventId());
        }

        /** The app's side of dialling (alerts, calls through the cellular network), handed over with the context. */
        static cz.dorvezo.content.CallHandlerAppInterface sAppInterface;

        public static void setAppInterface(cz.dorvezo.content.CallHandlerAppInterface appInterface) {
            sAppInterface = appInterface;
        }

        static int place(CallEvent call) {
            if (call.getAccountId() == null) call.setAccount(Registration.getDefaultAccountId());
            if (call.getAccountId() == null || !Registration.isAccountEnabled(call.getAccountId())) return 1;
            String uri = call.getRemoteUser() != null ? call.getRemoteUser().getTransportUri() : null;
            final cz.dorvezo.content.CallHandlerAppInterface app = sAppInterface;
            if (app != null) {
                final String host = uri == null || !uri.contains("@") ? null : uri.substring(uri.indexOf('@') + 1);
                final boolean mayForce = host != null && call.transients.get("forcedDialing") == null
                        && call.getAccountId().equals(Registration.getDefaultAccountId());
                for (String accountId : mayForce ? Registration.getEnabledAccounts() : new String[0]) {
                    if (!accountId.equals(call.getAccountId())
                            && host.equalsIgnoreCase(Registration.getAccount(accountId).getString("host"))) {
                        call.transients.put("forcedDialing", accountId);
                        app.alertForcedDialing(accountId, call, cz.dorvezo.libsoftphone.data.DialActionSet.dialActionSetForDialAction(
                                cz.dorvezo.libsoftphone.data.DialAction.VOICE_CALL));
                        return 0;
                    }
                }
                if (context().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    app.showPermissionMissingAlert(new String[]{android.Manifest.permission.RECORD_AUDIO}, status -> {
                        if (status == cz.dorvezo.libsoftphone.permission.Permission.Status.Granted) place(call);
                    });
                    return 0;
                }
                final int max = preferences.maxNumberOfConcurrentCalls.get();
                if (max > 0 && getNonTerminalCount() >= max) {
                    app.showMaxCallAlert(max);
                    return 0;
                }
                if (uri != null && Registration.getRegistrationState(call.getAccountId()) != RegistrationState.Registered
                        && app.canPlaceGsmCalls()) {
                    app.dialGsm(uri.replaceFirst("^(sip|sips|tel):", "").replaceFirst("@.*$", ""), call.getAccountId());
                    return 0;
                }
            }
            call.setEventId(nextId());
            call.setDirection(2);
            final CallData data = new CallData(call, Call.State.Trying);
            if (uri != null && uri.contains(",")) {
                // digits after a pause are dialled once the call is established
                data.dtmfToDial = uri.substring(uri.indexOf(',') + 1).replace(",", "");
            }
            add(data);
            log("outgoing call %d to %s", call.getEventId(), uri);
            AndroidUtil.handler.postDelayed(() -> {
                if (data.state == Call.State.Trying) setState(data, Call.State.Ringing);
            }, 500);
            return 0;
        }

        /** A call arrives from a remote party. */
        static CallEvent incoming(CallEvent call) {
            call.setEventId(nextId());
            call.setDirection(1);
            if (call.getAccountId() == null) call.setAccount(Registration.getDefaultAccountId());
            final CallData data = new CallData(call, Call.State.IncomingRinging);
            add(data);
            log("incoming call %d from %s", call.getEventId(), call.getRemoteUser() == null ? null : call.getRemoteUser().getTransportUri());
            AndroidUtil.handler.post(() -> ring(data));
            return call;
        }

        private static android.media.MediaPlayer sRinger;

        /** Plays the ringtone that the app picks for the call (a Uri or an asset) while it rings. */
        private static void ring(CallData data) {
            final Object tone = sObserver == null || data.state != Call.State.IncomingRinging ? null : sObserver.getRingtone(data.event);
            if (tone == null) return;
            stopRinging();
            final android.media.MediaPlayer player = new android.media.MediaPlayer();
            try {
                player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                if (tone instanceof android.net.Uri) player.setDataSource(context(), (android.net.Uri) tone);
                else {
                    final android.content.res.AssetFileDescriptor fd = (android.content.res.AssetFileDescriptor) tone;
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                player.setLooping(true);
                player.prepare();
                player.start();
                sRinger = player;
                log("call %d ringing with %s", data.event.getEventId(), tone);
            } catch (IOException | RuntimeException e) {
                LOG.error(e);
                player.release();
            }
        }

        private static void stopRinging() {
            if (sRinger == null) return;
            sRinger.release();
            sRinger = null;
        }

        private static void add(CallData data) {
            sCalls.put(data.event.getEventId(), data);
            data.event.setAttribute("callId", java.util.UUID.randomUUID() + "@" + library); // the SIP Call-ID
            final String conference = Conferences.generate("call");
            Conferences.sConferences.put(conference, new ArrayList<>(List.of(data.event.getEventId())));
            if (data.event.getDirection() == 2 || Conferences.sActive == null) Conferences.sActive = conference;
            fire(l -> l.onNewCall(data.event));
            fire(Listeners::onCallRepositoryChanged);
            fire(l -> l.onCallStateChanged(data.event, data.state));
        }

        static void setState(CallData data, Call.State state) {
            if (data.state == state) return;
            if (data.state.isTerminal()) return;
            if (data.state == Call.State.IncomingRinging) stopRinging();
            data.state = state;
            log("call %d: %s", data.event.getEventId(), state);
            if (state == Call.State.Established) {
                data.established = java.lang.System.currentTimeMillis();
                data.event.setTimeEstablished(cz.dorvezo.libsoftphone.event.Timestamp.fromMilliseconds(data.established));
                if (!data.dtmfToDial.isEmpty()) Audio.sendDtmf(data, data.dtmfToDial);
            }
            if (state.isTerminal()) {
                if (data.recording) stopRecording(data);
                Events.storeCall(data);
            }
            fire(l -> l.onCallStateChanged(data.event, state));
            fire(l -> l.onMediaStatusChanged(data.event));
        }

        static void startZrtp(CallData data) {
            data.zrtp = true;
            putSecurity(data, "KeyExchange");
            AndroidUtil.handler.post(() -> {
                if (data.state == Call.State.Established) putSecurity(data, "Encrypted");
            });
        }

        static void putSecurity(CallData data, String state) {
            final Json.Dict audio = new Json.Dict();
            audio.put("active", true);
            audio.put("state", state);
            audio.put("keyExchange", "ZRTP");
            if (state.equals("Encrypted")) {
                audio.put("cipherSuite", "AES-256 / SHA-256 / DH3k / HS80");
                final Json.Dict cache = new Json.Dict();
                cache.put("flags", new Json(data.sasVerified ? 0x20 : 0)); // 0x20: the SAS was verified
                cache.put("mismatch", false);
                final Json.Dict zrtp = new Json.Dict();
                zrtp.put("mitm", false);
                zrtp.put("pbxEnrollment", false);
                zrtp.put("confirmInfoValid", true);
                zrtp.put("confirmInfoSas", sas(data.event));
                zrtp.put("cache", cache);
                audio.put("zrtp", zrtp);
            }
            final Json.Dict security = new Json.Dict();
            security.put("audio", audio);
            data.event.transients.put("security", security);
            log("call %d: ZRTP %s", data.event.getEventId(), state);
            eventsChanged(new long[]{data.event.getEventId()}, new String[]{data.event.getStreamKey()});
        }

        /** The ZRTP SAS: the first 20 bits of a hash of the call's SIP Call-ID in ZRTP's base32 (4 characters). */
        static String sas(CallEvent call) {
            try {
                final byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                        .digest(String.valueOf(call.getAttribute("callId")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                final int bits = (hash[0] & 0xff) << 12 | (hash[1] & 0xff) << 4 | (hash[2] & 0xff) >> 4;
                final StringBuilder sas = new StringBuilder();
                for (int shift = 15; shift >= 0; shift -= 5) sas.append("ybndrfg8ejkmcpqxot1uwisza345h769".charAt(bits >> shift & 31));
                return sas.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        public static Call.State getState(CallEvent call) {
            final CallData data = data(call);
            return data == null ? Call.State.Terminated : data.state;
        }

        public static int getNonTerminalCount() {
            int count = 0;
            for (CallData data : sCalls.values()) if (!data.state.isTerminal()) count++;
            return count;
        }

        public static boolean answerIncoming(CallEvent call, Call.DesiredMedia desiredMedia) {
            final CallData data = data(call);
            if (data == null || (data.state != Call.State.IncomingRinging && data.state != Call.State.IncomingTrying
                    && data.state != Call.State.IncomingIgnored)) return false;
            data.desiredMedia = desiredMedia;
            data.state = Call.State.IncomingRinging;
            Conferences.sActive = Conferences.get(call);
            setState(data, Call.State.Established);
            return true;
        }

        public static boolean answerIncoming(CallEvent call, Call.AnswerIntent answerIntent) {
            return answerIncoming(call, new Call.DesiredMedia(true, answerIntent == Call.AnswerIntent.VideoBothWays));
        }

        public static void ignoreIncoming(CallEvent call) {
            final CallData data = data(call);
            if (data != null && data.state == Call.State.IncomingRinging) {
                // the call keeps ringing remotely; here it is only silenced
                stopRinging();
                data.state = Call.State.IncomingIgnored;
                log("call %d ignored", call.getEventId());
                fire(l -> l.onCallStateChanged(data.event, Call.State.IncomingIgnored));
            }
        }

        public static void rejectIncomingHere(CallEvent call, String reason) {
            reject(call, reason);
        }

        public static void rejectIncomingEverywhere(CallEvent call, String reason) {
            reject(call, reason);
        }

        private static void reject(CallEvent call, String reason) {
            final CallData data = data(call);
            if (data == null) return;
            log("call %d rejected: %s", call.getEventId(), reason);
            setState(data, Call.State.IncomingRejected);
        }

        public static void hangup(CallEvent call, String reason) {
            final CallData data = data(call);
            if (data == null) return;
            log("call %d hung up: %s", call.getEventId(), reason);
            if (data.state == Call.State.IncomingRinging || data.state == Call.State.IncomingIgnored) setState(data, Call.State.IncomingRejected);
            else setState(data, Call.State.Terminated);
        }

        /** Removes a call from the repository; a live call is hung up first. */
        public static void close(CallEvent call) {
            final CallData data = data(call);
            if (data == null) return;
            if (!data.state.isTerminal()) hangup(call, "closed");
            sCalls.remove(call.getEventId());
            Conferences.remove(call.getEventId());
            fire(Listeners::onCallRepositoryChanged);
        }

        public static void setHeld(CallEvent call, boolean held) {
            final CallData data = data(call);
            if (data == null || data.localHold == held || data.state.isTerminal()) return;
            data.localHold = held;
            log("call %d %s", call.getEventId(), held ? "held" : "resumed");
            final Call.HoldStates states = isHeld(call);
            fire(l -> l.onCallHoldStateChanged(data.event, states));
            fire(l -> l.onMediaStatusChanged(data.event));
        }

        static void setRemotelyHeld(CallData data, boolean held) {
            data.remoteHold = held;
            final Call.HoldStates states = isHeld(data.event);
            fire(l -> l.onCallHoldStateChanged(data.event, states));
            fire(l -> l.onMediaStatusChanged(data.event));
        }

        public static Call.HoldStates isHeld(CallEvent call) {
            final CallData data = data(call);
            return new Call.HoldStates(data != null && data.localHold, data != null && data.remoteHold);
        }

        public static Call.DesiredMedia getDesiredMedia(CallEvent call) {
            final CallData data = data(call);
            return data == null ? new Call.DesiredMedia(true, false) : data.desiredMedia;
        }

        public static void setDesiredMedia(CallEvent call, Call.DesiredMedia desiredMedia) {
            final CallData data = data(call);
            if (data == null) return;
            data.desiredMedia = desiredMedia;
            fire(l -> l.onMediaStatusChanged(data.event));
            fire(l -> l.onVideoFlowChanged(data.remoteVideo, desiredMedia.outgoingVideoEnabled));
        }

        public static Call.MediaStatus getMediaStatus(CallEvent call) {
            final CallData data = data(call);
            final boolean active = data != null && data.state == Call.State.Established && !data.localHold && !data.remoteHold;
            return new Call.MediaStatus(new Call.MediaStatus.Stream(active, active && !Audio.sMuted,
                    active ? "0" : null, active ? "0" : null));
        }

        public static Call.Statistics getStatistics(CallEvent call) {
            final CallData data = data(call);
            return data == null || data.state != Call.State.Established ? new Call.Statistics(0, 0, -1)
                    : new Call.Statistics(data.packetLoss, data.jitter, data.roundTrip);
        }

        public static StreamAvailability isVideoAvailable(CallEvent call) {
            final CallData data = data(call);
            final boolean established = data != null && data.state == Call.State.Established;
            return new StreamAvailability(established && data.remoteVideo, established && Registration.readyForVideo(call.getAccountId()));
        }

        public static boolean offersIncomingVideo(CallEvent call) {
            final CallData data = data(call);
            return data != null && data.remoteVideo;
        }

        public static ResponseStatusLine getInviteResponseStatusLine(CallEvent call) {
            final CallData data = data(call);
            return data == null ? null : data.statusLine;
        }

        public static Call.RecordingStatus isRecording(CallEvent call) {
            final CallData data = data(call);
            return new Call.RecordingStatus(data != null && data.recording ? Call.RecordingStatus.State.Recording : Call.RecordingStatus.State.Stopped);
        }

        /** Records the call into a file in the recordings folder; the file is attached to the call's history event. */
        public static void setRecording(CallEvent call, boolean record) {
            final CallData data = data(call);
            if (data == null || data.recording == record) return;
            if (record) {
                String storage = preferences != null ? preferences.recordingStorage.get() : "";
                if (storage.startsWith("%recording(")) { // the app's recordings folder, asked through its file storage callbacks
                    storage = ((cz.dorvezo.libsoftphone.filestorage.FileStorageNative) cz.dorvezo.libsoftphone.filestorage.FileStorageManager
                            .getInstance()).getRecordingDirectory(storage.contains("(external)"));
                }
                final File dir = new File(!storage.isEmpty() ? storage : new File(context().getFilesDir(), "recordings").getPath());
                dir.mkdirs();
                data.recordingFile = new File(dir, "call-" + call.getEventId() + "-" + java.lang.System.currentTimeMillis() + ".wav");
                try {
                    if (!data.recordingFile.createNewFile() && !data.recordingFile.exists()) return;
                } catch (IOException e) {
                    LOG.error(e);
                    return;
                }
                data.recording = true;
                data.recordingStarted = java.lang.System.currentTimeMillis();
                log("call %d recording to %s", call.getEventId(), data.recordingFile);
            } else {
                stopRecording(data);
            }
            fire(l -> l.onMediaStatusChanged(data.event));
        }

        private static void stopRecording(CallData data) {
            data.recording = false;
            try {
                writeWav(data.recordingFile, java.lang.System.currentTimeMillis() - data.recordingStarted);
            } catch (IOException e) {
                LOG.error(e);
            }
            data.event.setRecording(data.recordingFile);
            log("call %d recording stopped", data.event.getEventId());
        }

        /** Writes the recorded span as a WAV file (8 kHz, 16-bit mono PCM): the stand-in carries no audio, so silence. */
        private static void writeWav(File file, long millis) throws IOException {
            final int bytes = (int) (millis * 16);
            final java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(bytes);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                out.write(header.array());
                out.write(new byte[bytes]);
            }
        }

        public static String getDtmfDigits(CallEvent call) {
            final CallData data = data(call);
            return data == null ? "" : data.dtmf.toString();
        }

        public static void clearDtmfDigits(CallEvent call) {
            final CallData data = data(call);
            if (data != null) data.dtmf.setLength(0);
        }

        public static String getDtmfToDial(CallEvent call) {
            final CallData data = data(call);
            return data == null ? "" : data.dtmfToDial;
        }

        public static boolean isCallWaitingForDtmfConfirmation(CallEvent call) {
            final CallData data = data(call);
            return data != null && data.state == Call.State.Established && !data.dtmfToDial.isEmpty();
        }

        /** Sends the digits waiting to be dialled ({@link #getDtmfToDial}); clear drops them instead. */
        public static void executeDtmfAndClear(CallEvent call, boolean clear) {
            final CallData data = data(call);
            if (data == null) return;
            if (!clear) Audio.sendDtmf(data, data.dtmfToDial);
            data.dtmfToDial = "";
        }

        public static int getIncomingAudioEnergy(CallEvent call) {
            final CallData data = data(call);
            return data != null && data.state == Call.State.Established && !data.remoteHold ? 1 : 0;
        }

        public static int getOutgoingAudioEnergy(CallEvent call) {
            final CallData data = data(call);
            return data != null && data.state == Call.State.Established && !data.localHold && !Audio.sMuted ? 1 : 0;
        }

        public static final class Conferences {
            static final Map<String, List<Long>> sConferences = new LinkedHashMap<>();
            static String sActive;
            private static int sNext = 1;

            private Conferences() {
            }

            public static String[] list() {
                return sConferences.keySet().toArray(new String[0]);
            }

            public static String[] list(String accountId) {
                return sConferences.entrySet().stream()
                        .filter(e -> e.getValue().stream().anyMatch(id -> Objects.equals(sCalls.get(id).event.getAccountId(), accountId)))
                        .map(Map.Entry::getKey).toArray(String[]::new);
            }

            public static int count() {
                return sConferences.size();
            }

            public static CallEvent[] getCalls(String conferenceId) {
                final List<Long> ids = conferenceId == null ? null : sConferences.get(conferenceId);
                if (ids == null) return new CallEvent[0];
                return ids.stream().map(id -> sCalls.get(id).event).toArray(CallEvent[]::new);
            }

            public static CallEvent[] getCalls(CallEvent call) {
                return getCalls(get(call));
            }

            public static String get(CallEvent call) {
                if (call == null) return null;
                for (Map.Entry<String, List<Long>> e : sConferences.entrySet()) {
                    if (e.getValue().contains(call.getEventId())) return e.getKey();
                }
                return null;
            }

            public static int getSize(String conferenceId) {
                final List<Long> ids = conferenceId == null ? null : sConferences.get(conferenceId);
                return ids == null ? 0 : ids.size();
            }

            public static int getSize(CallEvent call) {
                return getSize(get(call));
            }

            public static String generate(String prefix) {
                String id;
                do id = prefix + "-" + sNext++; while (sConferences.containsKey(id));
                return id;
            }

            /** Moves the call into the conference, creating it when new. */
            public static void move(CallEvent call, String conferenceId) {
                final String from = get(call);
                if (from == null || from.equals(conferenceId)) return;
                sConferences.get(from).remove(call.getEventId());
                if (sConferences.get(from).isEmpty()) {
                    sConferences.remove(from);
                    if (from.equals(sActive)) sActive = conferenceId;
                }
                sConferences.computeIfAbsent(conferenceId, k -> new ArrayList<>()).add(call.getEventId());
                log("call %d moved to %s", call.getEventId(), conferenceId);
                fire(Listeners::onCallRepositoryChanged);
            }

            /** Takes the call out of its conference into one of its own; active makes that one active. */
            public static String split(CallEvent call, boolean active) {
                String conference = get(call);
                if (conference != null && getSize(conference) > 1) {
                    conference = generate("call");
                    move(call, conference);
                }
                if (active) setActive(conference);
                return conference;
            }

            public static String getActive() {
                return sActive;
            }

            public static void setActive(String conferenceId) {
                sActive = conferenceId;
                fire(Listeners::onCallRepositoryChanged);
            }

            static void remove(long callId) {
                for (Map.Entry<String, List<Long>> e : new ArrayList<>(sConferences.entrySet())) {
                    if (e.getValue().remove(callId) && e.getValue().isEmpty()) {
                        sConferences.remove(e.getKey());
                        if (e.getKey().equals(sActive)) sActive = null;
                    }
                }
            }

            /** Connects the remote parties of the two calls with each other; both calls end here. */
            public static boolean attendedTransfer(CallEvent call, CallEvent target) {
                final CallData a = data(call);
                final CallData b = data(target);
                if (a == null || b == null || a.state.isTerminal() || b.state.isTerminal()) return false;
                log("call %d transferred to call %d", call.getEventId(), target.getEventId());
                setState(a, Call.State.Terminated);
                setState(b, Call.State.Terminated);
                return true;
            }

            /** Blind transfer: the remote party of the call is referred to the uri; the call ends here. */
            public static boolean transfer(CallEvent call, String uri) {
                final CallData data = data(call);
                if (data == null || data.state.isTerminal()) return false;
                log("call %d referred to %s", call.getEventId(), uri);
                setState(data, Call.State.Terminated);
                return true;
            }

            /** Accepts a transfer the remote party offered: the offered call is placed and replaces the old one. */
            public static CallEvent acceptOfferedTransfer(CallEvent offered, Call.DesiredMedia desiredMedia) {
                if (Events.post(offered) != 0) return null;
                final CallData data = data(offered);
                data.desiredMedia = desiredMedia;
                return offered;
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Audio {
        static boolean sMuted;
        static AudioRoute sRoute = AudioRoute.Receiver;

        private Audio() {
        }

        public static boolean isMuted() {
            return sMuted;
        }

        public static void setMuted(boolean muted) {
            if (sMuted == muted) return;
            sMuted = muted;
            log("microphone %s", muted ? "muted" : "unmuted");
            for (CallData data : Calls.sCalls.values()) {
                if (data.state == Call.State.Established) fire(l -> l.onMediaStatusChanged(data.event));
            }
        }

        public static AudioRoute[] getAvailableCallAudioRoutes() {
            final android.media.AudioManager audio = (android.media.AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
            final List<AudioRoute> routes = new ArrayList<>();
            routes.add(audio != null && audio.isWiredHeadsetOn() ? AudioRoute.Headset : AudioRoute.Receiver);
            routes.add(AudioRoute.Speaker);
            if (audio != null && audio.isBluetoothScoAvailableOffCall() && audio.isBluetoothScoOn()) routes.add(AudioRoute.BluetoothSCO);
            return routes.toArray(new AudioRoute[0]);
        }

        public static AudioRoute getCurrentHardwareAudioRoute() {
            return sRoute;
        }

        public static void setCallAudioRoute(AudioRoute route) {
            if (sRoute == route) return;
            sRoute = route;
            final android.media.AudioManager audio = (android.media.AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) audio.setSpeakerphoneOn(route == AudioRoute.Speaker);
            log("audio route %s", route);
            fire(l -> l.onAudioRouteChanged(route));
        }

        /** Starts the DTMF tone of the digit, sending it into the active calls. */
        public static void dtmfOn(byte digit) {
            for (CallEvent call : Calls.Conferences.getCalls(Calls.Conferences.sActive)) {
                final CallData data = Calls.data(call);
                if (data.state == Call.State.Established) sendDtmf(data, String.valueOf((char) digit));
            }
        }

        public static void dtmfOff() {
            log("dtmf tone off");
        }

        static void sendDtmf(CallData data, String digits) {
            data.dtmf.append(digits);
            log("call %d dtmf %s", data.event.getEventId(), digits);
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Video {
        static final List<IncomingVideoCallView> sIncoming = new ArrayList<>();
        static final List<OutgoingVideoCallView> sOutgoing = new ArrayList<>();
        static String sCamera;

        private Video() {
        }

        public static void addIncomingPreview(IncomingVideoCallView view) {
            sIncoming.add(view);
        }

        public static void removeIncomingPreview(IncomingVideoCallView view) {
            sIncoming.remove(view);
        }

        public static void addOutgoingPreview(OutgoingVideoCallView view) {
            sOutgoing.add(view);
        }

        public static void removeOutgoingPreview(OutgoingVideoCallView view) {
            sOutgoing.remove(view);
        }

        public static CameraInfo[] enumerateCameras() {
            final android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
            final List<CameraInfo> cameras = new ArrayList<>();
            try {
                for (String id : manager.getCameraIdList()) {
                    final Integer facing = manager.getCameraCharacteristics(id).get(android.hardware.camera2.CameraCharacteristics.LENS_FACING);
                    final CameraInfo.Position position = facing == null ? CameraInfo.Position.Unknown
                            : facing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT ? CameraInfo.Position.Front
                            : facing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK ? CameraInfo.Position.Back
                            : CameraInfo.Position.Unknown;
                    cameras.add(new CameraInfo(id, position));
                }
            } catch (android.hardware.camera2.CameraAccessException | RuntimeException e) {
                LOG.warning("Cannot list cameras: %s", e);
            }
            return cameras.toArray(new CameraInfo[0]);
        }

        public static CameraInfo getCurrentCamera() {
            final CameraInfo[] cameras = enumerateCameras();
            for (CameraInfo camera : cameras) if (camera.id.equals(sCamera)) return camera;
            for (CameraInfo camera : cameras) if (camera.position == CameraInfo.Position.Front) return camera;
            return cameras.length > 0 ? cameras[0] : null;
        }

        public static void switchCamera(String cameraId) {
            sCamera = cameraId;
            log("camera %s", cameraId);
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Events {
        static final Map<Long, Event> sEvents = new LinkedHashMap<>();
        static final Map<String, MessageEvent> sDrafts = new HashMap<>();
        static final Map<String, InboundComposingInfo> sComposing = new LinkedHashMap<>();
        static final List<ContentProgressCallback> sDownloadCallbacks = new ArrayList<>();
        static final List<ContentProgressCallback> sUploadCallbacks = new ArrayList<>();
        /** The server's copy of each uploaded attachment, by attachment id. */
        static final Map<Long, byte[]> sUploaded = new HashMap<>();

        private Events() {
        }

        public static int post(Event event) {
            if (event instanceof CallEvent) return Calls.place((CallEvent) event);
            if (!(event instanceof MessageEvent)) return 1;
            final MessageEvent message = (MessageEvent) event;
            if (message.getAccountId() == null) message.setAccount(Registration.getDefaultAccountId());
            if (message.getAccountId() == null) return 1;
            message.setDirection(2);
            message.setEventId(nextId());
            message.setResult(MessageEvent.Result.SENDING);
            store(message);
            log("message %d posted to %s", message.getEventId(), message.getStreamKey());
            AndroidUtil.handler.postDelayed(() -> {
                if (!sEvents.containsKey(message.getEventId())) return;
                boolean online = Registration.getRegistrationState(message.getAccountId()) == RegistrationState.Registered;
                for (int i = 0; i < message.getAttachmentCount() && online; i++) online = upload(message, message.getAttachmentAt(i));
                message.setResult(online ? MessageEvent.Result.SENT : MessageEvent.Result.FAILED);
                eventsChanged(new long[]{message.getEventId()}, new String[]{message.getStreamKey()});
            }, 300);
            return 0;
        }

        /** Uploads the attachment's content to the server (sUploaded) chunk by chunk, telling the upload callbacks the progress. */
        static boolean upload(MessageEvent message, cz.dorvezo.libsoftphone.event.EventAttachment attachment) {
            final java.io.File content = attachment.getContent();
            attachment.setStatus(6);
            if (content == null || !content.isFile()) return false;
            attachment.setStatus(1);
            final java.io.ByteArrayOutputStream server = new java.io.ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            try (java.io.InputStream in = new java.io.FileInputStream(content)) {
                for (int n; (n = in.read(chunk)) > 0; ) {
                    server.write(chunk, 0, n);
                    final cz.dorvezo.libsoftphone.event.AttachmentProgressInfo info =
                            new cz.dorvezo.libsoftphone.event.AttachmentProgressInfo(message, attachment.getId(), server.size(), content.length());
                    for (ContentProgressCallback callback : new ArrayList<>(sUploadCallbacks)) callback.onContentProgress(info);
                }
            } catch (java.io.IOException e) {
                attachment.setStatus(6);
                return false;
            }
            sUploaded.put(attachment.getId(), server.toByteArray());
            attachment.setStatus(2);
            return true;
        }

        static void store(Event event) {
            sEvents.put(event.getEventId(), event);
            eventsChanged(new long[]{event.getEventId()}, new String[]{event.getStreamKey()});
        }

        static void storeCall(CallData data) {
            final CallEvent call = data.event;
            call.setStreamKey(StreamQuery.legacyCallHistoryStreamKey());
            if (data.established > 0) {
                call.setDuration((java.lang.System.currentTimeMillis() - data.established) / 1000);
                if (preferences != null) {
                    final Preferences.Key<Integer> total = preferences.new Key<>("totalCallCount", 0);
                    total.set(total.get() + 1);
                }
            }
            call.setResult(resultOf(data));
            store(call);
            if (call.getResult() == CallEvent.Result.MISSED && preferences != null) {
                // the engine counts the missed calls the user has not seen yet (the app resets the count)
                final Preferences.Key<Integer> missed = preferences.new Key<>("missedCount", 0);
                missed.set(missed.get() + 1);
            }
        }

        /** The history result of a finished call. */
        static int resultOf(CallData data) {
            if (data.established > 0) return data.event.getDirection() == 1 ? CallEvent.Result.RECEIVED : CallEvent.Result.DIALED;
            if (data.event.getDirection() == 1) return data.state == Call.State.IncomingRejected ? CallEvent.Result.REJECTED : CallEvent.Result.MISSED;
            return CallEvent.Result.FAILED;
        }

        /** Records the message as delivered to (or read by) its remote users. */
        static void setDelivered(MessageEvent event, boolean read) {
            final cz.dorvezo.libsoftphone.event.Timestamp now = cz.dorvezo.libsoftphone.event.Timestamp.fromMilliseconds(java.lang.System.currentTimeMillis());
            for (int i = 0; i < event.getRemoteUserCount(); i++) event.getRemoteUser(i).setDeliveryStatus(read ? 4 : 3, now);
            eventsChanged(new long[]{event.getEventId()}, new String[]{event.getStreamKey()});
        }

        public static EventFetchResult fetch(EventQuery query) {
            return fetch(query, null);
        }

        public static EventFetchResult fetch(EventQuery query, EventPaging paging) {
            final List<Event> matches = new ArrayList<>();
            for (Event event : sEvents.values()) if (matches(query, event)) matches.add(event);
            matches.sort((a, b) -> Long.compare(b.getTimestamp().toMilliseconds(), a.getTimestamp().toMilliseconds()));
            final int offset = paging == null ? 0 : Math.min(paging.offset, matches.size());
            final int end = paging == null || paging.limit <= 0 ? matches.size() : Math.min(matches.size(), offset + paging.limit);
            return new EventFetchResult(matches.subList(offset, end).toArray(new Event[0]), matches.size());
        }

        static boolean matches(EventQuery query, Event event) {
            if (query.streamKey != null && !query.streamKey.equals(event.getStreamKey())) return false;
            if (query.eventType != null && !query.eventType.isInstance(event)) return false;
            if (query.eventIds != null && !Arrays.asList(query.eventIds).contains(event.getEventId())) return false;
            if (query.directionMask != 0 && (query.directionMask & event.getDirection()) == 0) return false;
            if (query.newerThan != null && event.getTimestamp().toMilliseconds() < query.newerThan.toMilliseconds()) return false;
            // no event is hidden here
            if (Boolean.TRUE.equals(query.hidden)) return false;
            if (query.remoteUserPattern != null && !query.remoteUserPattern.isEmpty()) {
                boolean found = false;
                for (int i = 0; i < event.getRemoteUserCount() && !found; i++) {
                    final String uri = event.getRemoteUser(i).getTransportUri();
                    final String name = event.getRemoteUser(i).getDisplayName();
                    found = (uri != null && uri.toLowerCase(Locale.ROOT).contains(query.remoteUserPattern.toLowerCase(Locale.ROOT)))
                            || (name != null && name.toLowerCase(Locale.ROOT).contains(query.remoteUserPattern.toLowerCase(Locale.ROOT)));
                }
                if (!found) return false;
            }
            if (query instanceof cz.dorvezo.libsoftphone.event.history.CallEventQuery) {
                final cz.dorvezo.libsoftphone.event.history.CallEventQuery callQuery = (cz.dorvezo.libsoftphone.event.history.CallEventQuery) query;
                if (!(event instanceof CallEvent)) return false;
                final CallEvent call = (CallEvent) event;
                if (callQuery.withRecording != null && callQuery.withRecording != call.hasRecording()) return false;
                if (callQuery.withRecordingProtected != null && callQuery.withRecordingProtected != call.hasRecordingProtected()) return false;
                if (callQuery.resultMask != 0 && (callQuery.resultMask & event.getResult()) == 0) return false;
            }
            return true;
        }

        public static StreamFetchResult fetch(StreamQuery query) {
            final Map<String, List<Event>> streams = new LinkedHashMap<>();
            final List<Event> events = new ArrayList<>(sEvents.values());
            events.sort((a, b) -> Long.compare(b.getTimestamp().toMilliseconds(), a.getTimestamp().toMilliseconds()));
            for (Event event : events) {
                final String key = event.getStreamKey();
                if (query.withStreamKeys != null && !Arrays.asList(query.withStreamKeys).contains(key)) continue;
                if (query.withoutStreamKeys != null && Arrays.asList(query.withoutStreamKeys).contains(key)) continue;
                streams.computeIfAbsent(key, k -> new ArrayList<>()).add(event);
            }
            return new StreamFetchResult(streams.values().stream().map(list -> list.get(0).getStream())
                    .toArray(cz.dorvezo.libsoftphone.event.EventStream[]::new));
        }

        public static Event load(long eventId) {
            return sEvents.get(eventId);
        }

        public static Event[] load(long[] eventIds) {
            return Arrays.stream(eventIds).mapToObj(sEvents::get).filter(Objects::nonNull).toArray(Event[]::new);
        }

        public static void remove(long[] eventIds) {
            final List<String> streams = new ArrayList<>();
            for (long id : eventIds) {
                final Event removed = sEvents.remove(id);
                if (removed != null && !streams.contains(removed.getStreamKey())) streams.add(removed.getStreamKey());
            }
            eventsChanged(eventIds, streams.toArray(new String[0]));
        }

        public static void remove(EventQuery query) {
            remove(sEvents.values().stream().filter(e -> matches(query, e)).mapToLong(Event::getEventId).toArray());
        }

        /** Removes the whole stream (conversation). */
        public static void remove(String streamKey) {
            remove(sEvents.values().stream().filter(e -> streamKey.equals(e.getStreamKey())).mapToLong(Event::getEventId).toArray());
            sDrafts.remove(streamKey);
        }

        /** Removes one attachment of the message. */
        public static void remove(MessageEvent event, long attachmentId) {
            event.removeAttachment(attachmentId);
            eventsChanged(new long[]{event.getEventId()}, new String[]{event.getStreamKey()});
        }

        public static MessageEvent fetchDraft(String streamKey) {
            return sDrafts.get(streamKey);
        }

        public static void saveDraft(MessageEvent event) {
            sDrafts.put(event.getStreamKey(), event);
        }

        public static void removeDraft(String streamKey) {
            sDrafts.remove(streamKey);
        }

        public static void sendComposingInfo(ComposingInfo info) {
            log("composing info sent: %s", info);
        }

        public static InboundComposingInfo[] getActiveComposingInfos() {
            return sComposing.values().toArray(new InboundComposingInfo[0]);
        }

        public static boolean canDownloadContent(MessageEvent event, long attachmentId, boolean cancel) {
            for (int i = 0; i < event.getAttachmentCount(); i++) {
                if (event.getAttachmentAt(i).getId() == attachmentId) return event.getAttachmentAt(i).getContent() == null;
            }
            return false;
        }

        public static void downloadContent(MessageEvent event, long attachmentId, Consumer<Boolean> onDone) {
            cz.dorvezo.libsoftphone.event.EventAttachment found = null;
            for (int i = 0; i < event.getAttachmentCount(); i++) {
                if (event.getAttachmentAt(i).getId() == attachmentId) found = event.getAttachmentAt(i);
            }
            final cz.dorvezo.libsoftphone.event.EventAttachment attachment = found;
            if (attachment != null) attachment.setStatus(3);
            AndroidUtil.handler.post(() -> {
                final byte[] server = attachment == null ? null : sUploaded.get(attachmentId);
                boolean success = attachment != null && attachment.getContent() != null;
                if (!success && server != null) {
                    final File file = new File(((cz.dorvezo.libsoftphone.filestorage.FileStorageNative) cz.dorvezo.libsoftphone
                            .filestorage.FileStorageManager.getInstance()).getDownloadsDirectory(), attachment.getOriginalFilename());
                    file.getParentFile().mkdirs();
                    try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                        for (int done = 0; done < server.length; done += 4096) {
                            out.write(server, done, Math.min(4096, server.length - done));
                            final cz.dorvezo.libsoftphone.event.AttachmentProgressInfo info = new cz.dorvezo.libsoftphone.event
                                    .AttachmentProgressInfo(event, attachmentId, Math.min(done + 4096, server.length), server.length);
                            for (ContentProgressCallback callback : new ArrayList<>(sDownloadCallbacks)) callback.onContentProgress(info);
                        }
                        attachment.setContent(file);
                        success = true;
                    } catch (IOException e) {
                        LOG.error(e);
                    }
                }
                if (attachment != null) attachment.setStatus(success ? 4 : 7);
                eventsChanged(new long[]{event.getEventId()}, new String[]{event.getStreamKey()});
                onDone.accept(success);
            });
        }

        public static Handle addContentDownloadProgressCallback(ContentProgressCallback callback) {
            sDownloadCallbacks.add(callback);
            return new Handle(nextId(), () -> sDownloadCallbacks.remove(callback));
        }

        public static Handle addContentUploadProgressCallback(ContentProgressCallback callback) {
            sUploadCallbacks.add(callback);
            return new Handle(nextId(), () -> sUploadCallbacks.remove(callback));
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Contacts {
        static final java.util.Set<ContactSource> sLoggedIn = new java.util.HashSet<>();

        private Contacts() {
        }

        public static Json.Dict get(ContactId id) {
            return cz.dorvezo.libsoftphone.ContactsStore.get(id);
        }

        /** Brings the source in line: the address book is read again, Office 365 has the user sign in if not logged in. */
        public static void ensureValidState(ContactSource source) {
            ContactsStore.reload(source);
            if (source == Office365.SOURCE && !sLoggedIn.contains(source)) Office365.signIn(true);
        }

        public static ContactSource[] getSources() {
            return ContactsStore.sources();
        }

        public static int getCount(ContactSource source) {
            return ContactsStore.list(source, null).size();
        }

        public static ContactSection[] getSections(ContactSource source, ContactQuery query) {
            return ContactsStore.sections(source, query);
        }

        public static ContactIterator iterateAlphabetically(ContactSource source, ContactQuery query, int offset, int count) {
            return ContactsStore.iterate(source, query, offset, count);
        }

        public static IndexMatch[] search(IndexQuery query, int maxResults, boolean sorted, String highlight) {
            return ContactsStore.search(query, maxResults);
        }

        public static LoginState getLoginState(ContactSource source) {
            return source == ContactSource.ADDRESS_BOOK || sLoggedIn.contains(source) ? LoginState.LoggedIn : LoginState.LoggedOut;
        }

        /** Forgets the credentials of the online source and drops its contacts. */
        public static void logOut(ContactSource source) {
            if (!sLoggedIn.remove(source)) return;
            log("logged out of %s", source);
            fire(l -> l.onContactsChanged(source));
            fire(l -> l.onContactSourceIndexChanged(source));
        }

        /**
         * Office 365 contacts: the engine has the app sign the user in (Office365AppInterface_Android.openUrl) and
         * trades the authorization code with the sign-in service for an access token. The sign-in service is a
         * stand-in: it refuses every code unless a test sets the one it accepts and whether its user is subscribed.
         */
        public static final class Office365 {
            public static final ContactSource SOURCE = ContactSource.from("office365");
            static final String SIGN_IN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?response_type=code"
                    + "&redirect_uri=csc-office365%3A%2F%2Fauth";
            /** the code the sign-in service accepts (null: it refuses all), whether the user has a subscription */
            public static String sAcceptedCode;
            public static boolean sSubscribed;
            private static cz.dorvezo.softphone.contact.Office365AppInterface_Android sApp;

            private Office365() {
            }

            private static cz.dorvezo.softphone.contact.Office365AppInterface_Android app() {
                if (sApp == null) sApp = new cz.dorvezo.softphone.contact.Office365AppInterface_Android();
                return sApp;
            }

            /** Has the app open the sign-in page. */
            public static void signIn(boolean showAlert) {
                app().openUrl(SIGN_IN_URL, showAlert);
            }

            /** The sign-in service takes the code: logged in with a subscription, else the app is told there is none. */
            public static void authorize(String code) {
                if (sAcceptedCode == null || !sAcceptedCode.equals(code)) {
                    log("office365 sign-in refused");
                } else if (!sSubscribed) {
                    app().onNoOffice365Subscription();
                } else if (sLoggedIn.add(SOURCE)) {
                    fire(l -> l.onContactsChanged(SOURCE));
                }
            }

            /** The service finds the access token expired: the login is dropped and the app asked to re-authorise. */
            public static void expireToken() {
                sLoggedIn.remove(SOURCE);
                AndroidUtil.handler.post(() -> app().onOAuthAccessTokenExpired());
            }
        }

        public static final class Smart {
            private Smart() {
            }

            /** The numbers (digits) of the service's users, as the provider names them ({@link RemoteParty#serviceUsers}). */
            static final Set<String> sUsers = new HashSet<>();

            /** Contacts of the address book that are reachable through the service: a number of theirs is a user's. */
            public static ContactId[] list() {
                return ContactsStore.smart().toArray(new ContactId[0]);
            }

            /** The contact of the address book with the number, if the number is a user's of the service. */
            public static ContactId find(String number) {
                if (!ContactsStore.isUser(number)) return null;
                for (ContactId id : ContactsStore.smart()) {
                    if (ContactsStore.hasNumber(id, number)) return id;
                }
                return null;
            }

            /** The invitation service (in memory): the invitations it has sent, the message by the invited number. */
            static final Map<String, String> sInvitations = new LinkedHashMap<>();

            public static Handle invite(String[] numbers, String message, InviteCallback callback) {
                final long requestId = nextId();
                final Json.Array results = new Json.Array();
                for (String number : numbers) {
                    final String digits = number.replaceAll("[^0-9+]", "");
                    final String status = ContactsStore.isUser(number) ? "ALREADY_REGISTERED" : digits.replace("+", "").isEmpty() ? "INVALID_NUMBER" : "SENT";
                    if (status.equals("SENT")) sInvitations.put(digits, message);
                    final Json.Dict result = new Json.Dict();
                    result.put("invitee", number);
                    result.put("status", status);
                    results.add(result);
                }
                log("invitation %d: %s", requestId, results);
                AndroidUtil.handler.post(() -> callback.onInviteResponse(String.valueOf(requestId), results));
                return new Handle(requestId, null);
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Recording {
        private static MediaRecorder sRecorder;

        private Recording() {
        }

        public static boolean isRecording() {
            return sRecorder != null;
        }

        /** Records the microphone into the file; format "opus" or "aac". */
        public static boolean start(String path, String format) {
            if (sRecorder != null) return false;
            final MediaRecorder recorder = new MediaRecorder();
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat("opus".equals(format) ? MediaRecorder.OutputFormat.OGG : MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder("opus".equals(format) ? MediaRecorder.AudioEncoder.OPUS : MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(path);
                recorder.prepare();
                recorder.start();
            } catch (IOException | RuntimeException e) {
                LOG.warning("Cannot record: %s", e);
                recorder.release();
                return false;
            }
            sRecorder = recorder;
            log("recording to %s", path);
            return true;
        }

        public static boolean start(File file, String format) {
            return start(file.getAbsolutePath(), format);
        }

        public static void stop() {
            if (sRecorder == null) return;
            try {
                sRecorder.stop();
            } catch (RuntimeException e) {
                LOG.warning("Recording stopped with no data: %s", e);
            }
            sRecorder.release();
            sRecorder = null;
            log("recording stopped");
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Network {
        private Network() {
        }

        public static cz.dorvezo.libsoftphone.network.Network get() {
            final ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
            final android.net.Network active = cm == null ? null : cm.getActiveNetwork();
            final NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            if (caps == null) return cz.dorvezo.libsoftphone.network.Network.None;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return cz.dorvezo.libsoftphone.network.Network.Wifi;
            }
            return cz.dorvezo.libsoftphone.network.Network.Cellular;
        }

        public static final class Certificates {
            static final Map<String, String> sExceptions = new HashMap<>();
            /** Hosts whose certificate fails verification, with the reason (see {@link RemoteParty#presentUntrustedCertificate}). */
            static final Map<String, String> sUntrusted = new HashMap<>();

            private Certificates() {
            }

            /** Trusts the host's certificate despite the reason it failed verification. */
            public static void addException(String hostname, String reason) {
                sExceptions.put(hostname, reason);
                log("certificate exception for %s: %s", hostname, reason);
                Registration.updateAll();
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Notifications {
        /** Id of the engine's status notification. */
        static final int STATUS_ID = 1;

        private Notifications() {
        }

        /** Shows (replaces) the engine's status notification. */
        public static void update(Notification notification) {
            final NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.notify(STATUS_ID, notification);
        }

        public static final class Push {
            private Push() {
            }

            public static void handle(Xml push, boolean highPriority) {
                log("push handled (%s priority): %s", highPriority ? "high" : "normal", push);
                final String selector = push.getChildValue("s");
                final String accountId = selector != null ? Registration.getAccountIdForSelector(selector) : Registration.getDefaultAccountId();
                if ("incoming_call_missed".equals(push.getChildValue("alert")) && push.getChildValue("c") != null) {
                    final CallEvent call = new CallEvent();
                    call.setAccount(accountId);
                    call.addRemoteUser(new cz.dorvezo.libsoftphone.event.RemoteUser(push.getChildValue("c")));
                    call.setDirection(1);
                    call.setEventId(nextId());
                    Events.storeCall(new CallData(call, Call.State.IncomingMissed));
                } else if ("PushTest".equals(push.getChildValue("verb")) && accountId != null) {
                    fire(l -> l.onPushTestArrived(accountId));
                }
                Registration.updateAll();
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Security {
        private Security() {
        }

        public static final class ZRTP {
            private ZRTP() {
            }

            public static boolean isSasDismissed(CallEvent call) {
                final CallData data = Calls.data(call);
                return data == null || data.sasDismissed;
            }

            public static void dismissSas(CallEvent call) {
                final CallData data = Calls.data(call);
                if (data == null) return;
                data.sasDismissed = true;
                eventsChanged(new long[]{call.getEventId()}, new String[]{call.getStreamKey()});
            }

            /** The user compared the SAS with the remote party's; the call's ZRTP cache entry keeps it verified. */
            public static void setSasVerified(CallEvent call, boolean verified) {
                final CallData data = Calls.data(call);
                if (data == null) return;
                data.sasVerified = verified;
                log("call %d: SAS %s", call.getEventId(), verified ? "verified" : "not verified");
                if (data.zrtp && data.state == Call.State.Established) Calls.putSecurity(data, "Encrypted");
                fire(l -> l.onMediaStatusChanged(data.event));
            }

            public static boolean isEnrollmentDismissed(CallEvent call) {
                final CallData data = Calls.data(call);
                return data == null || data.enrollmentAccepted;
            }

            public static void toggleEnrollmentAccepted(CallEvent call) {
                final CallData data = Calls.data(call);
                if (data != null) data.enrollmentAccepted = !data.enrollmentAccepted;
            }

            public static String getCallerId(CallEvent call) {
                final CallData data = Calls.data(call);
                return data == null || data.callerId == null ? "" : data.callerId;
            }

            public static void setCallerId(CallEvent call, String callerId) {
                final CallData data = Calls.data(call);
                if (data != null) data.callerId = callerId;
            }
        }

        public static final class TLS {
            private TLS() {
            }

            public static String getAllCipherSuites() {
                try {
                    return String.join(",", javax.net.ssl.SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
                } catch (java.security.NoSuchAlgorithmException e) {
                    return "";
                }
            }

            public static String getAllNamedEllipticCurves() {
                return "X25519,secp256r1,secp384r1,secp521r1";
            }
        }

        public static final class SDES {
            private SDES() {
            }

            public static String getAllCipherSuites() {
                return "AES_CM_128_HMAC_SHA1_80,AES_CM_128_HMAC_SHA1_32,AES_256_CM_HMAC_SHA1_80,AES_256_CM_HMAC_SHA1_32";
            }
        }

        public static final class DTLS {
            private DTLS() {
            }

            public static String getAllCipherSuites() {
                return "SRTP_AES128_CM_SHA1_80,SRTP_AES128_CM_SHA1_32,SRTP_AEAD_AES_128_GCM,SRTP_AEAD_AES_256_GCM";
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Log {
        private Log() {
        }

        /** @return the engine's log (the SIP log) */
        public static String get() {
            synchronized (sLog) {
                return sLog.toString();
            }
        }

        public static void clear() {
            synchronized (sLog) {
                sLog.setLength(0);
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class Settings {
        private Settings() {
        }

        /** Values the app keeps in the engine's private settings, in hives (groups). */
        public static String getPrivateValue(String hive, String key) {
            return context().getSharedPreferences("libsoftphone.private." + hive, Context.MODE_PRIVATE).getString(key, null);
        }

        public static void setPrivateValue(String hive, String key, String value) {
            context().getSharedPreferences("libsoftphone.private." + hive, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class State {
        static boolean sTerminating;

        private State() {
        }

        public static boolean isTerminating() {
            return sTerminating;
        }

        /** Termination starts: the calls are hung up and the accounts unregistered. */
        public static void beginTermination() {
            sTerminating = true;
            for (CallData data : new ArrayList<>(Calls.sCalls.values())) Calls.hangup(data.event, "terminating");
            for (AccountXml account : Registration.sAccounts) {
                final String id = account.getId();
                if (Registration.sStates.put(id, RegistrationState.NotRegistered) != RegistrationState.NotRegistered) {
                    fire(l -> l.onRegistrationStateChanged(id, RegistrationState.NotRegistered));
                }
            }
            log("terminating");
        }

        public static void finishTermination() {
            log("terminated");
        }

        public static void cancelTermination() {
            if (!sTerminating) return;
            sTerminating = false;
            log("termination cancelled");
            Registration.updateAll();
        }
    }

    // --------------------------------------------------------------------------------------------------------------

    public static final class System {
        private System() {
        }

        public static CodecInfo[] getAudioCodecs() {
            return new CodecInfo[]{new CodecInfo("0", "PCMU", 8000), new CodecInfo("8", "PCMA", 8000),
                    new CodecInfo("9", "G722", 16000), new CodecInfo("111", "opus", 48000)};
        }

        public static CodecInfo[] getVideoCodecs() {
            return new CodecInfo[]{new CodecInfo("96", "VP8", 90000), new CodecInfo("97", "H264", 90000)};
        }
    }
}
