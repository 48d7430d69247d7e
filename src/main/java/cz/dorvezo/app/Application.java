package cz.dorvezo.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.RemoteMessage;
import com.jakewharton.processphoenix.ProcessPhoenix;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.TerminateTask;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.res.ResourcesProvider;
import cz.dorvezo.util.CampaignUtil;
import cz.dorvezo.util.TroubleshootingSetting;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Softphone Application. This is the entry point for your
 * program. Every Softphone code must inherit from
 * {@link cz.dorvezo.app.Application} to do its magic.
 *
 * To run your program, just add:
 *
 * {@code
 * class MyApplication extends cz.dorvezo.app.Application {
 *
 * }
 * }
 *
 * and change AndroidManifest.xml to use your part of the application.
 *
 * <pre>
 * {@code
 * <application android:name=".MyApplication">
 *   ...
 * </application>
 * }
 * </pre>
 */
public abstract class Application extends android.app.Application implements Listeners.OnNetworkChangeDetected {
    public final static Log LOG = new Log(Application.class);
    public static final String REMOTE_PROCESS = ":remote.";
    public static final Properties PROPERTIES = new Properties();

    /**
     * Represents a service which is registered in the Application and started when the Application
     * is created.
     */
    public interface Service extends ServiceManager.Service {}

    /**
     * Callback that allows caches to be flushed.
     */
    public interface OnFlushCache {
        /**
         * Flush temporary memory-held cache.
         */
        void onFlushCache();
    }

    public static final Set<OnFlushCache> onFlushCache = Collections.newSetFromMap(new WeakHashMap<OnFlushCache, Boolean>());

    public interface OnTerminated {
        /**
         * Terminate the application, shutdown all the jni threads
         */
        void onTerminated();
    }

    public static final Set<OnTerminated> onTerminated = Collections.newSetFromMap(new WeakHashMap<OnTerminated, Boolean>());

    public interface OnTaskRemoved{
        void onTaskRemoved();
    }

    public static final Set<OnTaskRemoved> onTaskRemoved = Collections.newSetFromMap(new WeakHashMap<OnTaskRemoved, Boolean>());

    public static final Listeners listeners = new Listeners() {
        @Override
        public Object getRingtone(final CallEvent callEvent) {
            Object ringtone = null;
            final String notification = callEvent.getStream().getAttribute("notification");
            if (notification == null || notification.equals("0")) {
                RingtoneItem ringtoneItem = instance().getContactRingtone(callEvent);
                if (ringtoneItem == null) {
                    ringtoneItem = RingtoneHandler.getInstance().getCurrentCallTone(callEvent.getAccountId());
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.getResource() instanceof Uri) {
                        ringtone = (Uri) ringtoneItem.getResource();
                    }
                    else {
                        ringtone = RingtoneHandler.getInstance().getRingtoneFd(String.valueOf(ringtoneItem.getResource()));
                    }
                }
            }
            return ringtone;
        }

        final public void onPermissionRequested(final String permission, final PermissionCallback callback) {
            final Activity activity = Activity.getLast();
            if (activity.shouldAskPermissionFromSdk()) {
                super.onPermissionRequested(permission, callback);
            }
        }
    };

    public static final AppTerminator terminator = new AppTerminator();

    private static final List<RemoteMessage> sPushes = new LinkedList<>();

    private final ServiceManager<Service> mServiceManager = new ServiceManager<>();

    public static final class AppTerminator extends TerminateTask {
        private boolean mIsTerminatePartially = false;

        public void setIsTerminatePartially(boolean terminatePartially) {
            mIsTerminatePartially = terminatePartially;
        }

        @Override
        public void execute() {
            if (!mIsTerminatePartially) {
                Activity.finishAll();
            }
            if (Application.isRunning()) {
                super.execute();

            } else {
                onTerminated();
            }
        }

        @Override
        protected void onTerminated() {
            for (OnTerminated onTerminatedListener : onTerminated) {
                onTerminatedListener.onTerminated();
            }

            if (!mIsTerminatePartially) {
                super.onTerminated();
            } else {
                listeners.unregister(Application.instance());
                onFlushCache.clear();
                onTerminated.clear();
                onTaskRemoved.clear();
                Application.instance().mRunning = false;
                Instance.deinit();
                ProcessPhoenix.triggerRebirth(Application.instance().getApplicationContext());
            }
        }

        @Override
        public void cancel() {
            if (Application.isRunning()) {
                super.cancel();
            }
        }
    }

    public static void start() {
        if(ProcessPhoenix.isPhoenixProcess(AndroidUtil.getApplicationContext())) {
            return;
        }
        LifecycleTracker.init(instance());
        instance().startInstance();
    }

    private void startInstance() {
        if (!isProvisioned()) {
            LOG.warning("Cannot start application without provisioning!");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isRemoteProcess() && !isRunning()) {
            onStart();
        }
        loadLibrary();
        if (!isRunning()){
            onStart();
        }
        handlePushes();
    }

    /**
     * Start non-critical parts of the application under a specific user interface. This code will
     * be optionally called once the application is up and running. Typically, this is called on a
     * startup activity.
     */
    public static void startBaseUI(Activity activity) {
        if (!isRunning()) {
            start();
        }
        instance().initBaseUI(activity);
    }

    /**
     * @return true if the application is running.
     */
    public static boolean isRunning() {
        return instance().mRunning;
    }

    /**
     * @return true if the application is running in remote process with the
     * remote library.
     */
    protected boolean isRemoteProcess() {
        return getProcessName().contains(REMOTE_PROCESS);
    }

    /**
     * Handle a push notification.
     */
    public static void handlePush(final RemoteMessage message) {
        AndroidUtil.rendezvous(() -> {
            if (!isRunning() && !instance().isProvisioned()) {
                LOG.warning("Ignoring push notification, application is not provisioned!");
                return;
            }
            LOG.info("Push notification %H queued for handling", message.getData());
            sPushes.add(message);
            Application.start();
        });
    }

    /**
     * Handle all the pushes currently queued in the application library.
     */
    protected void handlePushes() {
        for (final RemoteMessage message : sPushes) {
            try {
                Map<String, String> data = message.getData();
                LOG.info("Handling push notification %H", data);
                String alert = data.get("alert");
                if (alert != null) {
                    processPushAlert(alert, message);
                } else {
                    Instance.Notifications.Push.handle(Xml.toXml("pushData", message.getData()), message.getPriority() == RemoteMessage.PRIORITY_HIGH);
                }
            } catch (final Throwable t) {
                LOG.warning("Push handling failed: %s", t);
            }
        }
        sPushes.clear();
    }

    /**
     * It's not possible to open 2 instances of the WebView which use the same data directory. This method will give the WebViews in different processes an unique data directory
     * to fix crashes.
     */
    private void setWebViewDataDirSuffix() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;

        final String processName = getProcessName();
        if (!getPackageName().equals(processName)) {
            WebView.setDataDirectorySuffix(processName.replace(":","-"));
        }
    }

    /**
     * Load the application library.
     */
    public static void loadLibrary() {
        if (Instance.library != null) {
            return;
        }
        Application instance = instance();
        Instance.loadLibrary(instance);
        instance.onLibraryLoaded();
    }

    protected void onLibraryLoaded() {
        CampaignUtil.fetchReferrerInfo();
    }

    /**
     * Loads the provisioning from the theme, the assets or the data directory, creates the library
     * context from it and marks the application as running.
     */
    protected void onStart() {
        if (isRunning()) {
            throw new IllegalStateException("The application has already started");
        }
        final Theme theme = Theme.instance();
        Xml provisioning = null;
        InputStream stream = theme.open(null, "provisioning", new String[]{"xml"});
        if (stream == null) {
            try {
                stream = getAssets().open("provisioning.xml");
            } catch (FileNotFoundException e) {
                // no provisioning in the assets
            } catch (IOException e) {
                LOG.fail("Failed to read provisioning.xml from assets: %s", e);
            }
        }
        if (stream == null) {
            try {
                stream = new FileInputStream(new File(Path.data(), "provisioning.xml"));
            } catch (FileNotFoundException e) {
                // no provisioning in the data directory
            }
        }
        if (stream != null) {
            provisioning = Xml.parse(stream);
            if (provisioning == null) {
                LOG.fail("Failed to parse provisioning XML");
            }
        }
        createContext(provisioning);
        listeners.register(this);
        Instance.setObserver(listeners);
        mRunning = true;
        onContextCreated();
        GuiContext.instance().onInitialized();
        getPushHandler().register();
        Instance.Registration.updateAll();
        if (Util.isWebViewAvailable()) {
            WebView.setWebContentsDebuggingEnabled(GuiContext.instance().remoteDebugWebview.get());
        }
    }


    /**
     * Called from {@link #onStart()} once the library context has been created.
     */
    protected abstract void onContextCreated();

    protected Bundle loadMetaData() {
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(ai.metaData != null){
                return ai.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.fail(new Location().up(), e);
        }
        return new Bundle();
    }

    public Bundle getMetaData() {
        Object x = mMetaDataCached.get();
        if (x == null) {
            synchronized (mMetaDataCached) {
                x = mMetaDataCached.get();
                if (x == null) {
                    x = loadMetaData();
                    mMetaDataCached.set(x);
                }
            }
        }
        return (Bundle) x;
    }

    public abstract void checkAccounts();

    /**
     * Create library context from provided provisioning.
     *
     * @param provisioning The loaded provisioning, or null if none was found.
     */
    public abstract void createContext(Xml provisioning);

    protected abstract PushHandler createPushHandler();

    /**
     * The current action sheet config tells which actions should be available to the user
     * based on the current context. E.g. if we are in a CallActivity, the actions should be related
     * to the current call, if we are on the CallLog screen, the actions should contain N/A options.
     *
     * @return action sheet config corresponding to the current application context
     */
    @Nullable
    public CallActionSheetConfig getCurrentActionSheetConfig() {
        return mCurrentActionSheetConfig;
    }

    /**
     * The current action sheet config tells which actions should be available to the user
     * based on the current context. E.g. if we are in a CallActivity, the actions should be related
     * to the current call, if we are on the CallLog screen, the actions should contain N/A options.
     * <p>
     * Set the current action sheet config.
     *
     * @param config The config to set.
     */
    public void setCurrentActionSheetConfig(CallActionSheetConfig config) {
        mCurrentActionSheetConfig = config;
    }

    public static <T extends Service> T getService(final Class<T> serviceClass) throws RuntimeException {
        return (T) instance().getServiceManager().get(serviceClass);
    }

    /**
     * Register all the services required by the application.
     */
    public abstract void registerServices(final ServiceManager<Service> serviceManager);

    /**
     * Initialize the base GUI. This method is called once a UI is available but there are no foreground components, i.e. no visible activities yet.
     * @param activity The activity from which the initialization is being requested.
     */
    public abstract void initBaseUI(Activity activity);

    @JNI
    protected Application() {
    }

    private volatile CallActionSheetConfig mCurrentActionSheetConfig;
    private boolean mTablet;

    protected RingtoneItem getContactRingtone(final CallEvent callEvent) {
        return null;
    }

    /**
     * Cached resources for the application context. This binds the ResourcesProvider and the Context resources.
     */
    private final Lazy<Resources> mResources = Lazy.of(() -> ResourcesProvider.create(getBaseContext().getResources(), AndroidUtil.stringsHolder));

    /**
     * True if the library is running.
     */
    private boolean mRunning = false;
    private final AtomicReference<Object > mPushHandlerCached = new AtomicReference<>();
    private final AtomicReference<Object> mMetaDataCached = new AtomicReference<>();

    @Override
    public Resources getResources() {
        return mResources.get();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AndroidUtil.setContext(this);
    }

    public PushHandler getPushHandler() {
        Object x = mPushHandlerCached.get();
        if (x == null) {
            synchronized (mPushHandlerCached) {
                x = mPushHandlerCached.get();
                if (x == null) {
                    x = createPushHandler();
                    mPushHandlerCached.set(x);
                }
            }
        }
        return (PushHandler) x;
    }

    public enum FontFace {
        LIGHT,
        REGULAR,
        MEDIUM
    }

    /**
     * Gets the library instance object, when the library has been initialized with {@link #onCreate()}
     *
     * @return The instance of the library.
     */
    public static Application instance() {
        if (AndroidUtil.hasContext()) {
            return (Application) AndroidUtil.getApplicationContext();
        } else {
            throw new IllegalStateException("AndroidUtil context not bound.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.info("Creating...");

        // needs to be done first, because it installs UncaughtExceptionHandler
        Api33CannotDeliverBroadcastExceptionHandler.attachToThread();

        AndroidUtil.setContext(this);

        mTablet = getResources().getBoolean(R.bool.tablet);

        registerServices(mServiceManager);
        mServiceManager.concludeRegistrationAndStart(this);

        //it's not possible to open 2 instances of the WebView which use the same data directory, we need to give the webviews in different processes an unique data directory
        if (Util.isWebViewAvailable()) {
            setWebViewDataDirSuffix();
        }
    }

    /**
     * Native paths of the application directories.
     */
    public static class Path {
        @JNI
        public static native File data();
        @JNI
        public static native File temp();
        @JNI
        public static native File cache();
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_RUNNING_LOW){
            trimMemory();
            Glide.get(this).onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }

    /**
     * Flush any GUI caches we can manage in here, in order to free some space.
     */
    public void trimMemory() {
        flushCaches();
    }

    /**
     * Flush all registered caches.
     */
    private void flushCaches() {
        LOG.info("Flushing caches");
        for (final OnFlushCache object : onFlushCache) {
            object.onFlushCache();
        }
    }

    @Override
    public void onNetworkChangeDetected(Network networkType) {
        if (networkType != Network.None) {
            getPushHandler().register();
        }
    }

    public void onTaskRemoved() {
        final Iterator<OnTaskRemoved> iterator = onTaskRemoved.iterator();
        while (iterator.hasNext()) {
            iterator.next().onTaskRemoved();
        }
        Activity.finishAll();
        flushCaches();
        Glide.get(this).clearMemory();
    }

    /**
     * Gets the preferred font face for the application.
     *
     * @return The preferred font face.
     */
    public Typeface getDefaultFont() {
        return getFont(FontFace.REGULAR);
    }

    /**
     * Gets the light font face for the application.
     *
     * @return The preferred light font face.
     */
    public Typeface getLightFont() {
        return getFont(FontFace.LIGHT);
    }

    /**
     * Gets the medium font face for the application.
     *
     * @return The preferred medium font face.
     */
    public Typeface getMediumFont() {
        return getFont(FontFace.REGULAR);
    }

    /**
     * Gets the specified font face for the application.
     *
     * @param fontFace The wanted font face.
     * @return The corresponding Typeface object.
     */
    public Typeface getFont(final FontFace fontFace) {
        switch (fontFace) {

            case LIGHT:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case MEDIUM:
                return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            case REGULAR:
            default:
                return Typeface.create("sans-serif", Typeface.NORMAL);
        }
    }

    public boolean isTablet() {
        return mTablet;
    }

    /**
     * Is the provisioning ok?
     * @return true if yes
     */
    public boolean isProvisioned() {
        return true;
    }

    public ServiceManager<Service> getServiceManager() {
        return mServiceManager;
    }

    public boolean isTestBuild() {
        return false;
    }

    public boolean isTestProvisioning() {
        return false;
    }

    /**
     * Update third party notification channel if there is one.
     */
    public void updateNotificationChannel(){

    }

    /**
     * Migrate quickdial access.
     */
    public void migrateQuickDial(){

    }

    /**
     * Do the reset if the product require it
     */
    public boolean doResetIfNeeded(Context context){
        return false;
    }

    /**
     * Getting the default wv troubleshooting setting. Return null if we should keep the current value
     */
    @Nullable
    public TroubleshootingSetting getTroubleshootingSetting(){
        return null;
    }

    public boolean isZrtpEnabled() {
        return false;
    }

    public boolean isProviderListAvailable() {
        return true;
    }

    protected abstract void processPushAlert(String alert, RemoteMessage notification);
}
