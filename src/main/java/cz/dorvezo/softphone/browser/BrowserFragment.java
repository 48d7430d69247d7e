/*
 * Hosts a web view as one tab of the home screen, loading either a URL set through setUrl or the
 * default tab URL. The web view's lifecycle follows tab selection: it is resumed while the tab is
 * selected and paused otherwise, both when the view is created and whenever selection changes.
 * Back presses reach the browser view first. The home menu item and the view's listener both
 * reload the base URL, and cookies are flushed to storage when the fragment stops.
 */
package cz.dorvezo.softphone.browser;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.browser.BrowserClient;
import cz.dorvezo.browser.BrowserView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;

public class BrowserFragment extends HomeFragment implements BrowserView.Listener {
    private static final Log LOG = new Log(BrowserFragment.class);

    private BrowserView mBrowserView;
    /**
     * Handed to the BrowserView only in onCreateView, so it must be assigned before the view is
     * created to take effect.
     */
    public BrowserClient.UrlLoadingCallback mUrlLoadingCallback;
    /**
     * When null or empty, the default URL from Utils.getTabUrl is used instead.
     */
    private String mUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mBrowserView = (BrowserView) inflater.inflate(R.layout.fragment_browser, container, false);
        mBrowserView.setLifecycleOwner(this);
        mBrowserView.setListener(this);
        mBrowserView.setUrlLoadingCallback(mUrlLoadingCallback);
        // Applies the current selection to the new view, because selection changes before this
        // point were dropped by the null check in updateWebViewState.
        updateWebViewState();

        loadBaseURL();
        return mBrowserView;
    }

    private String getTabUrl() {
        return TextUtils.isEmpty(mUrl) ? Utils.getTabUrl() : mUrl;
    }

    protected void loadBaseURL() {
        String url = getTabUrl();
        if (mBrowserView != null) {
            mBrowserView.loadUrl(url);
        }
    }

    private void updateWebViewState() {
        if (mBrowserView == null) {
            return;
        }
        if (isSelected()) {
            mBrowserView.getWebViewLifecycle().onResume();
        } else {
            mBrowserView.getWebViewLifecycle().onPause();
        }
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        updateWebViewState();
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        updateWebViewState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes cookies held in memory to persistent storage, so web sessions survive the process
        // being killed after the fragment stops.
        CookieManager.getInstance().flush();
    }

    @Override
    public boolean onBackPressed() {
        // The browser view gets the first chance to consume the press; only if it returns false
        // does the fragment's default handling run.
        if (mBrowserView.handleBackPressed()) {
            return true;
        }

        return super.onBackPressed();
    }

    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_browser_home) {
            onMenuHome();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onLoadBaseURL() {
        loadBaseURL();
    }

    /**
     * Returns true if the fragment isn't added or its tab isn't selected.
     */
    @Override
    public boolean isContainerAvailable() {
        // True also before the fragment is attached.
        return !isAdded() || !isSelected();
    }

    /**
     * Read only when a base URL is loaded, so a new value shows on the next home press or
     * onLoadBaseURL rather than immediately.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBrowserView != null) {
            mBrowserView.onDestroy();
        }
    }

    @Override
    protected int getSoftInputMode() {
        // Resizes the layout when the soft keyboard opens instead of panning it, keeping page
        // input fields above the keyboard.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
}
