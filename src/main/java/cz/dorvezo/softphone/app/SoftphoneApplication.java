/*
 * Sets up the softphone application and splits its work by process. On Android P and later, a
 * process that isRemoteProcess reports as remote only logs its name. Every other process runs the
 * main path: it starts ExitService, directly before Android O or after a later foreground activity
 * resume from O on, and on start refreshes notifications, activity aliases and telephony
 * components. Services are registered with the service manager, and one CommonNotificationHandler
 * is registered under two interfaces. Registration, network, account and preference callbacks
 * mostly lead to updateStatusNotification, which builds the notification on the calling thread and
 * posts the update through AndroidUtil.handler.
 */
package cz.dorvezo.softphone.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.jakewharton.processphoenix.ProcessPhoenix;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.DeeplinkServiceImpl;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.key.IncomingCallsMode;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.NativeCallLogProvider;
import cz.dorvezo.softphone.chime.notification.ChimeNotificationHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.firebase.FirebaseTracking;
import cz.dorvezo.softphone.jitsi.ConferenceWebViewManager;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.impl.CommonNotificationHandler;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.service.ExitService;
import cz.dorvezo.softphone.telecom.PhoneAccountServiceImpl;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import java.util.Locale;

/**
 * Android implementation of the subclass of the {@link Application}
 */
public abstract class SoftphoneApplication extends Application implements Application.OnTerminated,
        Listeners.OnCertificateVerification, Listeners.OnPushTestArrived, Listeners.OnPushTestScheduled,
        Listeners.OnRegistrationStateChanged, Listeners.OnVoicemail, GuiContext.OnKeyChanged,
        Listeners.OnSettingsChanged, CameraXConfig.Provider
{

    /**
     * Suffix checked against the process name in onCreateRemote and onStartRemote; a process whose
     * name ends with it is treated as the call redirection dialog process.
     */
    public static final String REMOTE_CALL_REDIRECTION_DIALOG = ":remote.CallRedirectionDialog";

    /**
     * Casts the application context returned by AndroidUtil, so it fails with ClassCastException
     * if that context is not an instance of this class.
     */
    public static SoftphoneApplication instance()
    {
        return (SoftphoneApplication) AndroidUtil.getApplicationContext();
    }

    /**
     * Name of a private SharedPreferences file that maps each account ID to the new-voicemail
     * count last reported for it, so onVoicemail can skip updates that change nothing.
     */
    private static final String SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT = "SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT";

    public static final String ALIAS_LAUNCHER = "cz.dorvezo.softphone.LauncherAlias";
    /**
     * Component name of an alias that ensureAliasesInValidState enables only while media messaging
     * is supported.
     */
    public static final String ALIAS_MEDIA = "cz.dorvezo.softphone.message.MediaAlias";

    /**
     * Guards the certificate dialog so only one is shown at a time; every button and the dismiss
     * listener reset it to false.
     */
    private boolean mCertificateAlertShown = false;
    /**
     * Listener currently registered with LifecycleTracker for starting ExitService; it is kept so
     * a later call can unregister the same object, and it stays null until
     * registerExitServiceStartCallback runs.
     */
    private LifecycleListeners.OnActivityResumed mExitServiceStartCb;

    @JNI
    public SoftphoneApplication()
    {}

    @Override
    protected void onLibraryLoaded()
    {
        // Refreshes the status notification once the library is loaded, because the title before
        // that only says app_ready.
        super.onLibraryLoaded();
        updateStatusNotification();
    }

    @Override
    public void onCreate()
    {
        // The restart helper process of ProcessPhoenix returns before super.onCreate, so none of
        // the application setup runs in it.
        if (ProcessPhoenix.isPhoenixProcess(this))
            return;

        super.onCreate();
        // getProcessName needs API 28, so on older devices every process takes the main path,
        // including remote ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isRemoteProcess()) {
            String processName = getProcessName();
            onCreateRemote(processName);
        } else {
            onCreateMain();
        }
    }

    @Override
    public void onStart()
    {
        // Same process split as onCreate; a remote process skips super.onStart as well as the main
        // start work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isRemoteProcess()) {
            String processName = getProcessName();
            onStartRemote(processName);
        } else {
            super.onStart();
            onStartMain();
        }
    }

    public void onCreateMain()
    {
        // Registers for termination callbacks; onTerminated below has an empty body.
        onTerminated.add(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android O a background service start is allowed, so ExitService starts right
            // away.
            startService(new Intent(this, ExitService.class));
        } else {
            /*
                On Android O+ devices ExitService can be started
                only when the application is in the foreground
            */
            registerExitServiceStartCallback();
        }
    }

    public void onStartMain()
    {
        // Order on start: the message handler and notification attributes come first, then
        // registrations are updated, and only after that are the status notification, aliases and
        // telephony components recomputed from the current account state.
        getService(MessageHandler.class).onApplicationStarted();
        getSoftphoneNotificationHandler().updateNotificationAttributes();
        Instance.Registration.updateAll();
        updateStatusNotification();
        ensureAliasesInValidState();
        SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
    }

    @Override
    public void initBaseUI(Activity activity)
    {
        final Intent i;
        // A finished welcome wizard leads to HomeActivity without a transition animation;
        // otherwise the wizard is shown. Either way CLEAR_TOP removes activities stacked above the
        // target.
        if (WelcomeWizardActivity.isWizardDone()) {
            i = new Intent(activity, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            i = new Intent(activity, WelcomeWizardActivity.class);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }


    public void onCreateRemote(String processName)
    {
        // Remote processes only log here; no services or notifications are set up for them.
        if (processName.endsWith(REMOTE_CALL_REDIRECTION_DIALOG)) {
            LOG.info("remote process app of call redirection dialog created");
        }
    }

    public void onStartRemote(String processName)
    {
        if (processName.endsWith(REMOTE_CALL_REDIRECTION_DIALOG)) {
            LOG.info("remote process app of call redirection dialog started");
        }
    }

    @Override
    public CameraXConfig getCameraXConfig() {
        // Supplies CameraX with the default Camera2-based configuration.
        return Camera2Config.defaultConfig();
    }

    @Override
    public PushHandler createPushHandler()
    {
        // FCM is used only when push is enabled and FirebaseApp has at least one initialized app.
        // If push is enabled but no Firebase app exists, the preference is switched off, so later
        // calls go straight to the dummy handler. Example: enabled with no Firebase apps gives a
        // log line, the flag set to false and a DummyPushHandler.
        if (GuiContext.instance().pushNotificationsEnabled.get()) {
            if (!FirebaseApp.getApps(this).isEmpty()) {
                LOG.info("Using FCM for push");
                return new FirebasePushHandler();
            } else {
                LOG.info("PN enabled but FCM not available, disabling PN");
                GuiContext.instance().pushNotificationsEnabled.set(false);
            }
        }
        LOG.info("Push disabled");
        return new DummyPushHandler();
    }

    @Override
    protected void processPushAlert(String alert, RemoteMessage fcmData)
    {
        try {
            // The parsed alert goes to the notification handler; any exception from parsing or
            // handling is caught below, logged with the raw alert text and recorded as a Firebase
            // exception.
            final PushAlert pa = PushAlert.Companion.parse(alert, fcmData);
            getSoftphoneNotificationHandler().processPushAlert(pa);
        } catch (Exception e) {
            // Parsing failures are logged and recorded to Firebase instead of being propagated.
            String errorMessage = String.format(Locale.ROOT, "Exception during parsing push alert : \"%s\" due to %s", alert, e.getMessage());
            LOG.error(errorMessage);
            new FirebaseTracking().recordException(new Throwable(errorMessage));
        }
    }

    @Override
    public void migrateQuickDial()
    {
    }

    @Override
    public boolean isZrtpEnabled()
    {
        return true;
    }

    @Override
    public void onPushTestScheduled(String account, PushTestScheduleResult result)
    {
        // Any result other than Success shows the failure toast with the result passed as a format
        // argument.
        if (result == PushTestScheduleResult.Success) {
            ToastUtil.longToast(R.string.push_test_scheduled);
        } else {
            ToastUtil.longToast(R.string.push_test_failed, result);
        }
    }

    @Override
    public void onPushTestArrived(String account)
    {
        // A successful push test shows both a push notification and a toast.
        getSoftphoneNotificationHandler().showPushNotification(getString(R.string.push_test_arrived));
        ToastUtil.longToast(R.string.push_test_working);
    }

    @Override
    public void onVoicemail(String account, Voicemail.Record vmInfo)
    {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT, Context.MODE_PRIVATE);
        // A stored count of 0 is assumed for an account never seen before, and a null vmInfo
        // counts as 0 new messages, so the first null report changes nothing.
        final int prefsVmInfo = prefs.getInt(account, 0);
        final int currentVmInfo = (vmInfo != null) ? vmInfo.newMessages : 0;

        // Example: stored 2 and now 3 continues to update the notification; stored 3 and now 3
        // returns at once.
        if (prefsVmInfo == currentVmInfo) {
            // nothing changed
            return;
        }

        if (account == null) {
            return;
        }

        // An account ID that no longer resolves returns without storing the count, so the next
        // report for it is compared against the old value again.
        final AccountXml acc = Instance.Registration.getAccount(account);
        if (acc == null) {
            return;
        }

        getSoftphoneNotificationHandler().updateVoicemailNotification(acc, vmInfo);

        // update preferences for next time
        SharedPreferences.Editor editor = prefs.edit();
        // The count is stored only after the notification update, so the SharedPreferences file
        // tracks what the notification last showed.
        editor.putInt(account, currentVmInfo);
        editor.apply();
    }

    public void cancelAllNotifications()
    {
        getSoftphoneNotificationHandler().cancelAllNotifications();
    }

    @Override
    public void onRegistrationStateChanged(String account, RegistrationState regState)
    {
        updateStatusNotification();
    }

    @Override
    public void onNetworkChangeDetected(Network network)
    {
        super.onNetworkChangeDetected(network);
        updateStatusNotification();
    }

    /**
     * Displays a notification in the status bar with a text according to given data.
     * Asynchronously executed on the UI thread.
     *
     * @param accountId       ID of the account whose status is shown
     * @param registrationState current registration state
     */
    public void showAccountStatusNotification(String accountId, RegistrationState registrationState)
    {
        // Unknown account IDs produce no notification, and the existing one is left unchanged.
        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) {
            return;
        }
        String accountTitle = "";
        // For RegistrationState.None the account title is left empty, so only the state label is
        // shown.
        if (registrationState != RegistrationState.None) {
            accountTitle = account.getString("title");
        }
        String stateString = Utils.getRegistrationStateLabel(account, registrationState);

        // Example: title "Work" with a state label gives the status_format string combining both;
        // an empty title falls back to the bare label.
        if (TextUtils.isEmpty(accountTitle)) {
            accountTitle = stateString;
        } else {
            accountTitle = AndroidUtil.getResources().getString(R.string.status_format, accountTitle, stateString);
        }

        int icon = Utils.getRegistrationStateIcon(registrationState);
        // The notification is made persistent when any account is in keep-awake incoming-calls
        // mode.
        boolean persistent = IncomingCallsMode.isAnyAccountKeepAwake();

        final Notification notification = getSoftphoneNotificationHandler().createStatusNotification(this, accountTitle, icon, -1, persistent);

        // The notification is built on the calling thread, and only the update is posted to the
        // handler.
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    /**
     * Displays a notification in the status bar when there is a call on hold.
     * Asynchronously executed on the UI thread.
     */
    public void showCallOnHoldNotification()
    {
        AndroidUtil.handler.post(() -> getSoftphoneNotificationHandler().showCallOnHoldNotification());
    }

    @Override
    public void checkAccounts()
    {
        updateStatusNotification();
    }

    @Override
    public void onCertificateVerificationFailed(String hostname, String reason)
    {
        final Context context = AndroidUtil.getContext();
        // Show only one at a time as a sequence of alerts can be long.
        if (!mCertificateAlertShown && context instanceof Activity) {
            mCertificateAlertShown = true;
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.certificate_invalid_title)
                    .setMessage(AndroidUtil.getResources().getString(R.string.certificate_invalid, hostname))
                    .setNegativeButton(R.string.certificate_invalid_abort, (dialog1, which) -> mCertificateAlertShown = false)
                    .setOnDismissListener(dialog1 -> mCertificateAlertShown = false)
                    .setPositiveButton(R.string.trust, (dialog1, which) -> {
                        // Trust records a certificate exception for this hostname and reason
                        // through the library.
                        Instance.Network.Certificates.addException(hostname, reason);
                        mCertificateAlertShown = false;
                    })
                    .create();
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale from LocaleUtil.get() after a configuration change, and reloads
        // account validators only once library preferences exist.
        LocaleUtil.apply(LocaleUtil.get());
        if (Instance.preferences != null)
            Instance.Registration.loadValidatorsForAllAccounts();
    }

    @Override
    public void onKeyChanged(Preferences.Key<?> key)
    {
        SoftphoneGuiContext gui = SoftphoneGuiContext.instance();
        final SoftphoneNotificationHandler hc = getSoftphoneNotificationHandler();

        // Each branch handles only the keys registered in onContextCreated; onKeyChanged is
        // dispatched by key identity through equals.
        if (key.equals(gui.usePersistentNotification) || key.equals(gui.incomingCallsMode)) {
            // The way accounts are represented in the notification has changed, refresh it
            final String defaultId = Instance.Registration.getDefaultAccountId();
            // onRegistrationStateChanged ignores its arguments and calls updateStatusNotification,
            // so this is a full status refresh; with no default account nothing is refreshed.
            if (defaultId != null) {
                onRegistrationStateChanged(defaultId, Instance.Registration.getRegistrationState(defaultId));
            }
        } else if (key.equals(gui.missedCount)) {
            // The count of missed calls might have changed, refresh the missed calls notification on the UI thread
            AndroidUtil.handler.post(() -> hc.showMissedCallNotification(this));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (
                key.equals(gui.catchNewNativeOutgoingCall) ||
                        key.equals(gui.catchNewNativeOutgoingCallAction) ||
                        key.equals(gui.outgoingCallBehavior)))
        {
            // These keys are registered only on Android Q and later, and the same version check
            // keeps this branch off on older devices.
            SoftphoneGuiContext.instance().ensureOutgoingCallHandlingInValidState();
        }
        else
        if (key.equals(gui.callIntegrationMode) || key.equals(gui.callIntegrationUserConfirmed) || key.equals(gui.writeToNativeHistory)) {
            // Call integration and native history settings change which telephony components
            // should be active, so they are recomputed.
            SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
        } else if (key.equals(gui.notificationTone)) {
            // If the ringtone has changed, update the notification attributes
            hc.updateNotificationAttributes();
        } else if (key.equals(gui.rebootStart)) {
            // Copies the value into its own SharedPreferences file, so code reading that file sees
            // the current setting.
            savePreference("BOOT_RECEIVER_PREFERENCES", "rebootStart", gui.rebootStart.get());
        } else if (key.equals(gui.enableTaskerSupport)) {
            // Same mirroring for the Tasker support flag, in a separate SharedPreferences file.
            savePreference("TASKER_SUPPORT_PREFERENCES", "enableTaskerSupport", gui.enableTaskerSupport.get());
        }
    }

    @Override
    public void onSettingsChanged()
    {
        // Any settings change re-evaluates the aliases, since enabled accounts and media support
        // can both change.
        ensureAliasesInValidState();
    }

    @Override
    protected void onContextCreated()
    {
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        // Registers this object as the key listener for the notification, telecom, reboot and
        // Tasker keys that onKeyChanged handles.
        guiContext.register(
            ///notifications
            this,
            guiContext.usePersistentNotification,
            guiContext.incomingCallsMode,
            guiContext.missedCount,
            guiContext.notificationTone,
            /// Telecom
            guiContext.callIntegrationMode,
            guiContext.callIntegrationUserConfirmed,
            guiContext.writeToNativeHistory,
            /// Reboot
            guiContext.rebootStart,
            /// Tasker
            guiContext.enableTaskerSupport
        );

        // The native outgoing-call keys are registered only on Android Q and later, matching the
        // version check in onKeyChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            guiContext.register(this,
                    guiContext.catchNewNativeOutgoingCall,
                    guiContext.catchNewNativeOutgoingCallAction,
                    guiContext.outgoingCallBehavior);
        }

        guiContext.register(this);
    }

    public void updateStatusNotification()
    {
        // Default icon for every case that does not show a specific account's state.
        int img = R.drawable.account_status_none;
        String title;
        // Title choice: library not ready gives app_ready, terminating gives exiting, no accounts
        // gives no_account, incoming calls off or no enabled account gives app_ready, and
        // otherwise the default account's status is shown through showAccountStatusNotification.
        if (Instance.preferences == null) {
            // preference centre is not initialized, the library is starting
            title = AndroidUtil.getResources().getString(R.string.app_ready);
        } else if (Instance.State.isTerminating()) {
            title = AndroidUtil.getResources().getString(R.string.exiting);
        } else {
            final int count = Instance.Registration.getAccountCount();
            final int[] enabledAccounts = Instance.Registration.getEnabledAccountIndexes();
            if (count == 0) {
                title = AndroidUtil.getResources().getString(R.string.registration_state_no_account);
            } else if (!IncomingCallsMode.isIncomingCallsEnabled() || enabledAccounts.length == 0) {
                // incoming calls are disabled or all accounts are disabled
                title = AndroidUtil.getResources().getString(R.string.app_ready);
            } else {
                // choose the default account
                final String accountId = Instance.Registration.getDefaultAccountId();
                // With accounts present but no default account, a failure is logged and the
                // current notification is left as it is.
                if (accountId == null) {
                    LOG.fail("No default account?");
                    return;
                }
                // The registration state is looked up by the default account's index, not by its
                // ID string.
                RegistrationState regState = Instance.Registration.getRegistrationState(Instance.Registration.getAccountIndex((accountId)));
                showAccountStatusNotification(accountId, regState);
                return;
            }
        }

        // Generic status notifications are never persistent, unlike the account status
        // notification.
        final Notification notification = getSoftphoneNotificationHandler().createStatusNotification(this, title, img, -1, false);
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    @Override
    protected RingtoneItem getContactRingtone(CallEvent call)
    {
        // The result stays null when the call has no remote user or its contact ID is missing or
        // empty.
        String uri = null;

        RemoteUser user = call.getRemoteUser();
        if (user != null) {
            ContactId contactId = user.getContactId();
            if (contactId != null && !TextUtils.isEmpty(contactId.id)) {
                // The account-specific ringtone wins, then the contact's general ringtone; even
                // when both are empty, the uri is handed to RingtoneHandler, which decides the
                // result.
                Contact contact = new Contact(Instance.Contacts.get(contactId));
                // first, try to find the ringtone of a particular account
                uri = contact.getAppRingtone();
                // second, if ringtone of a particular account has not been found, look for a default setting
                if (TextUtils.isEmpty(uri)) {
                    uri = contact.getRingtone();
                }
                RingtoneHandler ringtoneHandler = RingtoneHandler.getInstance();
                return ringtoneHandler.getContactRingtone(uri);
            }
        }

        return null;
    }

    private void registerExitServiceStartCallback()
    {
        // Removes any earlier listener first, so repeated registration never leaves two listeners
        // active.
        unregisterExitServiceStartCallback();
        mExitServiceStartCb = new LifecycleListeners.OnActivityResumed()
        {
            // Set while a delayed attempt is pending, so several resumes within the delay schedule
            // only one start attempt.
            boolean tryingToStart;

            @Override
            public void onActivityResumed(android.app.Activity activity)
            {
                if (tryingToStart)
                    return;
                /*
                    Shortly after an activity resumes, try to start ExitService;
                    once it has started, stop listening.
                */
                tryingToStart = true;
                final int repeatDelay = 100;

                // After 100 ms the process importance is checked; on success the listener is
                // removed, otherwise the flag is cleared so the next resume tries again.
                AndroidUtil.handler.postDelayed(() -> {
                    if (maybeStartExitService())
                        unregisterExitServiceStartCallback();

                    tryingToStart = false;
                }, repeatDelay);

            }
        };

        // Registration goes through the eventual tracker instance, so the listener is attached
        // through onValue once a tracker is provided.
        LifecycleTracker.getEventualInstance()
                .onValue(lifecycleTracker -> lifecycleTracker.registerLifecycleListener(mExitServiceStartCb))
        ;
    }

    private boolean maybeStartExitService()
    {
        // getMyMemoryState fills in this process's importance; from Android O a service start from
        // the background throws IllegalStateException, so the start is attempted only at
        // foreground importance.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            startService(new Intent(this, ExitService.class));
            return true;
        } else {
            return false;
        }
    }

    private void unregisterExitServiceStartCallback()
    {
        // Does nothing if no listener was ever created.
        if (mExitServiceStartCb != null) {
            LifecycleTracker.getEventualInstance()
                    .onValue(lifecycleTracker -> lifecycleTracker.unregisterLifecycleListener(mExitServiceStartCb))
            ;
        }
    }

    @Override
    public void updateNotificationChannel()
    {
        // Channel updates are handled by refreshing the notification attributes of the shared
        // handler.
        getSoftphoneNotificationHandler().updateNotificationAttributes();
    }

    private void savePreference(String preferences, String preferenceEnabled, boolean isEnabled)
    {
        // apply writes the single boolean asynchronously and does not report failure.
        getSharedPreferences(preferences, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(preferenceEnabled, isEnabled)
                .apply();
    }

    private void ensureAliasesInValidState()
    {
        // The media alias follows media messaging support.
        Util.enableComponent(ALIAS_MEDIA, MessageUtil.isMediaMessagingSupported());

        // Dialing is allowed only when at least one account is enabled
        boolean isDialAllowed = Instance.Registration.getEnabledAccountIndexes().length > 0;
        // The dial alias is enabled only while at least one account is enabled.
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", isDialAllowed);
    }

    protected SoftphoneNotificationHandler getSoftphoneNotificationHandler()
    {
        // Resolves the CommonNotificationHandler instance registered in registerServices.
        return getService(SoftphoneNotificationHandler.class);
    }

    @Override
    public void registerServices(ServiceManager<Application.Service> serviceManager)
    {
        // A single instance is registered under both notification interfaces, so chime and
        // softphone notifications share one handler and its state.
        final CommonNotificationHandler sharedNotificationHandler = new CommonNotificationHandler();
        serviceManager.register(SoftphoneNotificationHandler.class, sharedNotificationHandler);
        serviceManager.register(ChimeNotificationHandler.class, sharedNotificationHandler);

        serviceManager.register(GuiCallHandler.class, new GuiCallHandler());
        serviceManager.register(MessageHandler.class, new MessageHandler());
        serviceManager.register(InCallOverlayManager.class, new InCallOverlayManager());
        serviceManager.register(RecordingPlayer.class, new RecordingPlayer());
        serviceManager.register(ConferenceWebViewManager.class, new ConferenceWebViewManager());
        serviceManager.register(DeeplinkService.class, new DeeplinkServiceImpl());
        serviceManager.register(PhoneAccountService.class, new PhoneAccountServiceImpl());
        // NativeCallLogProvider is registered only when it reports itself available, so on other
        // devices no service exists under that class.
        if (NativeCallLogProvider.Companion.isAvailable()) {
            serviceManager.register(NativeCallLogProvider.class, new NativeCallLogProvider());
        }
    }

    @Override
    public void onTerminated()
    {
    }
}
