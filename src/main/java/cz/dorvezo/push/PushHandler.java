package cz.dorvezo.push;

/**
 * Obtains the push notification token of the device and hands it to the engine.
 *
 * @see cz.dorvezo.app.Application#getPushHandler()
 */
public interface PushHandler {
    void register();
}
