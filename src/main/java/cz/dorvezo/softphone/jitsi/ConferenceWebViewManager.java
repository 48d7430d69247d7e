/*
 * Keeps one conferencing WebView alive across screens and moves it between a landing-page
 * container and an in-conference container. Screens attach and detach their containers, and
 * listeners register. The WebView and its message bridge are built lazily on first attach. They
 * are torn down by deInit when both containers are gone or the last listener leaves. Page messages
 * drive the conference state: hello gets a response plus a config message, a token request gets an
 * SSO token, and entering or leaving switches containers and notifies listeners. An established
 * SIP call or a removed task sends a leave-room request.
 */
package cz.dorvezo.softphone.jitsi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.injector.Injector;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.CloudIdHelpers;
import cz.dorvezo.widget.WebView;

import java.util.ArrayList;
import java.util.List;

public class ConferenceWebViewManager extends ServiceManager.RuntimeService<Application.Service> implements
        Application.Service, TogetherWebViewClient.Listener, Listeners.OnNetworkChangeDetected, MessageChannelInterface.Listener,
        TogetherConferenceStateProvider, Listeners.OnCallStateChanged, Application.OnTaskRemoved, CloudIdHelpers.CloudIdConsumer {

    private static final Log LOG = new Log(ConferenceWebViewManager.class);

    /**
     * Static, so it is shared by every instance; Activity listeners are put at the front and are
     * therefore notified first in the enter and leave loops.
     */
    public static final List<Listener> mListeners = new ArrayList<>();

    private WebView mTogetherWebView;
    private ViewGroup mLandingPageView;
    private MessageChannelInterface mMessageChannelInterface;
    private ViewGroup mInConferenceView;
    private boolean mNoNetworkAvailable;
    private TogetherMessageSender mMessageSender;
    /**
     * Set and cleared on the main thread by the posted enter and leave handlers; it gates
     * addInConferenceView and leaveConference.
     */
    private boolean mInConference;
    private String mUrl;
    private GuiCallHandler mGuiCallHandler;
    /**
     * Non-null while a token-refresh callback is registered, which keeps repeated token requests
     * from registering more than one callback.
     */
    private Handle mSsoCallbackHandle;
    /**
     * The only container currently holding the WebView; a view can have just one parent, so it
     * must be removed from here before being added elsewhere.
     */
    private ViewGroup mWebViewOwner;
    public CloudIdHelpers.CloudIdProvider mCidProvider;

    public ConferenceWebViewManager() {
        Injector.instance().inject(this);
    }

    @Override
    public void onServiceCreated() {
        mGuiCallHandler = getService(GuiCallHandler.class);
    }

    @Override
    public void onServiceStarted() {
        Application.listeners.register(this);
    }

    /**
     * Creates the WebView on first use, then moves it into the landing container, taking it away
     * from the in-conference container if it is there.
     */
    public void addLandingPageView(ViewGroup mLandingPageView) {
        this.mLandingPageView = mLandingPageView;
        ensureInitialized();
        addWebViewToView(mLandingPageView);
    }

    /**
     * Ignores calls for any container other than the registered one; the WebView is destroyed only
     * when no in-conference container remains either.
     */
    public void removeLandingPageView(ViewGroup lpView) {
        if (mLandingPageView != lpView) {
            return;
        }

        removeWebViewFromView(mLandingPageView);
        mLandingPageView = null;

        if (mInConferenceView == null) {
            deInit();
        }
    }

    /**
     * Ignored outside a conference, so the WebView is not pulled off the landing page early.
     */
    public void addInConferenceView(ViewGroup mInConferenceView) {
        if (mInConference) {
            ensureInitialized();
            this.mInConferenceView = mInConferenceView;
            addWebViewToView(mInConferenceView);
        }
    }

    public void removeInConferenceView(ViewGroup icView) {
        if (mInConferenceView != icView) {
            return;
        }

        removeWebViewFromView(mInConferenceView);
        mInConferenceView = null;

        if (mLandingPageView == null) {
            deInit();
        }
    }

    /**
     * Reattaching to the current owner does nothing; otherwise the view is first detached from its
     * old parent, because adding a child that still has a parent throws.
     */
    private void addWebViewToView(ViewGroup owner) {
        if (mWebViewOwner == owner) {
            return;
        } else if (mWebViewOwner != null) {
            mWebViewOwner.removeView(mTogetherWebView);
        }

        owner.addView(mTogetherWebView);
        mWebViewOwner = owner;
    }

    /**
     * Only the current owner can detach the WebView, so a stale container cannot take it away from
     * the active one.
     */
    private void removeWebViewFromView(ViewGroup owner) {
        if (owner == null) {
            return;
        }

        if (mWebViewOwner != owner) {
            return;
        }

        mWebViewOwner.removeView(mTogetherWebView);
        mWebViewOwner = null;
    }

    public void addListener(Listener listener) {
        if (listener instanceof Activity) {
            mListeners.add(0, listener);
        } else {
            mListeners.add(listener);
        }
    }

    /**
     * Dropping the last listener tears everything down, whatever containers are still attached.
     */
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            deInit();
        }
    }

    /**
     * Needs mCidProvider to have been set through setProvider, since the cloud id is read here on
     * first initialization.
     */
    private void ensureInitialized() {
        if (mTogetherWebView == null) {
            init(AndroidUtil.getContext(), mCidProvider.getCloudId());
        }
    }

    /**
     * The page URL is loaded last, so settings, the JS bridge and both clients are in place before
     * the page runs; the network state is captured once here and later used by
     * onNetworkChangeDetected.
     */
    private void init(Context context, String cloudId) {
        LOG.debug("Initializing...");

        mUrl = SoftphoneGuiContext.instance().conferencingUIHost.get();
        mTogetherWebView = new WebView(context);
        mMessageSender = new TogetherMessageSender(cloudId, mTogetherWebView);

        configureWebView();

        mNoNetworkAvailable = Instance.Network.get() == Network.None;

        Application.onTaskRemoved.add(this);

        mGuiCallHandler.registerTogetherStateProvider(this);

        mTogetherWebView.loadUrl(mUrl);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configureWebView() {
        WebSettings webSettings = mTogetherWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        mMessageChannelInterface = new MessageChannelInterface();
        mMessageChannelInterface.setListener(this);
        mMessageChannelInterface.addToWebView(mTogetherWebView);

        TogetherWebViewClient togetherWebViewClient = new TogetherWebViewClient(this);
        mTogetherWebView.setWebViewClient(togetherWebViewClient);

        mTogetherWebView.setWebChromeClient(new TogetherWebChromeClient());

        // Clears the cache on each new WebView so the conferencing page is fetched fresh.
        mTogetherWebView.clearCache(true);
    }

    /**
     * Sends a leave request first, while the message sender still exists, then detaches and
     * destroys the view and undoes the registrations made in init.
     */
    private void deInit() {
        LOG.debug("DeInitializing...");

        if (isInConference()) {
            leaveConference();
            mInConference = false;
        }

        if (mWebViewOwner != null) {
            removeWebViewFromView(mWebViewOwner);
        }

        mMessageChannelInterface.setListener(null);
        if (mTogetherWebView != null) {
            mTogetherWebView.destroy();
        }
        mTogetherWebView = null;
        mMessageSender = null;
        mNoNetworkAvailable = false;

        Application.onTaskRemoved.remove(this);

        mGuiCallHandler.unregisterTogetherStateProvider(this);
    }

    @Override
    public void onNetworkChangeDetected(Network newNetwork) {
        // Reloads only if init found no network, for example when the first load failed offline;
        // the flag is cleared so later changes do not reload again.
        if (mNoNetworkAvailable && newNetwork != Network.None) {
            mNoNetworkAvailable = false;
            mTogetherWebView.reload();
        }
    }

    @Override
    public void onCallStateChanged(CallEvent callEvent, Call.State state) {
        // An established SIP call ends the conference, because the two cannot run together.
        if (state == Call.State.Established) {
            leaveConference();
        }
    }

    @Override
    public void onTaskRemoved() {
        leaveConference();
    }

    @Override
    public void onHelloMessage(Json.Dict msg) {
        // Messages can arrive after deInit has nulled the sender; they are dropped then.
        if (mMessageSender != null) {
            mMessageSender.sendHelloResponse(msg);
            mMessageSender.sendConfigMessage(msg, TogetherUtil.getPerformanceProfile());
        }
    }

    @Override
    public void onTokenMessage(Json.Dict msg) {
        if (mMessageSender == null) {
            return;
        }

        // Tokens go only to a page whose scheme, host and port match the configured conferencing
        // host.
        String pageUrl = mTogetherWebView != null ? mTogetherWebView.getUrl() : null;
        if (!isConferencingOrigin(pageUrl)) {
            LOG.warning("Ignoring token request from %s", pageUrl);
            return;
        }

        // If the token is expired, a one-shot callback is registered and a refresh is requested.
        // When the new token arrives, the reply is posted 50 ms later with lastKnownSsoToken and
        // the handle is closed. The message replied to is the one captured when the callback was
        // registered.
        if (SoftphoneGuiContext.instance().isSsoTokenExpired()) {
            if (mSsoCallbackHandle == null) {
                mSsoCallbackHandle = SoftphoneGuiContext.instance().addSsoTokenChangeCallback(() -> {
                    AndroidUtil.handler.postDelayed(() -> {
                                if (mMessageSender != null) {
                                    mMessageSender.sendTokenRequestResponse(msg,
                                            SoftphoneGuiContext.instance().lastKnownSsoToken.get());
                                }
                            },
                            50);

                    if (mSsoCallbackHandle != null) {
                        mSsoCallbackHandle.close();
                        mSsoCallbackHandle = null;
                    }
                });
            }
            SoftphoneGuiContext.instance().requestSsoToken();
        } else {
            mMessageSender.sendTokenRequestResponse(msg, SoftphoneGuiContext.instance().lastKnownSsoToken.get());
        }
    }

    private boolean isConferencingOrigin(String pageUrl) {
        if (pageUrl == null || mUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(mUrl);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getPort() == page.getPort();
    }

    @Override
    public void shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        // If the last occurrence of this character sits exactly at mUrl.length(), one past the end
        // of the base URL, the URL is cut there. That lets the base URL with one extra trailing
        // character compare equal and trigger the cache clear.
        int queryStartIndex = url.lastIndexOf(47);
        if (queryStartIndex == mUrl.length()) {
            url = url.substring(0, queryStartIndex);
        }

        if (url.equals(mUrl)) {
            mTogetherWebView.clearCache(true);
        }
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        // Injected again on every page start, so the bridge script is present after each
        // navigation or reload.
        MessageChannelInterface.injectScriptInto(mTogetherWebView);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
    }

    @Override
    public void onEnteringConference() {
        LOG.debug("Entering conference...");

        // Posted to the main thread because view and activity work must run there; the WebView
        // leaves the landing page, TogetherActivity opens from the last activity, and all SIP
        // calls end before listeners are told.
        AndroidUtil.handler.post(() -> {
            mInConference = true;

            removeWebViewFromView(mLandingPageView);

            Activity lastActivity = Activity.getLast();
            lastActivity.startActivity(new Intent(lastActivity, TogetherActivity.class));

            CallUtil.terminateAllSipCalls("Entering Together conference");

            for (Listener listener : mListeners) {
                listener.onEnteringConference();
            }
        });
    }

    @Override
    public void onLeavingConference() {
        LOG.debug("Leaving conference...");

        AndroidUtil.handler.post(() -> {
            if (mInConferenceView != null) {
                // Detached directly rather than through removeWebViewFromView, so mWebViewOwner
                // still points at this container until addWebViewToView below replaces it.
                mInConferenceView.removeView(mTogetherWebView);

                Context context = mInConferenceView.getContext();
                if (context instanceof TogetherActivity) {
                    ((TogetherActivity) context).finish();
                }
            }

            if (mLandingPageView != null) {
                addWebViewToView(mLandingPageView);
            }

            mInConference = false;

            for (Listener listener : mListeners) {
                listener.onLeavingConference();
            }
        });
    }

    /**
     * Only sends the request; mInConference is cleared later, when onLeavingConference runs.
     */
    private void leaveConference() {
        if (mInConference) {
            mMessageSender.sendLeaveRoomRequest();
        }
    }

    @Override
    public boolean isInConference() {
        return mInConference;
    }

    /**
     * Returns true when the WebView consumed the back press by navigating its own history.
     */
    public boolean onBackPressed() {
        if (mTogetherWebView != null && mTogetherWebView.canGoBack()) {
            mTogetherWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void setProvider(CloudIdHelpers.CloudIdProvider provider) {
        mCidProvider = provider;
    }

    public interface Listener {
        void onEnteringConference();
        void onLeavingConference();
    }

    public interface CloudIdProvider {
        String getCloudId();
    }
}
