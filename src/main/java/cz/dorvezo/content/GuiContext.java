/*
 * Holds the UI settings as preference keys, each added to mKeys by key() while the field
 * initializers run. One static instance is kept per engine preferences object: peekInstance builds
 * a new one when the preferences change, or when a different GuiContext type is asked for. A
 * single static SettingsObserver runs checkChanges on the current instance whenever the engine's
 * settings change. checkChanges compares each watched key with mLastValues and notifies listeners
 * outside the lock. register() and onInitialized() seed mLastValues, so listeners hear only of
 * values that differ from the snapshot.
 */
package cz.dorvezo.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.GsmCallUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The settings of the application's user interface. Each setting is a key of the engine's
 * {@linkplain Instance#preferences preferences}, so it is provisioned, persisted and reset like them.
 * The object lives as long as the engine context; {@link #instance()} makes a new one for each context.
 *
 * <p>Listeners {@linkplain #register(OnKeyChanged, Preferences.Key[]) registered} for keys are told
 * when the value of a key changes.
 */
public class GuiContext {

    private static final Log LOG = new Log(GuiContext.class);

    /** name of the engine's event history database, in the application's database directory */
    private static final String EVENT_HISTORY_DATABASE = "event_history.db";

    /**
     * Called once per changed key, on the thread that delivered the settings change, without this
     * object's lock held.
     */
    public interface OnKeyChanged {
        void onKeyChanged(Preferences.Key<?> key);
    }

    /**
     * Read and written only while holding the GuiContext.class lock: peekInstance is a static
     * synchronized method, and the observer synchronizes on the class.
     */
    private static GuiContext sInstance;
    /**
     * The one observer looks up sInstance at delivery time, so it always reaches the current
     * instance rather than the one that registered it.
     */
    private static final SettingsObserver sObserver = new SettingsObserver();

    /**
     * Captured at construction. peekInstance and the observer compare it with Instance.preferences
     * to tell whether this object belongs to the current engine context.
     */
    private final Preferences mPreferences = Instance.preferences;
    /**
     * Filled in declaration order as fields initialize, and any subclass keys come after. That
     * order is the order in which checkChanges notifies.
     */
    private final Map<String, Preferences.Key<?>> mKeys = new LinkedHashMap<>();
    /** listeners by key name; the listeners under null want every key */
    private final Map<String, List<OnKeyChanged>> mListeners = new HashMap<>();
    /**
     * The last value seen for each key name. A name with no entry counts as changed on the next
     * check, whatever its value.
     */
    private final Map<String, Object> mLastValues = new HashMap<>();
    private final CallHandler mCallHandler = new CallHandler();

    public final Preferences.Key<Boolean> eulaAgreed = key("eulaAgreed", false);
    public final Preferences.Key<Boolean> pushNotificationsEnabled = key("pushNotificationsEnabled", true);
    public final Preferences.Key<Boolean> remoteDebugWebview = key("remoteDebugWebview", false);
    public final Preferences.Key<Boolean> allowWebViewPermissions = key("allowWebViewPermissions", false);
    public final Preferences.Key<Boolean> recordingDisabled = key("recordingDisabled", false);
    public final Preferences.Key<Boolean> showDorvezo = key("showDorvezo", true);
    public final Preferences.Key<String> webUserAgent = key("webUserAgent", "");
    public final Preferences.Key<String> supportEmail = key("supportEmail", "");
    public final Preferences.Key<String> callIntegrationMode = key("callIntegrationMode", "off");
    public final Preferences.Key<String> catchNewNativeOutgoingCall = key("catchNewNativeOutgoingCall", "disabled");
    public final Preferences.Key<String> incomingCallsMode = key("incomingCallsMode", "push");
    public final Preferences.Key<Boolean> forwardingEnabled = key("forwardingEnabled", false);
    public final Preferences.Key<String> forwardingNumber = key("forwardingNumber", "");
    public final Preferences.Key<String> notificationTone = key("notificationTone", "");
    public final Preferences.Key<Integer> maxAccounts = key("maxAccounts", 10);
    public final Preferences.Key<Integer> mmmsgImageResolution = key("mmmsgImageResolution", 1920);
    public final Preferences.Key<Integer> mmmsgMaxImageSizeInKilobytes = key("mmmsgMaxImageSizeInKilobytes", 1024);
    public final Preferences.Key<Integer> volumeBoostMicrophone = key("volumeBoostMicrophone", 0);
    public final Preferences.Key<Integer> volumeBoostPlayback = key("volumeBoostPlayback", 0);
    public final Preferences.Key<String> tlsDisabledCipherSuites = key("tlsDisabledCipherSuites", "");
    public final Preferences.Key<String> tlsDisabledNamedEllipticCurves = key("tlsDisabledNamedEllipticCurves", "");
    public final Preferences.Key<String> sdesDisabledCipherSuites = key("sdesDisabledCipherSuites", "");
    public final Preferences.Key<String> dtlsDisabledCipherSuites = key("dtlsDisabledCipherSuites", "");

    protected GuiContext() {
        if (mPreferences == null) {
            throw new IllegalStateException("The engine context is not created");
        }
    }

    @NonNull
    public static GuiContext instance() {
        final GuiContext instance = peekInstance();
        // Throws instead of returning null, for callers that require an engine context.
        if (instance == null) {
            throw new IllegalStateException("The engine context is not created");
        }
        return instance;
    }

    @Nullable
    public static GuiContext peekInstance() {
        return peekInstance(GuiContext.class, GuiContext::new);
    }

    @Nullable
    protected static synchronized <T extends GuiContext> T peekInstance(Class<T> type, java.util.function.Supplier<T> factory) {
        if (Instance.preferences == null) {
            return null;
        }
        final GuiContext current = sInstance;
        if (current != null && current.mPreferences == Instance.preferences && type.isInstance(current)) {
            return type.cast(current);
        }
        final T created = factory.get();
        final GuiContext target = created;
        // When the old instance has the same preferences but another type, such as a subclass
        // being requested, its per-key listener lists are copied and its last values moved over,
        // so registrations survive the swap.
        if (current != null && current.mPreferences == Instance.preferences) {
            for (Map.Entry<String, List<OnKeyChanged>> entry : current.mListeners.entrySet()) {
                target.mListeners.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            target.mLastValues.putAll(current.mLastValues);
        }
        // The replaced instance gets no further notifications, because the observer only reaches
        // sInstance.
        sInstance = created;
        return created;
    }

    protected <T> Preferences.Key<T> key(String name, T defaultValue) {
        // The key is bound to this object's preferences. Its name is recorded so checkChanges
        // watches it, and a repeated name replaces the earlier map entry.
        final Preferences.Key<T> key = mPreferences.new Key<>(name, defaultValue);
        mKeys.put(name, key);
        return key;
    }

    public void onInitialized() {
        // Snapshots every key so later changes are judged against the values at startup.
        Application.listeners.register(sObserver);
        synchronized (this) {
            for (Preferences.Key<?> key : mKeys.values()) {
                mLastValues.put(key.getName(), key.get());
            }
        }
    }

    public synchronized void register(OnKeyChanged listener, Preferences.Key<?>... keys) {
        // With no keys, the listener hears about every key and all keys are snapshotted; otherwise
        // only the named keys are. Snapshotting here means a listener is told only of changes made
        // after it registered.
        Application.listeners.register(sObserver);
        if (keys.length == 0) {
            addListener(null, listener);
            for (Preferences.Key<?> key : mKeys.values()) {
                mLastValues.put(key.getName(), key.get());
            }
            return;
        }
        for (Preferences.Key<?> key : keys) {
            addListener(key.getName(), listener);
            mLastValues.put(key.getName(), key.get());
        }
    }

    private void addListener(String name, OnKeyChanged listener) {
        // The null name holds the listeners for all keys, which HashMap allows. A listener already
        // listed under a name is not added twice.
        final List<OnKeyChanged> list = mListeners.computeIfAbsent(name, n -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    private void checkChanges() {
        final Map<Preferences.Key<?>, List<OnKeyChanged>> changes = new LinkedHashMap<>();
        // Changes are collected under the lock and delivered after it. A listener that calls
        // register() therefore cannot modify mListeners while it is being iterated.
        synchronized (this) {
            final List<OnKeyChanged> all = mListeners.getOrDefault(null, new ArrayList<>());
            for (Preferences.Key<?> key : mKeys.values()) {
                // Listeners for all keys come first, then the key's own, without duplicates, so a
                // listener registered both ways is called once per key.
                final List<OnKeyChanged> listeners = new ArrayList<>(all);
                final List<OnKeyChanged> own = mListeners.get(key.getName());
                if (own != null) {
                    for (OnKeyChanged l : own) {
                        if (!listeners.contains(l)) listeners.add(l);
                    }
                }
                // Keys nobody listens to are not read, and their last value stays unchanged.
                if (listeners.isEmpty()) continue;
                final Object value = key.get();
                // For example, a stored false that now reads true is stored as true and reported;
                // an equal value is skipped.
                if (mLastValues.containsKey(key.getName()) && Objects.equals(mLastValues.get(key.getName()), value)) continue;
                mLastValues.put(key.getName(), value);
                changes.put(key, listeners);
            }
        }
        for (Map.Entry<Preferences.Key<?>, List<OnKeyChanged>> change : changes.entrySet()) {
            for (OnKeyChanged listener : change.getValue()) {
                listener.onKeyChanged(change.getKey());
            }
        }
    }

    public String getUserAgent() {
        // Produces a string like "Name/1.0 (Android 14)" from the app name, its version and the OS
        // release.
        return AndroidUtil.getApplicationName() + "/" + getVersionName() + " (Android " + android.os.Build.VERSION.RELEASE + ")";
    }

    private static String getVersionName() {
        try {
            return AndroidUtil.getApplicationContext().getPackageManager()
                    .getPackageInfo(AndroidUtil.getApplicationId(), 0).versionName;
        } catch (Exception e) {
            // Any failure to read the package version gives "0".
            return "0";
        }
    }

    public String getEventHistoryBackupFilePath() {
        // Uses the app's external files directory when it is available, otherwise its internal
        // files directory.
        return new File(AndroidUtil.getApplicationContext().getExternalFilesDir(null) != null
                ? AndroidUtil.getApplicationContext().getExternalFilesDir(null)
                : AndroidUtil.getApplicationContext().getFilesDir(), "event_history_backup.db").getPath();
    }

    public boolean restoreEventHistory() {
        // Returns false when the backup is missing or empty, the database directory cannot be
        // made, the copy fails or the rename fails.
        final File backup = new File(getEventHistoryBackupFilePath());
        if (!backup.isFile() || backup.length() == 0) {
            LOG.warning("No event history backup at %s", backup);
            return false;
        }
        final File database = AndroidUtil.getApplicationContext().getDatabasePath(EVENT_HISTORY_DATABASE);
        final File parent = database.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // The copy goes to a temporary file beside the database and then replaces it by rename, so
        // a failed copy never leaves a half-written database.
        final File temp = new File(database.getPath() + ".restore");
        try (InputStream in = new FileInputStream(backup); OutputStream out = new FileOutputStream(temp)) {
            final byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            LOG.error("Failed to restore the event history: %s", e);
            temp.delete();
            return false;
        }
        // The temporary file is removed when it cannot take the database's place.
        if (!temp.renameTo(database)) {
            temp.delete();
            return false;
        }
        return true;
    }

    @NonNull
    public CallHandler getCallHandler() {
        return mCallHandler;
    }

    public static class CallHandler {
        private static final String DIAL_ACTION_VIDEO_CALL = "videoCall";
        private static final String DIAL_ACTION_GSM_CALL = "gsmCall";

        public void call(@NonNull CallEvent call, @Nullable String accountId, @Nullable DialAction dialAction) {
            // An empty or null dial action is treated as a voice call.
            final String action = DialAction.isEmpty(dialAction) ? DialAction.VOICE_CALL.toString() : dialAction.toString();
            if (DIAL_ACTION_GSM_CALL.equals(action)) {
                final String uri = call.getRemoteUser() == null ? null : call.getRemoteUser().getTransportUri();
                if (uri != null) {
                    // The scheme and host are stripped before dialing the phone's native dialer,
                    // so "sip:123@host" dials "123". This path never posts to the engine and
                    // ignores the account.
                    GsmCallUtil.dialGsm(uri.replaceFirst("^(sip|sips|tel):", "").replaceFirst("@.*$", ""));
                }
                return;
            }
            if (accountId != null) {
                call.setAccount(accountId);
            }
            // A non-zero result from posting the event is logged and ends the call attempt here.
            final int result = Instance.Events.post(call);
            if (result != 0) {
                LOG.warning("Failed to place the call from %s: %d", accountId, result);
                return;
            }
            if (DIAL_ACTION_VIDEO_CALL.equals(action)) {
                // Video media is requested only after the call was posted successfully.
                Instance.Calls.setDesiredMedia(call, new Call.DesiredMedia(true, true));
            }
        }
    }

    private static final class SettingsObserver implements Listeners.OnSettingsChanged {
        @Override
        public void onSettingsChanged() {
            final GuiContext instance;
            // Only the read of sInstance is locked; checkChanges runs outside the class lock. An
            // instance left over from an earlier engine context is skipped.
            synchronized (GuiContext.class) {
                instance = sInstance;
            }
            if (instance != null && instance.mPreferences == Instance.preferences) {
                instance.checkChanges();
            }
        }
    }
}
