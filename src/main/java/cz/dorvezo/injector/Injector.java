/*
 * Hands a single shared provider of the provCode preference to objects that ask for it. The
 * preference is read lazily, when the provider is called.
 */
package cz.dorvezo.injector;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.CloudIdHelpers;

/**
 * Supplies the dependencies of the components that the framework creates, e.g. the application services.
 */
public final class Injector {
    private static final Injector sInstance = new Injector();

    /**
     * Evaluated on every call, so a provider injected before preferences exist returns null until
     * Instance.preferences is set.
     */
    private final CloudIdHelpers.CloudIdProvider mCloudIdProvider =
            () -> Instance.preferences == null ? null : Instance.preferences.new Key<String>("provCode", "").get();

    private Injector() {
    }

    public static Injector instance() {
        return sInstance;
    }

    /**
     * Targets that do not implement CloudIdConsumer are left untouched.
     */
    public void inject(Object target) {
        if (target instanceof CloudIdHelpers.CloudIdConsumer) {
            ((CloudIdHelpers.CloudIdConsumer) target).setProvider(mCloudIdProvider);
        }
    }
}
