/*
 * Bridges the softphone application with the cloud provisioning flow and its native layer, with
 * native hooks marked @JNI. onProvisioned and onReset switch the app between the provisioned and
 * unprovisioned states: they load or clear provisioning data, reload the theme, reset call
 * handling and toggle launcher aliases through setAliases. onLibraryLoaded and onTerminated both
 * run resetIfRequested, so a reset requested through requestReset takes effect at the next library
 * load or termination. getInitialScreen lazily parses and caches the bundled initialScreen.xml,
 * which also feeds the troubleshooting settings.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.LoginActivityBase;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.call.CallRedirectionServiceImp;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.ThemeUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.TroubleshootingSetting;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class CloudphoneApplication extends SoftphoneApplication {

    @JNI
    public static CloudphoneApplication instance() {
        return (CloudphoneApplication)AndroidUtil.getApplicationContext();
    }

    protected static class ExtProvAgent extends Pointer {
        @JNI
        ExtProvAgent() {
        }
    }

    @JNI
    private ExtProvAgent mExtProvAgent;

    private final AtomicReference<Object> mInitialScreenCache = new AtomicReference<>();

    /**
     * The theme path is set before the downloaded theme zip is extracted and the theme is
     * reloaded. The component aliases are enabled before start() runs, and the telephony and ICM
     * checks run last.
     */
    public void onProvisioned(Xml externalProvisioning, Xml globalExternalProvisioning) {
        CloudphoneContext.setExternalProvisioning(externalProvisioning);
        CloudphoneContext.setGlobalExternalProvisioning(globalExternalProvisioning);
        PROPERTIES.setProperty("theme_path", new File(Path.data(), "cloudtheme").getAbsolutePath());
        ThemeUtil.extract(CloudphoneContext.getDownloadedThemeZip());
        Theme.instance().reload();
        setAliases(true);
        start();
        CloudphoneContext.instance().ensureTelephonyComponentsInValidState();
        CloudphoneContext.instance().ensureICMInValidState();
    }

    /**
     * The phone account is switched to mode None inside its own try block, so a failure there is
     * logged and swallowed and the aliases are still turned off.
     */
    public void onReset() {
        // Stop playing ringtone
        RingtoneHandler.getInstance().reset();
        QuickDialUtil.reset();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Outgoing call handling is reset only on Android Q or later, and only once the
            // context exists, because CloudphoneContext.instance() is not safe to call before
            // that.
            if(CloudphoneContext.isInitialized()) {
                CloudphoneContext.instance().resetOutgoingCallHandling();
            }
            CallRedirectionServiceImp.updatePreferences();
        }

        try {
            getService(PhoneAccountService.class).changePhoneAccountMode(
                    PhoneAccountService.PhoneAccountMode.None);
        } catch (Throwable e) {
            LOG.error(e);
        }


        setAliases(false);
    }

    /**
     * The two command aliases follow the provisioned flag and the content alias takes the opposite
     * value, so the two sides are never enabled together.
     */
    private void setAliases(boolean provisioned) {
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", provisioned);
        Util.enableComponent("cz.dorvezo.cloudsoftphone.UrlCommandAlias", provisioned);
        Util.enableComponent(CloudSoftphoneApplication.ALIAS_CONTENT, !provisioned);
    }

    @Override
    protected void onLibraryLoaded() {
        super.onLibraryLoaded();
        // Any pending reset runs before the aliases are synced, so isProvisioned() reflects the
        // state after that reset. The same check is registered to run again on termination.
        resetIfRequested();

        setAliases(isProvisioned());
        onTerminated.add((Application.OnTerminated)this::resetIfRequested);
    }

    @Override
    public void onStart() {
        PROPERTIES.setProperty("theme_path", new File(Path.data(), "cloudtheme").getAbsolutePath());

        super.onStart();
    }

    @Override
    public boolean isProviderListAvailable() {
        return false;
    }

    /**
     * Parsing failures never return null: a null parse result becomes a RuntimeException and an
     * IOException becomes an IllegalStateException. Callers get a screen whose strings have
     * already been filled in by native code, or an exception.
     */
    public InitialScreen loadInitialScreen() {
        final Xml initialScreenXml;
        try {
            initialScreenXml = Xml.parse(getAssets().open("initialScreen.xml"));
            if (initialScreenXml == null) {
                throw new RuntimeException("Failed to parse initial screen XML");
            }

            final InitialScreen initialScreen = new InitialScreen(initialScreenXml);
            propagateInitialScreenStrings(initialScreen);

            return initialScreen;
        } catch (IOException e) {
            LOG.error("Failed to load initial screen XML: %s", e);
            throw new IllegalStateException(e);
        }
    }
    @JNI
    public native void propagateInitialScreenStrings(InitialScreen screen);

    /**
     * Double-checked lazy load: the lock is taken only while the cache is empty. A load that
     * throws leaves the cache empty, so the next call tries again.
     */
    public InitialScreen getInitialScreen() {
        Object initialScreen = mInitialScreenCache.get();
        if (initialScreen == null) {
            synchronized (mInitialScreenCache) {
                initialScreen = mInitialScreenCache.get();
                if (initialScreen == null) {
                    initialScreen = loadInitialScreen();
                    mInitialScreenCache.set(initialScreen);
                }
            }
        }

        // If the cache holds a reference to itself, that value is treated as a marker for "no
        // screen" and null is returned instead.
        return (InitialScreen)(initialScreen == mInitialScreenCache ? null : initialScreen);
    }

    @Override
    public TroubleshootingSetting getTroubleshootingSetting() {
        return getInitialScreen().troubleshooting.toTroubleshootingSetting();
    }

    @JNI
    public void onReprovisioningResult(boolean success) {
        LOG.debug("reprovisioning done");
        Theme.instance().reload();

        Context context = AndroidUtil.getContext();
        // A Snackbar is shown only when the activity's content view is a CoordinatorLayout or a
        // direct child of one. In every other case, including when the current context is not an
        // Activity, a long toast shows the same message.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            View contentView = activity.getContentView();
            if (contentView != null
                && (contentView instanceof CoordinatorLayout
                || contentView.getParent() instanceof CoordinatorLayout)
                ) {
                Snackbar snackbar = Snackbar.make(contentView,
                    success ? R.string.reprovisioning_successfully_completed : R.string.reprovisioning_failed,
                    Snackbar.LENGTH_LONG);
                ViewUtil.applyFontToSnackbar(snackbar);
                snackbar.show();
            } else {
                ToastUtil.longToast(success ? R.string.reprovisioning_successfully_completed : R.string.reprovisioning_failed);
            }
        } else {
            ToastUtil.longToast(success ? R.string.reprovisioning_successfully_completed : R.string.reprovisioning_failed);
        }
    }

    public File getProvisioningFile() {
        // getDir with mode 0 (MODE_PRIVATE) gives the app-private "data" directory. The file's
        // existence is what isProvisioned() checks.
        return new File(this.getDir("data", 0), "provisioning.xml");
    }

    @Override
    @JNI
    public native void createContext(Xml externalProvisioning);

    @Override
    public boolean isProvisioned() {
        Activity topActivity = Activity.getLast();
        // Reports unprovisioned while the top activity is a login screen that is still downloading
        // provisioning, even if provisioning.xml already exists from before.
        if (topActivity instanceof LoginActivityBase && ((LoginActivityBase)topActivity).isDownloadingProvisioning()) {
            LOG.debug("We are currently downloading provisioning.");
            return false;
        }

        return getProvisioningFile().exists();
    }

    @Override
    public boolean isTestProvisioning() {
        // Provisioning counts as test provisioning when the provisioning code ends with "*". It is
        // always false before Instance.preferences is set.
        return Instance.preferences == null ? false : CloudphoneContext.instance().provCode.get().endsWith("*");
    }

    @Override
    public boolean isTestBuild() {
        final String releaseSecret = AndroidUtil.getReleaseSecret();
        // Any release secret that does not match, including a missing one, marks the build as a
        // test build.
        return !CloudphoneContext.releaseSecretMatches(releaseSecret);
    }

    @JNI
    public native void reprovision();

    @JNI
    public native void requestReset();

    @JNI
    public native void resetIfRequested();

    @Override
    public void onTerminated() {
        resetIfRequested();
    }

    @Override
    public Typeface getFont(FontFace face) {
        final String font;
        // LIGHT maps to font_light and MEDIUM to font_bold. Every other face maps to font_regular.
        switch (face) {
            case LIGHT:
                font = "font_light";
                break;
            case MEDIUM:
                font = "font_bold";
                break;
            default:
                font = "font_regular";
                break;
        }

        // Get font from theme, fall back to super implementation if resource is not defined
        int fontResId = getResources().getIdentifier(font, "font", getPackageName());
        // getIdentifier returns 0 when the theme defines no such font resource, and in that case
        // the superclass font is used.
        return fontResId > 0 ? ResourcesCompat.getFont(this, fontResId) : super.getFont(face);
    }

    @Override
    public boolean doResetIfNeeded(Context context) {
        // A forced reset starts only when resetOnAccountsLost is set and no registration accounts
        // remain. Returning true tells the caller that the reset screen was launched.
        if (CloudphoneContext.instance().resetOnAccountsLost.get() && Instance.Registration.getAccountCount() <= 0) {
            // Show reset activity screen
            context.startActivity(new Intent(context, ResetActivity.class).setAction(ResetActivity.FORCE_RESET_APP_ACTION));
            return true;
        } else {
            return false;
        }
    }
}
