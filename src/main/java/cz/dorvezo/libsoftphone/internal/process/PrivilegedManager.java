package cz.dorvezo.libsoftphone.internal.process;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.ThreadUtil;
import cz.dorvezo.libsoftphone.internal.util.AssertUtil;

import java.util.function.Supplier;

/**
 * A repository service that manages what foreground services are running
 * It will then provide you a context of the best privileged service
 * You don't care how it works internally, you specify the set of privileges you need
 * it will provide the best privileged context for those permissions
 */
public final class PrivilegedManager {

    static final Log LOG = new Log(PrivilegedManager.class);

    public static final String DEFAULT_CHANNEL_NAME = "App status";
    public static final Integer DEFAULT_NOTIFICATION_ID = 404942406;
    public static final String DEFAULT_CHANNEL_ID = "SDKForegroundServiceRepository";

    private final PrivilegedContextHolder mContextHolder;
    private final NotificationOwner mNotificationOwner;
    private final ServiceConnectionOwner mConnectionOwner;

    private static PrivilegedManager sPrivilegedManager = null;

    public static PrivilegedManager getInstance() {
        ThreadUtil.assertMainThread();
        if (sPrivilegedManager == null) {
            sPrivilegedManager = new PrivilegedManager();
        }
        return sPrivilegedManager;
    }

    private PrivilegedManager() {
        this(AndroidUtil.getApplicationContext());
    }

    public PrivilegedManager(Context context) {
        ThreadUtil.assertMainThread();

        NotificationDefaultsProvider notificationDefaultsProvider = new NotificationDefaultsProvider.Builder()
                .setNotificationId(() -> DEFAULT_NOTIFICATION_ID)
                .setChannelId(() -> DEFAULT_CHANNEL_ID)
                .setChannelName(() -> DEFAULT_CHANNEL_NAME)
                .build();
        mNotificationOwner = new NotificationOwner(context,
                ContextCompat.getSystemService(context, NotificationManager.class),
                notificationDefaultsProvider);

        mConnectionOwner = new ServiceConnectionOwner(
                context,
                mNotificationOwner);

        mContextHolder = new PrivilegedContextHolder(
                context,
                context.getPackageManager(),
                mConnectionOwner);
    }

    /**
     * Sets the notification for the privileged service
     *
     * @param notification new notification object
     */
    public void setNotification(Notification notification) {
        ThreadUtil.assertMainThread();
        mNotificationOwner.setNotification(notification);
    }

    /**
     * Start a foreground privileged service if needed, or get the one
     * already running with the best qualities for you under the hood.
     *
     * @param factory service request
     */
    public <T extends PrivilegedContext> T start(Supplier<T> factory) {
        ThreadUtil.assertMainThread();
        try {
            return mContextHolder.start(factory);
        } catch (Throwable e) {
            if (AssertUtil.isDebug()) {
                throw e;
            }
            LOG.error("start failed, reason: " + e);
            return null;
        }
    }

    public void stop(PrivilegedContext service) {
        ThreadUtil.assertMainThread();
        try {
            mContextHolder.stop(service);
        } catch (Throwable e) {
            if (AssertUtil.isDebug()) {
                throw e;
            }
            LOG.error("stop failed, reason: " + e);
        }
    }

    /**
     * @return true if the process has any privileged service running
     */
    public boolean isActive() {
        ThreadUtil.assertMainThread();
        return mConnectionOwner.anyBound();
    }

    /**
     * Registers a listener notified about service binding changes
     */
    public void registerServiceBindingListener(ServiceBindingChangedListener listener) {
        ThreadUtil.assertMainThread();
        mConnectionOwner.registerListener(listener);
    }

    /**
     * Unregisters a listener notified about service binding changes
     */
    public void unregisterServiceBindingListener(ServiceBindingChangedListener listener) {
        ThreadUtil.assertMainThread();
        mConnectionOwner.unregisterListener(listener);
    }
}
