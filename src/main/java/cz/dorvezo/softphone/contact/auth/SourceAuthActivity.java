/*
 * Runs a browser-based authorization for a contact source inside an embedded web view. onCreate
 * reads the start URL from the intent, takes its redirect URI, clears cookies and web storage, and
 * installs a client that inspects every navigation. A navigation whose scheme matches the
 * redirect's scheme ends the flow: it hands the authorization code to the subclass or logs the
 * source out. Nothing loads until continueAuth runs, either directly or from the confirmation
 * dialog in showConfirmationDialog. When the activity finishes without a code, onStop logs out a
 * source that is configured and not already logged out, using mAuthorized, which the redirect
 * handler sets.
 */
package cz.dorvezo.softphone.contact.auth;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.WebView;

/**
 * Subclasses supply the error text, the contact source, where the code is stored and what
 * cancelling does, and decide when to call showConfirmationDialog.
 */
public abstract class SourceAuthActivity extends Activity {
    public static final String EXTRA_URL_TO_LOAD = "extra_url_to_load";
    /**
     * Read with a default of true, so the dialog is shown unless the caller passes false.
     */
    public static final String EXTRA_SHOW_ALERT = "extra_show_alert";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Set only when a matching redirect carries a code; signOutIfNotAuthorized reads it to decide
     * whether to log out.
     */
    private boolean mAuthorized;
    private String mUrlToLoad;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrlToLoad = getIntent().getStringExtra(EXTRA_URL_TO_LOAD);
        // A null or empty URL returns before setContentView, so mWebView and mProgressBar stay
        // null and continueAuth must not be called.
        if (TextUtils.isEmpty(mUrlToLoad)) {
            showErrorAndFinish();
            return;
        }

        setContentView(R.layout.activity_auth);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressBar = findViewById(R.id.progress_bar);
        mWebView = findViewById(R.id.web_view_auth);

        final WebSettings settings = mWebView.getSettings();
        settings.setDisplayZoomControls(false);

        final String userAgent = getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            mWebView.getSettings().setUserAgentString(userAgent);
        }

        final SourceAuthParser parser = OAuthSourceAuthParser.parse(mUrlToLoad);
        // Without a redirect URI there is no scheme to compare navigations against, so the flow
        // cannot complete.
        if (!parser.hasRedirectUri()) {
            showErrorAndFinish();
            return;
        }

        final Uri redirectUrl = parser.getRedirectUri();

        // Clearing first means no earlier session can sign the user in silently.
        clearData();

        mWebView.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        displayProgressbar();
                    }

                    // Only the scheme is compared, ignoring case, so any URL with the redirect's
                    // scheme ends the flow whatever its host or path.
                    @Override
                    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String urlNewString) {

                        // parse the url
                        final SourceAuthParser auth = OAuthSourceAuthParser.parse(urlNewString);
                        // Here we look for our redirect scheme
                        if (redirectUrl.getScheme().equalsIgnoreCase(auth.getUri().getScheme())) {
                            // Clears again so the session just used leaves no cookies or storage
                            // behind.
                            clearData();

                            if (auth.hasAuthorizationCode()) {
                                mAuthorized = true;
                                setAuthorizationCode(auth.getAuthorizationCode());
                            } else {
                                // A matching redirect without a code counts as a failed sign-in.
                                ContactsUtil.logOut(getContactSource());
                            }
                            // Returning true stops the web view from trying to load the
                            // custom-scheme redirect itself.
                            finish();
                            return true;
                        } else {
                            return super.shouldOverrideUrlLoading(view, urlNewString);
                        }
                    }

                    public void onPageFinished(android.webkit.WebView view, String url) {
                        super.onPageFinished(view, url);
                        hideProgressbar();
                    }

                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    protected void onStop() {
        super.onStop();

        // A configuration change such as rotation also stops the activity, so it is excluded to
        // keep a pending sign-in alive.
        if (isFinishing() && !isChangingConfigurations()) {
            signOutIfNotAuthorized();
        }
    }

    protected void signOutIfNotAuthorized() {
        if (isAuthorized()) {
            // do nothing.
        } else {
            final ContactSource contactSource = getContactSource();
            // Logging out is skipped when there is nothing to undo: the source is unconfigured or
            // already logged out.
            if (!ContactsUtil.isContactSourceConfigured(contactSource) ||
                    ContactsUtil.getLoginState(contactSource) == LoginState.LoggedOut) {
                return;
            }
            ContactsUtil.logOut(contactSource);
        }
    }

    protected void showErrorAndFinish() {
        Toast.makeText(this, getErrorMessage(), Toast.LENGTH_SHORT).show();
        finish();
    }

    protected void showConfirmationDialog(@StringRes int messageId) {
        // When the extra is false, loading starts at once with no prompt.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_ALERT, true)) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirmation)
                    .setMessage(messageId)
                    .setPositiveButton(R.string.continue_lbl, (DialogInterface.OnClickListener) (dialog1, which) -> {
                        continueAuth();
                        dialog1.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) (dialog1, which) -> {
                        cancelAuth();
                        dialog1.dismiss();
                        // Only the negative button closes the activity; backing out of the dialog
                        // through the cancel listener calls cancelAuth but leaves the activity
                        // open.
                        finish();
                    })
                    .create();
            ViewUtil.setDialogShowListener(dialog);
            dialog.setOnCancelListener(dialog1 -> cancelAuth());
            dialog.show();
        } else {
            continueAuth();
        }
    }

    protected void continueAuth() {
        mWebView.loadUrl(getUrlToLoad());
    }

    private void clearData() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Web storage is wiped in the callback, after cookie removal has completed, since
        // removeAllCookies works asynchronously.
        cookieManager.removeAllCookies(aBoolean -> WebStorage.getInstance().deleteAllData());
    }

    private String getUrlToLoad() {
        return mUrlToLoad;
    }

    protected boolean isAuthorized() {
        return mAuthorized;
    }

    protected void displayProgressbar() {
        // Null when onCreate returned early, yet the web view client can still be invoked later.
        if (mProgressBar == null) {
            return;
        }
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgressbar() {
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @return User Agent string that should be used when loading SourceAuth page.
     */
    @Nullable
    protected String getUserAgent() {
        // A null or empty result leaves the web view's default user agent in place.
        return GuiContext.instance().webUserAgent.get();
    }

    @StringRes
    protected abstract int getErrorMessage();

    /**
     * Receives the code exactly as parsed from the redirect URL, before finish is called.
     */
    protected abstract void setAuthorizationCode(String authorizationCode);

    protected abstract ContactSource getContactSource();

    /**
     * Called when the user declines or cancels the confirmation dialog.
     */
    protected abstract void cancelAuth();
}
