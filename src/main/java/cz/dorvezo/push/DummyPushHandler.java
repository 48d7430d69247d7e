package cz.dorvezo.push;

import cz.dorvezo.ali.Log;

/**
 * The push handler used when push notifications are disabled or not available: registers nothing.
 */
public class DummyPushHandler implements PushHandler {
    private static final Log LOG = new Log(DummyPushHandler.class);

    @Override
    public void register() {
        LOG.debug("Push notifications are disabled, nothing to register");
    }
}
