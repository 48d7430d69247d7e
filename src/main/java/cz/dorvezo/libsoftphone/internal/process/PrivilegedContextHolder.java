/*
 * Keeps a registry of privileged contexts and binds the app's declared services so that every
 * service any live context needs is connected. Each context's privileges are turned into service
 * classes. The union of those classes is the bind target. start registers a context and binds what
 * is missing, rolling back if a bind fails. stop removes a context and unbinds services that no
 * remaining context needs. Changes to the connected-bindings set drive each context's lifecycle,
 * and a bind-failure listener reports failed privileges to the affected contexts.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class PrivilegedContextHolder {
    /**
     * Fixed table of the three service classes this holder can bind and the privilege each one
     * provides. It is also used to map a failed component back to its privilege.
     */
    private static final Map<Class<? extends ServiceBundle.ServiceBase>, Privilege> POSSIBLE_SERVICES = Map.of(
            ServiceBundle.PhoneCallService.class, Privilege.PhoneCall,
            ServiceBundle.MicrophoneService.class, Privilege.Microphone,
            ServiceBundle.LocationService.class, Privilege.Location
    );

    /**
     * Each started context with the service classes it needs; the union of all values is what
     * upgradeContext binds and downgradeContext keeps.
     */
    private final Map<PrivilegedContext, Set<Class<? extends ServiceBundle.ServiceBase>>> mContexts = new HashMap<>();
    private final Context mContext;
    private final PackageManager mPackageManager;
    private final ServiceConnectionOwner mServiceConnectionOwner;

    /**
     * The inverse of POSSIBLE_SERVICES, limited to services declared in the package, filled once
     * in the constructor.
     */
    private final Map<Privilege, Class<? extends ServiceBundle.ServiceBase>> mAvailableServices;

    public PrivilegedContextHolder(Context context, PackageManager packageManager, ServiceConnectionOwner serviceConnectionOwner) {
        mContext = context;
        mPackageManager = packageManager;
        mServiceConnectionOwner = serviceConnectionOwner;

        // Every change to the connected set re-evaluates all context lifecycles; the observer is
        // never removed here.
        serviceConnectionOwner.getConnectedBindings().observeForever(this::updateContextStates);
        serviceConnectionOwner.registerListener(new ServiceBindingChangedListener() {
            @Override
            public void onFailedBind(ComponentName component, Throwable throwable) {
                // For each context, collect the privileges whose service class name matches the
                // failed component; e.g. a location failure gives a context needing Location and
                // Microphone the set {Location} only.
                for (var entry: mContexts.entrySet()) {
                    Set<Privilege> failed = new HashSet<>();
                    for (var klass: entry.getValue()) {
                        if (component.getClassName().equals(klass.getName())) {
                            failed.add(PrivilegedContextHolder.POSSIBLE_SERVICES.get(klass));
                        }
                    }

                    if (!failed.isEmpty()) {
                        entry.getKey().getLifecycleRegistry().setCurrentState(Lifecycle.State.CREATED);
                        entry.getKey().onStartFailed(EnumSet.copyOf(failed), throwable);
                    }
                }
            }
        });

        // Throws a RuntimeException if the package's own info cannot be found.
        mAvailableServices = getRegisteredServices();
    }

    /**
     * Privileges without a declared service make getTargetServices throw before the context is
     * registered. Returns null when binding fails.
     */
    public <T extends PrivilegedContext> T start(Supplier<T> supplier) {
        T context = supplier.get();

        var services = getTargetServices(context.getPrivileges());
        // The context must be in mContexts before upgradeContext, because the bind target is
        // computed from mContexts values.
        mContexts.put(context, services);
        context.attachContext(mContext);

        logTargetPrivileges();
        // On failure, the context is dropped and downgradeContext unbinds anything that the
        // remaining contexts do not need, including binds made for this context.
        if (!upgradeContext()) {
            // upgrade has failed, do not let the user have the context
            mContexts.remove(context);
            context.getLifecycleRegistry().setCurrentState(Lifecycle.State.CREATED);
            context.getLifecycleRegistry().setCurrentState(Lifecycle.State.DESTROYED);
            logTargetPrivileges();
            downgradeContext();
            context = null;
        }

        return context;
    }

    public void stop(PrivilegedContext context) {
        // Stopping an unknown or already-stopped context throws, so a second stop of the same
        // context fails.
        if (!mContexts.containsKey(context)) {
            throw new RuntimeException("Context not found");
        }

        mContexts.remove(context);
        context.getLifecycleRegistry().setCurrentState(Lifecycle.State.DESTROYED);
        logTargetPrivileges();
        // Unbinds only services that no remaining context still needs.
        downgradeContext();
    }

    private void logTargetPrivileges() {
        Set<String> components = getTargetComponentNames().stream()
                .map(ComponentNameUtil::getSimpleName)
                .collect(Collectors.toSet());

        if (components.isEmpty()) {
            PrivilegedManager.LOG.info("Target privileges: <none>");
        } else {
            PrivilegedManager.LOG.info("Target privileges: " + TextUtils.join(", ", components));
        }
    }

    private Set<ComponentName> getTargetComponentNames() {
        return getTargetContexts().stream()
                .map(klass -> new ComponentName(mContext, klass))
                .collect(Collectors.toSet());
    }

    private Set<Class<? extends ServiceBundle.ServiceBase>> getTargetContexts() {
        return mContexts.values().stream()
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
    }

    private void downgradeContext() {
        Set<ComponentName> connected = mServiceConnectionOwner.getConnectedBindings().getValue();
        Set<ComponentName> target = getTargetComponentNames();

        Map<String, Throwable> failed = new HashMap<>();
        // Iterates over a copy, so the loop is unaffected if unbinding changes the connected set.
        for (ComponentName binding: new HashSet<>(connected)) {
            if (!target.contains(binding)) {
                mServiceConnectionOwner.unbind(binding);
            }
        }

        PrivilegedManager.LOG.debug("Context downgrade finished");
    }

    private boolean upgradeContext() {
        Set<ComponentName> connected = mServiceConnectionOwner.getConnectedBindings().getValue();
        Set<Class<? extends ServiceBundle.ServiceBase>> target = getTargetContexts();
        boolean status = true;
        Map<String, Throwable> failed = new HashMap<>();
        // Only services not already connected are bound, and the loop continues after a failure,
        // so every missing service is attempted.
        for (var klass: target) {
            ComponentName binding = new ComponentName(mContext, klass);
            if (!connected.contains(binding)) {
                PrivilegedManager.LOG.debug("Upgrading context to include " + klass.getSimpleName());
                boolean result;
                try {
                    result = mServiceConnectionOwner.bind(klass);
                } catch (Throwable t) {
                    result = false;
                    failed.put(klass.getSimpleName(), t);
                }

                if (!result) {
                    status = false;
                }
            }
        }

        if (status) {
            PrivilegedManager.LOG.debug("Context upgrade passed");
        } else {
            PrivilegedManager.LOG.debug("Context upgrade failed");
        }
        // Exceptions collected during binding are logged after the pass/fail summary.
        for (var kv: failed.entrySet()) {
            PrivilegedManager.LOG.warning("Component " + kv.getKey() + " failed with exceptions " + kv.getValue().toString());
        }

        return status;
    }

    /**
     * A context is STARTED only when every component it needs is connected. E.g. if it needs
     * {PhoneCall, Microphone} and only PhoneCall is connected, it drops to CREATED. An empty need
     * set counts as satisfied.
     */
    private void updateContextStates(Set<ComponentName> connected) {
        for (var entry : mContexts.entrySet()) {
            Set<ComponentName> target = entry.getValue().stream()
                    .map(klass -> new ComponentName(mContext, klass))
                    .collect(Collectors.toSet());
            LifecycleRegistry lifecycleRegistry = entry.getKey().getLifecycleRegistry();

            if (connected.containsAll(target)) {
                lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
            } else {
                lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
            }
        }
    }

    /**
     * Each privilege maps to one service class; the result is a set.
     */
    private Set<Class<? extends ServiceBundle.ServiceBase>> getTargetServices(EnumSet<Privilege> privileges) {
        return privileges.stream()
                .map(this::getTargetService)
                .collect(Collectors.toSet());
    }

    /**
     * Throws, naming the privilege, when the package declares no service for it.
     */
    private Class<? extends ServiceBundle.ServiceBase> getTargetService(Privilege privilege) {
        var service = mAvailableServices.get(privilege);
        if (service == null) {
            throw new RuntimeException("Cannot satisfy privilege " + privilege.name());
        }
        return service;
    }

    private Map<Privilege, Class<? extends ServiceBundle.ServiceBase>> getRegisteredServices() {
        final PackageInfo packageInfo;
        try {
            packageInfo = mPackageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // With no declared services the map is empty, so getTargetService throws for every
        // privilege.
        if (packageInfo.services == null) {
            return new HashMap<>();
        }

        var services =  Arrays.stream(packageInfo.services)
                .map(item -> item.name)
                .collect(Collectors.toSet());

        Map<Privilege, Class<? extends ServiceBundle.ServiceBase>> result = new HashMap<>();
        for (var service : POSSIBLE_SERVICES.entrySet()) {

            // Matches the fully qualified class name against the service names in the package
            // info, then keys the result by privilege.
            if (services.contains(service.getKey().getName())) {
                result.put(service.getValue(), service.getKey());
            }
        }

        return result;
    }
}
