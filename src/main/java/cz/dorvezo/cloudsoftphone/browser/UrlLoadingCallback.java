/*
 * Intercepts browser URL loads and hands app-prefixed URLs to a
 * CloudphoneAndroidUrlCommandProcessor instead of loading them.
 */
package cz.dorvezo.cloudsoftphone.browser;

import cz.dorvezo.browser.BrowserClient;
import cz.dorvezo.cloudsoftphone.content.AndroidUrlCommandProcessor;
import cz.dorvezo.cloudsoftphone.content.CloudphoneAndroidUrlCommandProcessor;

public class UrlLoadingCallback implements BrowserClient.UrlLoadingCallback {

    private final AndroidUrlCommandProcessor mAndroidUrlCommandProcessor = new CloudphoneAndroidUrlCommandProcessor();

    /**
     * Handles app: url-commands as defined by {@link AndroidUrlCommandProcessor}.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // The prefix test checks only "app", so any URL that starts with those letters counts as a
        // command. Returning true consumes it, and any other URL returns false and loads normally.
        if (url.startsWith("app")) {
            mAndroidUrlCommandProcessor.processCommandUrl(url);
            return true;
        }

        return false;
    }
}
