package cz.dorvezo.browser;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.widget.WebView;

import org.json.JSONObject;

/**
 * Sends messages to the page of a web view: each message is a JSON object posted to the page's window
 * ({@code window.postMessage}). Messages carry the name of the sender in {@code source}; a reply carries the
 * {@code id} of the message it answers.
 */
public class IPCMessageCommunicator {
    private static final Log LOG = new Log(IPCMessageCommunicator.class);

    public static final String TYPE_HELLO = "HELLO";

    private final WebView mWebView;
    private final String mName;

    public IPCMessageCommunicator(@NonNull WebView webView, @NonNull String name) {
        mWebView = webView;
        mName = name;
    }

    protected Json.Dict buildBaseMessage() {
        final Json.Dict dict = new Json.Dict();
        dict.put("source", mName);
        return dict;
    }

    protected Json.Dict buildBaseReply(Json.Dict request) {
        final Json.Dict dict = buildBaseMessage();
        final Json id = request == null ? null : request.get("id");
        if (id != null) {
            dict.put("id", id);
        }
        return dict;
    }

    protected Json.Dict buildHelloResponse(Json.Dict request) {
        final Json.Dict dict = buildBaseReply(request);
        dict.put("type", TYPE_HELLO);
        return dict;
    }

    public void sendHelloResponse(Json.Dict request) {
        sendMessage(buildHelloResponse(request).toString(false));
    }

    protected void sendMessage(String message) {
        final String script = "window.postMessage(" + message + ", " + JSONObject.quote("*") + ");";
        AndroidUtil.handler.post(() -> {
            try {
                mWebView.evaluateJavascript(script, null);
            } catch (RuntimeException e) {
                LOG.warning("Failed to post a message to the page: %s", e);
            }
        });
    }
}
