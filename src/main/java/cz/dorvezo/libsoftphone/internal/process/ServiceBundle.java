package cz.dorvezo.libsoftphone.internal.process;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The foreground services that give the process its privileges, one per {@link Privilege}.
 * Each is bound by {@link ServiceConnectionOwner} and put into the foreground through its binder.
 * Only the services declared in the manifest can be used.
 */
public final class ServiceBundle {
    private ServiceBundle() {
    }

    public abstract static class ServiceBase extends Service {
        private final ServiceBinder mBinder = new ServiceBinder(this);

        @Override
        public IBinder onBind(Intent intent) {
            return mBinder;
        }
    }

    public static final class ServiceBinder extends Binder {
        private final ServiceBase mInstance;

        ServiceBinder(ServiceBase instance) {
            mInstance = instance;
        }

        public ServiceBase getInstance() {
            return mInstance;
        }
    }

    /** Foreground service of type phoneCall, grants {@link Privilege#PhoneCall}. */
    public static class PhoneCallService extends ServiceBase {
    }

    /** Foreground service of type microphone, grants {@link Privilege#Microphone}. */
    public static class MicrophoneService extends ServiceBase {
    }

    /** Foreground service of type location, grants {@link Privilege#Location}. */
    public static class LocationService extends ServiceBase {
    }
}
