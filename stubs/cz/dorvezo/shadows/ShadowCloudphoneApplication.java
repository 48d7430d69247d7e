// Stand-in for the libsoftphone engine's side of CloudphoneApplication (its native context, reprovisioning and reset).
package cz.dorvezo.shadows;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialDownloader;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;

/**
 * createContext creates the engine context from the provisioning and hands the engine the app's call handling. Reprovisioning
 * downloads the provisioning from the provisioning server again and reports the result to the app.
 * A requested reset calls back the app's onReset and wipes the app's data directory and the engine's settings when the app starts or terminates.
 */
@Implements(className = "cz.dorvezo.cloudsoftphone.app.CloudphoneApplication")
public class ShadowCloudphoneApplication extends ShadowApplication {
    private static final String RESET_STORE = "libsoftphone.reset";
    private static final String RESET_REQUESTED = "requested";

    @RealObject
    private Application mRealApplication;

    public ShadowCloudphoneApplication() {
        Instance.deinit();
        Instance.library = null;
        ReflectionHelpers.<java.util.List<?>>getField(cz.dorvezo.app.Application.listeners, "mListeners").clear();
    }

    /** The login screen's texts become the engine's translations of their names (initialScreen_title, ...). */
    @Implementation
    public void propagateInitialScreenStrings(cz.dorvezo.cloudsoftphone.InitialScreen screen) {
        String[][] texts = {{"title", screen.title}, {"text", screen.text}, {"cloudIdHint", screen.cloudIdHint},
                {"usernameHint", screen.usernameHint}, {"passwordHint", screen.passwordHint},
                {"loginButton", screen.loginButton}};
        for (String[] text : texts) {
            if (!text[1].isEmpty()) ShadowNativeTranslations.sProvided.put("initialScreen_" + text[0], text[1]);
        }
    }

    /** The engine gets the app's side of the call handling with the context. */
    @Implementation
    public void createContext(Xml externalProvisioning) {
        Instance.init(mRealApplication, externalProvisioning);
        Instance.Calls.setAppInterface(new cz.dorvezo.softphone.content.SoftphoneCallHandlerAppInterface());
    }

    /**
     * Downloads the provisioning again, as the login did, with the Cloud ID, username and password that the login
     * stored; the new provisioning replaces the saved one and the engine reloads its accounts from it.
     */
    @Implementation
    public void reprovision() {
        final CloudphoneContext settings = CloudphoneContext.instance();
        final CloudphoneApplication app = (CloudphoneApplication) mRealApplication;
        new InitialDownloader(app.getInitialScreen()).download(settings.provCode.get(), settings.provUsername.get(),
                settings.provPassword.get(), new InitialDownloader.Callback() {
                    @Override
                    public void onDownloaded(Xml provisioning, String text) {
                        try {
                            Files.write(app.getProvisioningFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            onFailed(e.toString());
                            return;
                        }
                        Instance.init(mRealApplication, provisioning);
                        Instance.Registration.updateAll();
                        app.onReprovisioningResult(true);
                    }

                    @Override
                    public void onFailed(String reason) {
                        new cz.dorvezo.ali.Log(ShadowCloudphoneApplication.class).warning("Reprovisioning failed: %s", reason);
                        app.onReprovisioningResult(false);
                    }
                });
    }

    @Implementation
    public void requestReset() {
        store().edit().putBoolean(RESET_REQUESTED, true).commit();
    }

    @Implementation
    public void resetIfRequested() {
        if (!store().getBoolean(RESET_REQUESTED, false)) return;
        // the engine calls the app back while its context stands (at the start there is none: the app's start does it)
        if (Instance.preferences != null) ((cz.dorvezo.cloudsoftphone.app.CloudphoneApplication) mRealApplication).onReset();
        Instance.deinit();
        delete(mRealApplication.getDir("data", Context.MODE_PRIVATE), false);
        for (String name : new String[]{"libsoftphone", "libsoftphone.accounts"}) {
            mRealApplication.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
        store().edit().clear().commit();
    }

    private SharedPreferences store() {
        return mRealApplication.getSharedPreferences(RESET_STORE, Context.MODE_PRIVATE);
    }

    private static void delete(File file, boolean self) {
        final File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child, true);
        if (self) file.delete();
    }
}
