/*
 * Holds one instance per registered service class and drives them all through a fixed startup and
 * shutdown sequence. Services are registered while the manager is Initialized.
 * concludeRegistrationAndStart then attaches the application context, creates and starts every
 * service, and moves the state to Registered and then Started. Outside callers may fetch services
 * only once Started, but services can resolve peers through getService as soon as registration
 * concludes. release stops started services and returns the manager to Initialized for a new round
 * of registration.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import cz.dorvezo.ali.Log;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager<ServiceBase extends ServiceManager.Service> {
    public enum State {
        Initialized,
        Registered,
        Started;

        /**
         * Relies on declaration order, so the constants must stay listed in lifecycle order.
         */
        public boolean isAtLeast(@NonNull State state) {
            return compareTo(state) >= 0;
        }
    }

    /**
     * Keyed by the class passed to register, and each stored instance is checked to be an instance
     * of its key.
     */
    private final Map<Class<?>, RuntimeService<?>> mInstances = new ConcurrentHashMap<>();
    private State mState = State.Initialized;

    public interface Service {

        void onServiceCreated();

        default void onServiceStarted() {
        }

        default void onServiceStopped() {
        }
    }

    public abstract static class RuntimeService<ServiceBase extends Service> extends ContextWrapper implements Service, LifecycleOwner {
        private ServiceManager<ServiceBase> mServiceManager;
        private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

        public RuntimeService() {
            // No context exists at construction; the base is attached later by setBaseContext
            // during concludeRegistrationAndStart.
            super(null);
        }


        void setBaseContext(@NonNull Context context) {
            // A second attach is skipped because ContextWrapper refuses to replace an existing
            // base context. An instance kept across a release therefore keeps its first context.
            if (getBaseContext() != null) {
                return;
            }

            attachBaseContext(context);
        }

        /**
         * Uses the back-reference set by register, so it works only on a registered instance and
         * only once registration has concluded.
         */
        protected final <T extends ServiceBase> T getService(Class<T> clazz) throws RuntimeException {
            return mServiceManager.getInternal(clazz);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return mLifecycleRegistry;
        }
    }

    public <T extends ServiceBase> T get(Class<T> klass) throws RuntimeException {
        if (!mState.isAtLeast(State.Started)) {
            throw new RuntimeException("Cannot get service before services are started");
        }

        return getInternal(klass);
    }

    private <T extends ServiceBase> T getInternal(Class<T> klass) throws RuntimeException {
        if (!mState.isAtLeast(State.Registered)) {
            throw new RuntimeException("Cannot get service before registration is concluded");
        }

        // A missing key gives null, which cast passes through, so a missing service and a type
        // mismatch both end in the same exception below.
        Service instance = mInstances.get(klass);
        try {
            T typed = klass.cast(instance);
            if (typed != null) {
                return typed;
            }
        } catch (ClassCastException ignored) {
        }
        throw new RuntimeException("Failed to find service " + klass.getName());
    }

    public <T extends ServiceBase> void register(Class<T> klass, RuntimeService<ServiceBase> instance) throws RuntimeException {
        if (mState.isAtLeast(State.Registered)) {
            throw new RuntimeException("Cannot register service after registration has concluded");
        }

        if (mInstances.containsKey(klass)) {
            throw new RuntimeException("Service already registered");
        }

        // This check keeps the cast in getInternal from failing for a correctly registered key.
        if (!klass.isInstance(instance)) {
            throw new RuntimeException("Service has invalid instance");
        }

        instance.mServiceManager = this;
        mInstances.put(klass, instance);
        LOG.debug("Registered service %s", klass.getSimpleName());
    }

    public <T extends ServiceBase> void unregister(Class<T> klass) throws RuntimeException {
        if (mState.isAtLeast(State.Registered)) {
            throw new RuntimeException("Cannot unregister service after registration has concluded");
        }

        if (!mInstances.containsKey(klass)) {
            throw new RuntimeException("Service not found");
        }


        mInstances.remove(klass);
        LOG.debug("Unregistered service %s", klass.getSimpleName());
    }

    public void concludeRegistrationAndStart(@NonNull Context appContext) {
        if (mState.isAtLeast(State.Registered)) {
            throw new RuntimeException("Registration already concluded");
        }

        // The state moves to Registered before any callback, so services may call getService from
        // onServiceCreated.
        mState = State.Registered;

        // Each step runs over all services before the next begins: every context is attached
        // before any onServiceCreated, and every service is created before any onServiceStarted.
        // The map's iteration order is not defined, so services must not depend on the order among
        // themselves.
        mInstances.values().stream()
                .forEach(service -> service.setBaseContext(appContext));

        Instant startTime = Instant.now();
        mInstances.values().stream()
                .filter(service -> !service.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
                .forEach(service -> {
                    service.onServiceCreated();
                    service.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
                });
        mInstances.values().stream()
                .filter(service -> !service.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                .forEach(service -> {
                    service.onServiceStarted();
                    service.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                });
        Instant endTime = Instant.now();

        mState = State.Started;
        // The reported time covers the create and start callbacks, not context attachment.
        LOG.debug("Service initialization took %s ms", Duration.between(startTime, endTime).toMillis());
    }

    public State getState() {
        return mState;
    }

    public void release() {
        // Before registration concludes no service was created, so the callbacks are skipped; the
        // map is cleared either way.
        if (mState.isAtLeast(State.Registered)) {
            mInstances.values().stream()
                    .filter(service -> service.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                    .forEach(service -> {
                        // A resumed service is paused first so it receives ON_PAUSE before
                        // ON_STOP. onServiceStopped then runs between ON_STOP and ON_DESTROY.
                        if (service.mLifecycleRegistry.getCurrentState() == Lifecycle.State.RESUMED) {
                            service.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                        }
                        service.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                        service.onServiceStopped();
                        service.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
                    });
        }
        mInstances.clear();
        mState = State.Initialized;
        LOG.debug("Released");
    }

    private static final Log LOG = new Log(ServiceManager.class);

}
