/*
 * Forwards three WebView page events to the Listener given at construction, so the owner can react
 * to navigation without subclassing WebViewClient. The listener must be non-null, since every
 * callback calls it unchecked.
 */
package cz.dorvezo.softphone.jitsi;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TogetherWebViewClient extends WebViewClient {

    interface Listener {
        void shouldOverrideUrlLoading(WebView view, String url);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);
    }

    private final Listener mListener;

    public TogetherWebViewClient(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        mListener.shouldOverrideUrlLoading(view, url);
        // The listener only observes the URL. The return value still comes from the base
        // WebViewClient, so the WebView goes on loading the page itself.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mListener.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mListener.onPageFinished(view, url);
    }

}
