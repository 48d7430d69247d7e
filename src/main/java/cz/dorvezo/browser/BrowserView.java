/*
 * Wraps a web view in a frame with a progress bar and a retry button, all inflated from one
 * layout. BrowserClient reports page start, finish and failure through the package-private page
 * methods. The inner chrome client toggles the progress bar and drops JavaScript dialogs while the
 * page is not shown. It refuses permissions when the page is not shown or no handler exists, and
 * otherwise passes requests to the lifecycle owner's ChromeClientHandler. onDestroy, called
 * directly or by the owner's ON_DESTROY event, tears the web view down once; after it, loadUrl and
 * handleBackPressed do nothing.
 */
package cz.dorvezo.browser;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.gui.R;
import cz.dorvezo.gui.databinding.BrowserActivityLayoutBinding;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.util.ChromeClientHandler;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.WebFileDownloader;
import cz.dorvezo.util.pdf_viewer.PdfControlHandler;
import cz.dorvezo.widget.WebView;
import cz.dorvezo.widget.WebViewLifecycle;

/**
 * A web browser: a {@link WebView} with an indicator shown while a page loads and a button that loads the base URL
 * again when a page failed to load. The page's permission requests and file choosers go to a
 * {@link ChromeClientHandler} of the lifecycle owner. The web view shows PDF documents, their pages turned with the
 * controls of a {@link PdfControlHandler}; the other downloads are saved among the downloads by a
 * {@link WebFileDownloader}.
 */
public class BrowserView extends FrameLayout {

    public interface Listener {
        /** The user asks to load the base URL again. */
        void onLoadBaseURL();

        /** @return true if the browser is not shown to the user (pages must not open dialogs then) */
        boolean isContainerAvailable();
    }

    private final BrowserActivityLayoutBinding mBinding;
    private final BrowserClient mClient;
    @Nullable
    private Listener mListener;
    @Nullable
    private LifecycleOwner mLifecycleOwner;
    @Nullable
    private ChromeClientHandler mChromeClientHandler;
    private boolean mDestroyed;

    /**
     * Ties the web view's teardown to the lifecycle owner given to setLifecycleOwner.
     */
    private final LifecycleEventObserver mLifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            onDestroy();
        }
    };

    public BrowserView(@NonNull Context context) {
        this(context, null);
    }

    public BrowserView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The layout is attached to this frame, so its root is a child of the BrowserView and
        // fills it.
        mBinding = BrowserActivityLayoutBinding.inflate(LayoutInflater.from(context), this, true);
        mBinding.getRoot().setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mClient = new BrowserClient(this);
        final WebView webView = mBinding.webView;
        webView.setWebViewClient(mClient);
        webView.setWebChromeClient(new ChromeClient());
        // The download callback gets null on failure and shows an error toast; otherwise it shows
        // a toast naming the saved file.
        webView.setFileDownloader(new WebFileDownloader(file -> ToastUtil.shortToast(file == null
                ? getContext().getString(R.string.error) : getContext().getString(R.string.saved) + ": " + file.getFileName())),
                FileStorage.DOWNLOADS);
        new PdfControlHandler().initializePdfViewControls(mBinding.getRoot(), webView);

        // The retry button starts hidden; only onPageFailed shows it.
        mBinding.webViewAction.setText(R.string.retry);
        mBinding.webViewAction.setVisibility(View.GONE);
        // Retry hides itself, then asks the listener to load the base URL, or reloads the current
        // page when there is no listener.
        mBinding.webViewAction.setOnClickListener(v -> {
            mBinding.webViewAction.setVisibility(View.GONE);
            if (mListener != null) {
                mListener.onLoadBaseURL();
            } else {
                webView.reload();
            }
        });
        mBinding.webViewProgressBar.setVisibility(View.GONE);
    }

    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        // The observer moves from the previous owner to the new one, so only one lifecycle can
        // destroy the view. Each non-null owner gets a new ChromeClientHandler; a null owner only
        // detaches the observer and keeps the previous handler.
        if (mLifecycleOwner != null) {
            mLifecycleOwner.getLifecycle().removeObserver(mLifecycleObserver);
        }
        mLifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(mLifecycleObserver);
            mChromeClientHandler = new ChromeClientHandler(owner, new ChromeClientHandler.ClientHandlerListener() {});
        }
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public void setUrlLoadingCallback(@Nullable BrowserClient.UrlLoadingCallback callback) {
        mClient.setUrlLoadingCallback(callback);
    }

    public void loadUrl(String url) {
        // Ignored after onDestroy, since the web view is destroyed by then, and for a null URL. A
        // new load hides any retry button left from a failure.
        if (mDestroyed || url == null) {
            return;
        }
        mBinding.webViewAction.setVisibility(View.GONE);
        mBinding.webView.loadUrl(url);
    }

    @NonNull
    public WebViewLifecycle getWebViewLifecycle() {
        return mBinding.webView;
    }

    public boolean handleBackPressed() {
        // Returns false when there is no history or the view is destroyed, leaving back handling
        // to the caller.
        if (!mDestroyed && mBinding.webView.canGoBack()) {
            mBinding.webView.goBack();
            return true;
        }
        return false;
    }

    public void onDestroy() {
        // Runs once, although both the lifecycle observer and direct callers may reach it.
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        // Detaching from the owner first stops further ON_DESTROY calls. The web view is then
        // stopped and removed from the hierarchy before destroy is called on it.
        setLifecycleOwner(null);
        mBinding.webView.stopLoading();
        mBinding.getRoot().removeView(mBinding.webView);
        mBinding.webView.destroy();
    }

    void onPageStarted() {
        mBinding.webViewProgressBar.setVisibility(View.VISIBLE);
    }

    void onPageFinished() {
        mBinding.webViewProgressBar.setVisibility(View.GONE);
    }

    void onPageFailed() {
        mBinding.webViewProgressBar.setVisibility(View.GONE);
        mBinding.webViewAction.setVisibility(View.VISIBLE);
    }

    /**
     * A page counts as shown when there is no listener or the listener's isContainerAvailable
     * returns false.
     */
    private boolean isShown(@Nullable Listener listener) {
        return listener == null || !listener.isContainerAvailable();
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            // Progress runs from 0 to 100. Reaching 100 hides the bar, and any lower value, e.g.
            // from a new navigation, shows it again.
            mBinding.webViewProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
            return dropDialog(result);
        }

        @Override
        public boolean onJsConfirm(android.webkit.WebView view, String url, String message, JsResult result) {
            return dropDialog(result);
        }

        @Override
        public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            return dropDialog(result);
        }

        /** A page that is not shown opens no dialogs; a shown one gets the default dialog. */
        private boolean dropDialog(JsResult result) {
            // Returning false lets the WebView show its default dialog. When the page is not
            // shown, the dialog is cancelled, and true tells the WebView it was handled.
            if (isShown(mListener)) {
                return false;
            }
            result.cancel();
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Without a handler, or while the page is not shown, the request is denied outright.
            if (mChromeClientHandler != null && isShown(mListener)) {
                mChromeClientHandler.getWebChromeClient().onPermissionRequest(request);
            } else {
                request.deny();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (mChromeClientHandler != null && isShown(mListener)) {
                mChromeClientHandler.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
            } else {
                // Denies location access for this origin and, with retain false, does not remember
                // the answer.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public boolean onShowFileChooser(android.webkit.WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            // Without a handler this returns false, so no chooser opens.
            return mChromeClientHandler != null
                    && mChromeClientHandler.getWebChromeClient().onShowFileChooser(view, callback, params);
        }
    }
}
