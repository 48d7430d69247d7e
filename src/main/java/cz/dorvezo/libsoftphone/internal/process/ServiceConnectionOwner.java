/*
 * Binds the library's service classes and promotes each connected service to the foreground with
 * the notification held by NotificationOwner. bind() keeps one BaseServiceConnection per
 * ComponentName, so unbind() can hand unbindService the same object that bindService received.
 * onServiceConnected starts the foreground state, records the component, publishes the set through
 * LiveData and then tells registered listeners. Notification updates are reposted only while at
 * least one service is connected.
 */
package cz.dorvezo.libsoftphone.internal.process;

import static cz.dorvezo.libsoftphone.internal.process.PrivilegedManager.LOG;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ServiceConnectionOwner {

    /**
     * Starts as a separate empty set; after the first dispatch() it holds the same instance as
     * mConnectedBindings, so observers see later changes to that set.
     */
    private final MutableLiveData<Set<ComponentName>> mLiveBindings = new MutableLiveData<>(new HashSet<>());
    private final Set<ComponentName> mConnectedBindings = new HashSet<>();
    private final Map<ComponentName, BaseServiceConnection> mConnectionMap = new HashMap<>();
    private final NotificationOwner mNotificationOwner;
    private final Set<ServiceBindingChangedListener> mServiceBindingChangedListeners = new LinkedHashSet<>();

    private final Context mContext;

    public ServiceConnectionOwner(Context context, NotificationOwner notificationOwner) {
        mContext = context;
        mNotificationOwner = notificationOwner;
        // An update that arrives before any service connects is not posted here. Connected
        // services pick up the current value in onServiceConnected instead.
        mNotificationOwner.getNotification().observeForever(info -> {
            if (mConnectedBindings.isEmpty() == false) {
                this.mNotificationOwner.notify(info.getNotification());
            }
        });
    }

    public LiveData<Set<ComponentName>> getConnectedBindings() {
        return mLiveBindings;
    }

    public boolean bind(Class<? extends ServiceBundle.ServiceBase> serviceClass) throws Throwable {

        // onServiceConnected needs a notification for startForeground, so the owner is asked to
        // install one (setNotification(null)) before binding.
        if (mNotificationOwner.getNotification().getValue() == null) {
            LOG.warning("Attempted to start service without a valid notification, fixing...");
            mNotificationOwner.setNotification(null);
        }
        ComponentName componentName = new ComponentName(mContext, serviceClass);
        BaseServiceConnection connection;
        // Reusing the stored connection keeps the map and the object given to bindService in step
        // across repeated bind calls for one class.
        if (mConnectionMap.containsKey(componentName)) {
            connection = mConnectionMap.get(componentName);
        } else {
            connection = new BaseServiceConnection();
            mConnectionMap.put(componentName, connection);
        }
        // The throwable is held back so cleanup and listener dispatch still run. Example: if
        // bindService throws, result stays false, the map entry is removed, listeners get
        // onFailedBind with a null cause, and then the throwable is rethrown.
        Throwable thrown = null;
        boolean result = false;
        try {
            Intent intent = new Intent(mContext, serviceClass);
            result = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            thrown = e;
        }
        if (result) {
            LOG.debug("Bound service " + serviceClass.getSimpleName());
        } else {
            LOG.debug("Failed to bind service " + serviceClass.getSimpleName());
            mConnectionMap.remove(componentName);
            // A null cause marks a failed bindService call. A refused foreground start passes its
            // exception instead.
            dispatchListeners(listener -> listener.onFailedBind(componentName, null));
        }
        if (thrown != null) {
            throw thrown;
        }
        return result;
    }

    public void unbind(ComponentName serviceName) {
        BaseServiceConnection serviceConnection = mConnectionMap.get(serviceName);
        if (serviceConnection == null) {
            // The service is not bound, it's probably by race, the service got unbound elsewhere
            return;
        }
        // The name is removed before unbinding, so anyBound() is already false for it while
        // listeners run onUnbind.
        mConnectedBindings.remove(serviceName);
        mContext.unbindService(serviceConnection);
        LOG.debug("Unbound service " + ComponentNameUtil.getSimpleName(serviceName));

        dispatchListeners(listener -> listener.onUnbind(serviceName));
    }

    public boolean anyBound() {
        return mConnectedBindings.isEmpty() == false;
    }

    public void registerListener(ServiceBindingChangedListener listener) {
        mServiceBindingChangedListeners.add(listener);
    }

    public void unregisterListener(ServiceBindingChangedListener listener) {
        mServiceBindingChangedListeners.remove(listener);
    }

    /**
     * Each listener runs in its own try block, so one throwing listener does not stop the others
     * in the LinkedHashSet's insertion order.
     */
    private void dispatchListeners(Consumer<ServiceBindingChangedListener> action) {
        for (ServiceBindingChangedListener listener : mServiceBindingChangedListeners) {
            try {
                action.accept(listener);
            } catch (Throwable e) {
                LOG.debug("Listener " + listener.toString() + " failed for onFailedBind " + e);
            }
        }
    }

    private class BaseServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final NotificationOwner.NotificationInfo notificationInfo = getValidNotificationInfo();
            // Assumes every bound service returns a ServiceBundle.ServiceBinder; any other binder
            // fails this cast.
            ServiceBundle.ServiceBase serviceBase = ((ServiceBundle.ServiceBinder)service).getInstance();
            // From Android S, startForeground can throw ForegroundServiceStartNotAllowedException.
            // The early return keeps the component out of the connected set and skips
            // onSuccessfulBind.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    serviceBase.startForeground(
                            notificationInfo.getId(),
                            notificationInfo.getNotification());
                } catch (ForegroundServiceStartNotAllowedException exception) {
                    LOG.warning("Failed to start foreground service, reason: " + exception);
                    dispatchListeners(listener -> listener.onFailedBind(name, exception));
                    return;
                }
            } else {
                serviceBase.startForeground(
                        notificationInfo.getId(),
                        notificationInfo.getNotification());
            }
            mConnectedBindings.add(name);
            dispatch();

            dispatchListeners(listener -> listener.onSuccessfulBind(name));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the map entry is dropped here. The name stays in mConnectedBindings until
            // unbind() removes it.
            mConnectionMap.remove(name);
            dispatch();
        }

        private void dispatch() {
            // LiveData.setValue must be called on the main thread, where ServiceConnection
            // callbacks are delivered by default.
            mLiveBindings.setValue(mConnectedBindings);
        }
        /**
         * If there is still no notification, it uses whatever setNotification(null) returns, so
         * startForeground has an id and a notification.
         */
        private NotificationOwner.NotificationInfo getValidNotificationInfo() {
            final NotificationOwner.NotificationInfo info = mNotificationOwner.getNotification().getValue();
            if (info == null) {
                return mNotificationOwner.setNotification(null);
            }
            return info;
        }
    }
}
