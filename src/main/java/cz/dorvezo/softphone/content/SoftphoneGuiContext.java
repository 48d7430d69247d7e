/*
 * Adds the softphone's preference keys to the shared GUI settings, together with the operations
 * that act on them: filling URL placeholders, playing DTMF commands, checking networks and Wi-Fi
 * names per account, and keeping call integration components in step. It also manages an SSO
 * token. requestSsoToken fills ssoTokenUrl from the default account, fetches the token on a
 * background thread and stores it in lastKnownSsoToken on AndroidUtil.handler, and that change
 * runs the callbacks added through addSsoTokenChangeCallback. isSsoTokenExpired reads the expiry
 * from the stored token. The instance is reached through instance().
 */
package cz.dorvezo.softphone.content;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.call.CallRedirectionServiceImp;
import cz.dorvezo.softphone.call.NativeCallLogProvider;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.telecom.PhoneAccountService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The settings of the softphone's user interface, on top of the {@link GuiContext} ones.
 */
public class SoftphoneGuiContext extends GuiContext {
    private static final Log LOG = new Log(SoftphoneGuiContext.class);

    /** DTMF tone length and the gap between tones, in milliseconds */
    private static final long DTMF_TONE_MS = 150;
    /**
     * A digit advances the schedule by DTMF_TONE_MS plus this gap, 250 ms in all.
     */
    private static final long DTMF_GAP_MS = 100;
    /** the wait for a pause character of a DTMF command, in milliseconds */
    private static final long DTMF_PAUSE_MS = 2000;
    /** an SSO token expiring sooner than this, in seconds, counts as expired */
    private static final long SSO_TOKEN_MARGIN_S = 30;

    /**
     * Each key pairs a stored preference name with the default used when nothing is stored; the
     * default's type gives the key's value type.
     */
    public final Preferences.Key<Boolean> adhocForwarding = key("adhocForwarding", true);
    public final Preferences.Key<Boolean> callBackUsingSameAccount = key("callBackUsingSameAccount", false);
    public final Preferences.Key<Boolean> callIntegrationInWizard = key("callIntegrationInWizard", true);
    public final Preferences.Key<Boolean> callIntegrationUserConfirmed = key("callIntegrationUserConfirmed", false);
    public final Preferences.Key<String> callLogSources = key("callLogSources", "eventHistory:all,eventHistory:missed,eventHistory:recorded");
    public final Preferences.Key<String> catchNewNativeOutgoingCallAction = key("catchNewNativeOutgoingCallAction", "ask");
    public final Preferences.Key<String> conferencingUIHost = key("conferencingUIHost", "");
    public final Preferences.Key<String> contactDetailDialActions = key("contactDetailDialActions", "");
    public final Preferences.Key<String> contactDetailDialActionsSmart = key("contactDetailDialActionsSmart", "");
    public final Preferences.Key<String> customTabUrl = key("customTabUrl", "");
    public final Preferences.Key<String> defaultUriDialAction = key("defaultUriDialAction", "");
    public final Preferences.Key<Boolean> enableTaskerSupport = key("enableTaskerSupport", false);
    public final Preferences.Key<Boolean> externalBrowserTab = key("externalBrowserTab", false);
    public final Preferences.Key<Boolean> holdOnAddCall = key("holdOnAddCall", true);
    /** the JSON definition of the in-call action buttons, see {@link ActionButtonStorage} */
    public final Preferences.Key<String> inCallActionButtons = key("inCallActionButtons", "");
    public final Preferences.Key<Boolean> incomingCallFullscreen = key("incomingCallFullscreen", true);
    public final Preferences.Key<String> initialTab = key("initialTab", "keypad");
    public final Preferences.Key<String> invitationMode = key("invitationMode", "none");
    public final Preferences.Key<Boolean> isBusiness = key("isBusiness", false);
    public final Preferences.Key<String> lastKnownSsoToken = key("lastKnownSsoToken", "");
    public final Preferences.Key<Long> lastRateAppQuery = key("lastRateAppQuery", 0L);
    public final Preferences.Key<Integer> missedCount = key("missedCount", 0);
    public final Preferences.Key<String> outgoingCallBehavior = key("outgoingCallBehavior", "");
    public final Preferences.Key<Integer> rateAfterCallCount = key("rateAfterCallCount", 10);
    public final Preferences.Key<Boolean> rateAppEnabled = key("rateAppEnabled", false);
    public final Preferences.Key<Boolean> rebootStart = key("rebootStart", true);
    public final Preferences.Key<Boolean> recordAllCalls = key("recordAllCalls", false);
    public final Preferences.Key<Boolean> showAccountTitleInHistory = key("showAccountTitleInHistory", false);
    /** the web service giving a new SSO token, with the %placeholders% of the default account */
    public final Preferences.Key<String> ssoTokenUrl = key("ssoTokenUrl", "");
    public final Preferences.Key<String> tabOrder = key("tabOrder", "keypad,history,contacts");
    public final Preferences.Key<Integer> totalCallCount = key("totalCallCount", 0);
    public final Preferences.Key<Boolean> useLegacyStream = key("useLegacyStream", false);
    public final Preferences.Key<Boolean> usePersistentNotification = key("usePersistentNotification", true);
    public final Preferences.Key<String> userTabOrder = key("userTabOrder", "");
    public final Preferences.Key<Boolean> webCallbackAutoAnswer = key("webCallbackAutoAnswer", false);
    public final Preferences.Key<Boolean> writeToNativeHistory = key("writeToNativeHistory", false);

    /**
     * Callbacks by handle id, guarded by their own monitor; LinkedHashMap keeps the order of
     * addition, so they run in the order they were added.
     */
    private final Map<Long, Runnable> mSsoTokenCallbacks = new LinkedHashMap<>();
    /**
     * Handle ids are handed out in increasing order starting from 1.
     */
    private final AtomicLong mNextHandle = new AtomicLong(1);
    /**
     * A single observer for all callbacks: any change of the observed key runs every registered
     * SSO callback, whatever key is passed.
     */
    private final OnKeyChanged mSsoTokenObserver = key -> runSsoTokenCallbacks();
    /**
     * True while a fetch is in flight. It is read and written under the instance monitor because
     * it is set on the caller's thread and cleared on AndroidUtil.handler.
     */
    private boolean mSsoTokenRequested;
    /**
     * Cached storage parsed from inCallActionButtons, kept together with the definition string it
     * was parsed from.
     */
    private ActionButtonStorage mActionButtonStorage;
    private String mActionButtonDefinition;

    protected SoftphoneGuiContext() {
    }

    @NonNull
    public static SoftphoneGuiContext instance() {
        // The constructor is passed as the factory; a null result means the engine context does
        // not exist yet, and callers get an exception instead of null.
        final SoftphoneGuiContext instance = peekInstance(SoftphoneGuiContext.class, SoftphoneGuiContext::new);
        if (instance == null) {
            throw new IllegalStateException("The engine context is not created");
        }
        return instance;
    }

    public String replaceUrlParameters(String url, Xml account) {
        return replaceUrlParameters(url, account, Collections.emptyMap());
    }

    /**
     * Fills each %name% first from params, then from the account child of that name, and
     * URI-encodes the value. For example, "sip/%user%?x=1" with user "a b" gives "sip/a%20b?x=1".
     * A valid name with no value is removed. A percent sign with no closing percent is copied as
     * is, so "100%" stays unchanged. A null or empty url is returned as given.
     */
    public String replaceUrlParameters(String url, Xml account, Map<String, String> params) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        final StringBuilder result = new StringBuilder();
        int pos = 0;
        while (pos < url.length()) {
            final int start = url.indexOf('%', pos);
            final int end = start < 0 ? -1 : url.indexOf('%', start + 1);
            if (end < 0) {
                result.append(url, pos, url.length());
                break;
            }
            final String name = url.substring(start + 1, end);
            // For "%%user%": the first pair encloses an empty name, so only one "%" is copied and
            // the scan restarts at the second percent, which then opens "%user%" and gets it
            // filled.
            if (name.isEmpty() || !name.matches("[A-Za-z0-9_.\\-]+")) {
                // a literal percent sign or an escape, keep it
                result.append(url, pos, start + 1);
                pos = start + 1;
                continue;
            }
            result.append(url, pos, start);
            // Explicit params take precedence over the account's values.
            String value = params.get(name);
            if (value == null && account != null) {
                value = account.getChildValue(name);
            }
            if (value != null) {
                result.append(android.net.Uri.encode(value));
            }
            pos = end + 1;
        }
        return result.toString();
    }

    @NonNull
    public File pathFromId(String fileId, @Nullable String fileExt) {
        // Files live in a "files" folder under the app's files directory, which is created if
        // missing. The file name is the id, plus "." and the extension when one is given.
        final File dir = new File(cz.dorvezo.ali.AndroidUtil.getApplicationContext().getFilesDir(), "files");
        dir.mkdirs();
        return new File(dir, TextUtils.isEmpty(fileExt) ? fileId : fileId + "." + fileExt);
    }

    public void ensureTelephonyComponentsInValidState() {
        // Failures are logged and swallowed so the caller goes on.
        try {
            Application.getService(PhoneAccountService.class).trySync();
            // The native call log follows writeToNativeHistory only when that provider is
            // available.
            if (NativeCallLogProvider.Companion.isAvailable()) {
                Application.getService(NativeCallLogProvider.class).setActive(writeToNativeHistory.get());
            }
        } catch (RuntimeException e) {
            LOG.error("Failed to update the call integration: %s", e);
        }
    }

    public void ensureCallIntegrationInValidState() {
        // Any mode other than "off" on a device that cannot support call integration is switched
        // to "off", and this happens before the telephony components are brought in line.
        if (!"off".equals(callIntegrationMode.get()) && !TelecomUtil.canSupportCallIntegration()) {
            LOG.info("Call integration is not supported by the device, turning it off");
            callIntegrationMode.set("off");
        }
        ensureTelephonyComponentsInValidState();
    }

    public void ensureApplicationHasManagedAccount() {
        // Nothing is done when a system-managed phone account already exists. Otherwise the phone
        // account mode is switched, and failures of either kind are only logged.
        if (TelecomUtil.findSystemManagedPhoneAccountHandle().isPresent()) {
            return;
        }
        try {
            Application.getService(PhoneAccountService.class)
                    .changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.SystemManaged);
        } catch (PhoneAccountService.PhoneAccountException | RuntimeException e) {
            LOG.error("Failed to register the managed phone account: %s", e);
        }
    }

    public void ensureOutgoingCallHandlingInValidState() {
        // CallRedirectionServiceImp is updated only on API level Q and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CallRedirectionServiceImp.updatePreferences();
        }
    }

    @NonNull
    public synchronized ActionButtonStorage getActionButtonStorage() {
        final String definition = inCallActionButtons.get();
        // The storage is parsed again only when the stored definition differs from the one it was
        // built from, so repeated calls with unchanged settings return the same object.
        // Synchronization keeps the storage and its definition matching.
        if (mActionButtonStorage == null || !TextUtils.equals(definition, mActionButtonDefinition)) {
            mActionButtonStorage = new ActionButtonStorage(definition);
            mActionButtonDefinition = definition;
        }
        return mActionButtonStorage;
    }

    @NonNull
    public QuickDialUtil.Storage getQuickDialStorage() {
        return QuickDialUtil.getStorage();
    }

    public void executeDtmfCommand(@NonNull CallEvent call, @Nullable String command) {
        if (TextUtils.isEmpty(command)) {
            return;
        }
        // The characters ',', ';', 'p', 'P', 'w' and 'W' add a 2000 ms pause. Each accepted digit
        // is scheduled at the current delay and moves it 250 ms on, so "12,3" plays '1' at 0 ms,
        // '2' at 250 ms and '3' at 2500 ms.
        long delay = 0;
        for (char c : command.toCharArray()) {
            if (",;pPwW".indexOf(c) >= 0) {
                delay += DTMF_PAUSE_MS;
                continue;
            }
            final char digit = Character.toUpperCase(c);
            // Lowercase a to d pass after upper-casing; any other character is skipped without
            // taking time.
            if ("0123456789*#ABCD".indexOf(digit) < 0) {
                continue;
            }
            AndroidUtil.handler.postDelayed(() -> {
                // The call state is checked when each tone falls due, so no tone is sent once the
                // call is no longer established; each tone is switched off DTMF_TONE_MS later.
                if (Instance.Calls.getState(call) == Call.State.Established) {
                    Instance.Audio.dtmfOn((byte) digit);
                    AndroidUtil.handler.postDelayed(Instance.Audio::dtmfOff, DTMF_TONE_MS);
                }
            }, delay);
            delay += DTMF_TONE_MS + DTMF_GAP_MS;
        }
    }

    public boolean isCurrentWifiSSIDAllowed(String accountId) {
        final String allowed = getAccountValue(accountId, "allowedWifiSSIDs");
        // An account with no allowed list, or a network other than Wi-Fi, is always allowed.
        if (TextUtils.isEmpty(allowed) || Instance.Network.get() != Network.Wifi) {
            return true;
        }
        final String ssid = getCurrentWifiSSID();
        if (ssid == null) {
            // the network name is not known, e.g. without the location permission
            return true;
        }
        // The list is comma-separated, and each name is trimmed and compared case-sensitively with
        // the current SSID, so " Office , Home" allows "Home" but not "home".
        for (String name : allowed.split(",")) {
            if (name.trim().equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCommunicationAllowed(String accountId) {
        final String allowed = getAccountValue(accountId, "allowedNetworks");
        final Network network = Instance.Network.get();
        // An empty list or no network allows communication. Otherwise the list holds network names
        // matched against Network.name() ignoring case, so "wifi" matches Network.Wifi.
        if (TextUtils.isEmpty(allowed) || network == Network.None) {
            return true;
        }
        for (String name : allowed.split(",")) {
            if (name.trim().equalsIgnoreCase(network.name())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static String getAccountValue(String accountId, String name) {
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        // The account is closed after reading by try-with-resources. An empty id or a missing
        // account gives null, which both callers treat as no restriction.
        try (AccountXml account = Instance.Registration.getAccount(accountId)) {
            return account == null ? null : account.getString(name);
        }
    }

    @Nullable
    @SuppressWarnings("deprecation")
    private static String getCurrentWifiSSID() {
        final WifiManager wifi = (WifiManager) AndroidUtil.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        final WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        final String ssid = info == null ? null : info.getSSID();
        // WifiManager reports UNKNOWN_SSID when the name cannot be read, and that is treated the
        // same as no name.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // The platform wraps a UTF-8 network name in double quotes, and those quotes are removed
        // here; a single '"' character is kept as is.
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    public boolean isSsoTokenExpired() {
        final String token = lastKnownSsoToken.get();
        if (TextUtils.isEmpty(token)) {
            return true;
        }
        // A JWT consists of dot-separated header, payload and signature, and the payload is the
        // second part.
        final String[] parts = token.split("\\.");
        if (parts.length < 2) {
            // not a JWT, its expiry is not known
            return false;
        }
        try {
            // JWT parts use URL-safe Base64 without padding.
            final String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8);
            final Json json = Json.parse(payload);
            final Json.Dict claims = json == null ? null : json.asDict();
            final Json exp = claims == null ? null : claims.get("exp");
            if (exp == null) {
                return false;
            }
            // exp is in seconds since the epoch, given as a number or a numeric string. The token
            // counts as expired from SSO_TOKEN_MARGIN_S before it: with exp 1000 and now at 975.0
            // s, 1000 <= 1005 gives expired.
            final double expiry = exp.isString() ? Double.parseDouble(exp.asString()) : exp.asDouble();
            return expiry <= System.currentTimeMillis() / 1000.0 + SSO_TOKEN_MARGIN_S;
        } catch (RuntimeException e) {
            LOG.warning("Unreadable SSO token: %s", e);
            return true;
        }
    }

    public void requestSsoToken() {
        final String url;
        try (AccountXml account = Instance.Registration.getDefaultAccount()) {
            // Placeholders come from the default account; when there is none, every placeholder
            // not in params is removed.
            url = replaceUrlParameters(ssoTokenUrl.get(), account == null ? null : account.getXml());
        }
        if (TextUtils.isEmpty(url)) {
            LOG.warning("No web service for SSO tokens");
            return;
        }
        synchronized (this) {
            // At most one fetch runs at a time; a call made during a fetch returns without queuing
            // another.
            if (mSsoTokenRequested) {
                return;
            }
            mSsoTokenRequested = true;
        }
        new Thread(() -> {
            final String token = fetchSsoToken(url);
            // The result is handled on AndroidUtil.handler. The flag is cleared first, so a failed
            // fetch still allows a new request.
            AndroidUtil.handler.post(() -> {
                synchronized (this) {
                    mSsoTokenRequested = false;
                }
                if (TextUtils.isEmpty(token)) {
                    return;
                }
                // A token equal to the stored one is not stored again; the callbacks are run
                // directly so that callers waiting on the request are still notified.
                if (token.equals(lastKnownSsoToken.get())) {
                    runSsoTokenCallbacks();
                } else {
                    // the change of the key runs the callbacks
                    lastKnownSsoToken.set(token);
                }
            });
        }, "SsoTokenRequest").start();
    }

    @Nullable
    private String fetchSsoToken(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", getUserAgent());
            // Any status outside 200 to 299 gives null.
            if (connection.getResponseCode() / 100 != 2) {
                LOG.warning("SSO token request failed: %d", connection.getResponseCode());
                return null;
            }
            final StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined without separators.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    body.append(line);
                }
            }
            final String text = body.toString().trim();
            // A body starting with '{' is read as a JSON object and its "token" field is returned,
            // or null if that field is missing; any other body is the token itself.
            if (text.startsWith("{")) {
                final Json json = Json.parse(text);
                final Json token = json == null || json.asDict() == null ? null : json.asDict().get("token");
                return token == null ? null : token.asString();
            }
            return text;
        } catch (IOException | RuntimeException e) {
            LOG.warning("SSO token request failed: %s", e);
            return null;
        } finally {
            // The connection is released on every path, including failures.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @NonNull
    public Handle addSsoTokenChangeCallback(@NonNull Runnable callback) {
        final long id = mNextHandle.getAndIncrement();
        synchronized (mSsoTokenCallbacks) {
            mSsoTokenCallbacks.put(id, callback);
        }
        // The same observer is registered on every addition.
        register(mSsoTokenObserver, lastKnownSsoToken);
        // Closing the handle removes only this callback; the observer stays registered.
        return new Handle(id, () -> {
            synchronized (mSsoTokenCallbacks) {
                mSsoTokenCallbacks.remove(id);
            }
        });
    }

    private void runSsoTokenCallbacks() {
        final Runnable[] callbacks;
        synchronized (mSsoTokenCallbacks) {
            // The callbacks are copied under the lock and run outside it. A callback may therefore
            // add or remove callbacks without disturbing the loop, and a callback removed
            // meanwhile still runs this time.
            callbacks = mSsoTokenCallbacks.values().toArray(new Runnable[0]);
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
