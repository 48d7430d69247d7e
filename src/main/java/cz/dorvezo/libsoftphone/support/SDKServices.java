package cz.dorvezo.libsoftphone.support;

import android.content.Context;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.internal.sensors.SensorServiceImpl;
import cz.dorvezo.libsoftphone.internal.sensors.SensorsService;
import cz.dorvezo.libsoftphone.support.service.LocaleService;
import cz.dorvezo.libsoftphone.support.service.LocaleServiceImpl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initializer of SDK services.  By using this class instead of individual service initializers
 * all SDK services should be initialized.
 * <p>
 * The class also serves as access point to retrieving running
 * instances of the services.
 */
public class SDKServices {
    private static final Log LOG = new Log(SDKServices.class);

    private static final ServiceManager<Service> sServiceManager = new ServiceManager<>();
    private static final AtomicBoolean sRunning = new AtomicBoolean(false);

    /**
     * A marker interface for all services managed by "SDKServices" class.
     */
    public interface Service extends ServiceManager.Service {
    }

    /**
     * Register all SDK services.  Call once when the SDK is initialized.
     */
    private static void registerServices() {
        sServiceManager.register(LocaleService.class, new LocaleServiceImpl());
        sServiceManager.register(SensorsService.class, new SensorServiceImpl());
    }

    /**
     * Retrieve an SDK service instance.
     *
     * @param serviceClass service class.
     * @return running SDK service instance.
     * @throws RuntimeException if SDK services were not yet initialized or the requested service is
     *                          not installed among the SDK services.
     */
    public static <T extends Service> T get(Class<T> serviceClass) throws RuntimeException {
        LOG.debug("Getting SDK service " + serviceClass.getSimpleName());
        return sServiceManager.get(serviceClass);
    }

    /**
     * Initialize all SDK services.  Call once when the SDK is initialized.
     */
    public static void init(Context context) {
        if (sRunning.getAndSet(true)) {
            return;
        }
        LOG.info("Registering SDK services");
        registerServices();
        LOG.info("Starting SDK services");
        sServiceManager.concludeRegistrationAndStart(context.getApplicationContext());
    }

    /**
     * Terminate all services managed by the SDK.  Call once when the SDK terminates.
     */
    public static void terminate() {
        if (!sRunning.getAndSet(false)) {
            return;
        }
        LOG.info("Terminating SDK services");
        sServiceManager.release();
    }
}
