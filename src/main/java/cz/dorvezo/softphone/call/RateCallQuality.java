/*
 * Builds the rating URL from the provisioned template and sends it as one HTTP request on a new
 * background thread, so the caller never waits on the network. Only the status code or the failure
 * is logged; the result is not returned.
 */
package cz.dorvezo.softphone.call;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The call quality rating web service: the provisioned {@code rateCallQualityUrl}, whose placeholders
 * {@code %callId%} and {@code %rating%} (1-5) and the default account's {@code %elements%} are filled in
 * when a rating is reported.
 */
public final class RateCallQuality {
    private static final Log LOG = new Log(RateCallQuality.class);
    private static final String URL_KEY = "rateCallQualityUrl";

    private RateCallQuality() {
    }

    /**
     * True for any non-empty template; the URL itself is not checked.
     */
    public static boolean isCallRateServiceAvailable() {
        return !TextUtils.isEmpty(serviceUrl());
    }

    /**
     * Does nothing when no template is set. Example: rating 4 for call id abc fills %callId% with
     * abc and %rating% with 4; without a default account, null goes in place of the account XML.
     */
    static void report(@NonNull String callId, int rating) {
        final String template = serviceUrl();
        if (TextUtils.isEmpty(template)) {
            return;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("callId", callId);
        params.put("rating", String.valueOf(rating));
        final AccountXml account = Instance.Registration.getDefaultAccount();
        final String url = SoftphoneGuiContext.instance()
                .replaceUrlParameters(template, account == null ? null : account.getXml(), params);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The request is sent and awaited by getResponseCode, with up to 20 s to connect
                // and 20 s to read; the response body is never read.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                LOG.info("Call quality %d of %s reported, HTTP status %d", rating, callId, connection.getResponseCode());
            } catch (IOException | RuntimeException e) {
                LOG.error("Failed to report the call quality of %s: %s", callId, e);
            } finally {
                // Released whether the request succeeded or failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "RateCallQuality").start();
    }

    private static String serviceUrl() {
        // Null before preferences exist, and an unset key reads as the empty string; both count as
        // no service.
        return Instance.preferences == null ? null : Instance.preferences.new Key<>(URL_KEY, "").get();
    }
}
