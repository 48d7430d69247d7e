/*
 * Shows a dialog that loads an activation web page in a WebView and waits for that page to report
 * back. The page URL comes from MessageUtil, and its parameters are filled in from the default
 * account's XML. On each page start, the client injects a script read from assets. The page script
 * calls onMessage through a JavaScript bridge, and a "true" message starts the activation agent
 * and closes the dialog.
 */
package cz.dorvezo.softphone.message;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Conversions;
import cz.dorvezo.widget.WebView;

import java.io.IOException;

public class MessageActivationFragment extends DialogFragment {
    private static final Log LOG = new Log(MessageActivationFragment.class);
    private WebView mWebView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new WebView is built each time the view is created, and the field keeps it for the
        // fragment.
        mWebView = new WebView(requireContext());
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true); //fit the html to the screen
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        mWebView.setWebViewClient(new ActivationWebViewClient());

        String url = MessageUtil.getActivationPageUrl();
        if (TextUtils.isEmpty(url)) {
            dismiss();
        }
        url = SoftphoneGuiContext.instance().replaceUrlParameters(url, Instance.Registration.getDefaultAccount().getXml());
        mWebView.loadUrl(url);
        // The bridge name "AndroidInterface" is what page script must use to reach onMessage.
        mWebView.addJavascriptInterface(this, "AndroidInterface");

        return mWebView;
    }

    /**
     * WebView calls JavascriptInterface methods on its own thread, not the UI thread, so the
     * dismissal is posted through AndroidUtil.handler.
     */
    @JavascriptInterface
    public void onMessage(String message) {
        LOG.info(String.format("Got message from WebView: \"%s\"", message));
        // Only the exact string "true" triggers activation; any other message is just logged.
        if ("true".equals(message)) {
            AndroidUtil.handler.post(() -> {
                MessageUtil.startActivationAgent();
                dismiss();
            });
        }
    }

    public class ActivationWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // getContext is null once the fragment is detached, and reading assets needs it.
            if (getContext() == null) {
                LOG.warning("Fragment doesn't have context, will not inject activation script!");
                return;
            }

            String script = null;
            try {
                AssetManager assetManager = getContext().getAssets();
                // The asset text is used as a format string filled with two arguments, so any
                // literal percent sign in it must be written as %%.
                script = String.format(
                        Conversions.toString(assetManager.open("communicator.js")),
                        "Examplesoft",
                        "Examplesoft"
                );
            } catch (IOException e) {
                // If reading fails, script stays null and the page loads without the injected
                // code.
                LOG.fail("Failed to read communicator JavaScript: %s", e);
            }
            if (script != null) {
                view.evaluateJavascript("javascript:" + script, null);
            }
        }
    }
}
