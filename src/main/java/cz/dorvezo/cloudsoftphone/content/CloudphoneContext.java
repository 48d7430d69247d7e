/*
 * Adds the Cloud Softphone preference keys to the shared GUI context and keeps the provisioning
 * documents as XML files in the application's private "data" directory. instance returns the
 * context obtained through peekInstance and throws when there is none yet. The static file helpers
 * work without an instance: store writes or deletes a document, load reads one back or gives null,
 * and releaseSecretMatches reads the global document on each call. The remaining methods correct
 * or reset settings held in preferences.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The settings of the Cloud Softphone, on top of the {@link SoftphoneGuiContext} ones, and the documents its
 * provisioning brings: the external provisioning of the cloud account, the global one of the cloud and the theme.
 */
public class CloudphoneContext extends SoftphoneGuiContext {
    private static final Log LOG = new Log(CloudphoneContext.class);

    private static final String EXTERNAL_PROVISIONING_FILE = "externalProvisioning.xml";
    private static final String GLOBAL_EXTERNAL_PROVISIONING_FILE = "globalExternalProvisioning.xml";
    private static final String THEME_ZIP_FILE = "cloudtheme.zip";

    /** the Cloud ID the application is provisioned from; a trailing '*' marks a test provisioning */
    public final Preferences.Key<String> provCode = key("provCode", "");
    /** the username and password of the cloud account, which the provisioning is downloaded again with */
    public final Preferences.Key<String> provUsername = key("provUsername", "");
    public final Preferences.Key<String> provPassword = key("provPassword", "");
    /** whether the application resets itself once it has no account left */
    public final Preferences.Key<Boolean> resetOnAccountsLost = key("resetOnAccountsLost", false);

    protected CloudphoneContext() {
    }

    @NonNull
    public static CloudphoneContext instance() {
        final CloudphoneContext instance = peekInstance(CloudphoneContext.class, CloudphoneContext::new);
        if (instance == null) {
            throw new IllegalStateException("The engine context is not created");
        }
        return instance;
    }

    public static boolean isInitialized() {
        return Instance.preferences != null;
    }

    private static File dataDir() {
        // Mode 0 is Context.MODE_PRIVATE; getDir creates the directory when it is missing.
        return AndroidUtil.getApplicationContext().getDir("data", 0);
    }

    public static void setExternalProvisioning(@Nullable Xml externalProvisioning) {
        store(new File(dataDir(), EXTERNAL_PROVISIONING_FILE), externalProvisioning);
    }

    public static void setGlobalExternalProvisioning(@Nullable Xml globalExternalProvisioning) {
        store(new File(dataDir(), GLOBAL_EXTERNAL_PROVISIONING_FILE), globalExternalProvisioning);
    }

    private static void store(File file, @Nullable Xml xml) {
        // A null document deletes any saved copy, so a later load returns null.
        if (xml == null) {
            file.delete();
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged, so callers are not told about it.
            LOG.error("Failed to save %s: %s", file.getName(), e);
        }
    }

    @Nullable
    private static Xml load(String name) {
        final File file = new File(dataDir(), name);
        // Gives null for a missing file or a directory of that name; an unreadable file also gives
        // null below.
        if (!file.isFile()) {
            return null;
        }
        try {
            return Xml.parse(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    @NonNull
    public static File getDownloadedThemeZip() {
        // Returns only the path; the file may not exist.
        return new File(dataDir(), THEME_ZIP_FILE);
    }

    public static boolean releaseSecretMatches(@Nullable String releaseSecret) {
        final Xml global = load(GLOBAL_EXTERNAL_PROVISIONING_FILE);
        final String expected = global == null ? null : global.getChildValue("releaseSecret");
        // Returns false when either side is empty, including when the global provisioning was
        // never saved or has no releaseSecret.
        if (TextUtils.isEmpty(releaseSecret) || TextUtils.isEmpty(expected)) {
            return false;
        }
        // MessageDigest.isEqual compares without stopping at the first differing byte. Only the
        // stored value is trimmed, so " abc" does not match a stored "abc".
        return MessageDigest.isEqual(releaseSecret.getBytes(StandardCharsets.UTF_8),
                expected.trim().getBytes(StandardCharsets.UTF_8));
    }

    public void ensureICMInValidState() {
        final String mode = incomingCallsMode.get();
        // Any value other than the three known modes is replaced by the key's default.
        if (!"push".equals(mode) && !"keepAwake".equals(mode) && !"off".equals(mode)) {
            LOG.warning("Unknown incoming calls mode %s", mode);
            incomingCallsMode.reset();
        }
        // Runs after the reset, so it also covers the default value; "push" without push
        // notifications falls back to "keepAwake".
        if ("push".equals(incomingCallsMode.get()) && !pushNotificationsEnabled.get()) {
            incomingCallsMode.set("keepAwake");
        }
    }

    public void resetOutgoingCallHandling() {
        catchNewNativeOutgoingCall.reset();
        catchNewNativeOutgoingCallAction.reset();
        outgoingCallBehavior.reset();
    }

    @Override
    public void requestSsoToken() {
        // Without an SSO token URL, the provisioning is downloaded again instead of asking for a
        // token.
        if (TextUtils.isEmpty(ssoTokenUrl.get())) {
            CloudphoneApplication.instance().reprovision();
        } else {
            super.requestSsoToken();
        }
    }
}
