/*
 * Bridges a WebView page and native code. addToWebView exposes this object to JavaScript under
 * AndroidInterface, and injectScriptInto runs the bundled communicator.js in the page. The page
 * then reports events by calling onMessage with JSON text, which is dispatched by its type field
 * to the single Listener.
 */
package cz.dorvezo.softphone.jitsi;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.widget.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MessageChannelInterface {

    private static final Log LOG = new Log(MessageChannelInterface.class);

    public static final String JAVASCRIPT_INTERFACE_NAME = "AndroidInterface";

    /**
     * Read on every message; while it is null, incoming messages are dropped.
     */
    private Listener mListener;

    //region Listener
    public interface Listener {
        void onEnteringConference();
        void onLeavingConference();

        void onHelloMessage(Json.Dict msg);
        void onTokenMessage(Json.Dict msg);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
    //endregion

    public void addToWebView(WebView webView) {
        webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME);
    }

    public static void injectScriptInto(WebView webView) {
        // The asset is used as a String.format pattern with two %s arguments, so a literal percent
        // sign in communicator.js must be written as %%.
        webView.evaluateJavascript("javascript:" + String.format(loadScript("communicator.js"), "Dorvezo", "Dorvezo"), null);
    }

    /**
     * Reads the asset as UTF-8 line by line and appends a newline after each line, so non-empty
     * output ends with one.
     */
    public static String loadScript(@NonNull String assetName) {
        StringBuilder javascript = new StringBuilder();

        try {
            InputStream is = AndroidUtil.getResources().getAssets().open(assetName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            String line;
            while ((line = reader.readLine()) != null) {
                javascript.append(line).append("\n");
            }

        } catch (IOException e) {
            // Fail silently, whatever was read so far is returned.
        }
        return javascript.toString();
    }

    /**
     * Called from page JavaScript, which Android runs off the main thread. HELLO and TOKEN
     * dictionaries are posted to the main handler after changeThread, while room join and leave
     * notices reach the listener on the calling thread. Types match ignoring case, and unknown
     * types are ignored.
     */
    @JavascriptInterface
    public void onMessage(String message) {
        if (mListener == null) {
            return;
        }

        Json json = Json.parse(message);
        if (json == null) {
            LOG.warning("Could not parse message: %s", message);
            return;
        }

        Json.Dict dict = json.asDict();
        String type = dict.get("type").asString();

        if ("HELLO".equalsIgnoreCase(type)) {
            AndroidUtil.handler.post(() -> {
                dict.changeThread();
                mListener.onHelloMessage(dict);
            });
        } else if ("TOKEN".equalsIgnoreCase(type)) {
            AndroidUtil.handler.post(() -> {
                dict.changeThread();
                mListener.onTokenMessage(dict);
            });
        } else if ("JOINING ROOM".equalsIgnoreCase(type)) {
            mListener.onEnteringConference();

        } else if ("LEAVING ROOM".equalsIgnoreCase(type)) {
            mListener.onLeavingConference();

        }
    }

}
