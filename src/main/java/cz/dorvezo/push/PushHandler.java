package cz.dorvezo.push;

/**
 * Obtains the push notification token of the device and hands it to the engine.
 *
 * @see cz.dorvezo.app.Application#getPushHandler()
 */
public interface PushHandler {
    /**
     * Registers the device for push notifications; called when the application starts and
     * whenever the network comes back.
     */
    void register();
}
