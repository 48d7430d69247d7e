/*
 * Routes a browser view's navigation and reports page progress back to it.
 * shouldOverrideUrlLoading gives an optional callback the first say over each URL. It keeps web
 * schemes in the view and sends any other scheme to an app through an ACTION_VIEW intent. The page
 * callbacks call the view's package-private onPageStarted, onPageFinished and onPageFailed, which
 * toggle its progress bar and retry button.
 */
package cz.dorvezo.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

/**
 * The web view client of a {@link BrowserView}: web pages load in the view, the other links (tel:, mailto:, ...)
 * go to the apps that handle them, unless the {@link UrlLoadingCallback} takes the URL first. It tells the view when
 * a page starts, ends or fails loading.
 */
public class BrowserClient extends WebViewClient {
    private static final Log LOG = new Log(BrowserClient.class);

    public interface UrlLoadingCallback {
        boolean shouldOverrideUrlLoading(String url);
    }

    private final BrowserView mBrowserView;
    @Nullable
    private UrlLoadingCallback mUrlLoadingCallback;

    public BrowserClient(@NonNull BrowserView browserView) {
        mBrowserView = browserView;
    }

    public void setUrlLoadingCallback(@Nullable UrlLoadingCallback urlLoadingCallback) {
        mUrlLoadingCallback = urlLoadingCallback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();
        // A callback that returns true takes the URL over entirely, and the view loads nothing.
        if (mUrlLoadingCallback != null && mUrlLoadingCallback.shouldOverrideUrlLoading(url)) {
            return true;
        }
        final String scheme = request.getUrl().getScheme();
        // Returning false lets the WebView load the URL itself. The comparison ignores case, so an
        // HTTPS URL also stays here.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            // Any other scheme, e.g. tel:+420123, opens in the app that handles it.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LOG.warning("No application handles %s", url);
        }
        // True even when no app was found, so the WebView does not try to load such a URL itself.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mBrowserView.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mBrowserView.onPageFinished();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures count: a broken image or script on a loaded page neither logs
        // nor shows the retry button.
        if (request.isForMainFrame()) {
            LOG.warning("Failed to load %s: %s", request.getUrl(), error.getDescription());
            mBrowserView.onPageFailed();
        }
    }
}
