/*
 * Drives the in-call screen by reading the controlled call and the conference selection from
 * GuiCallHandler, deriving CallFunctions and a CallInfo from the call's state, and pushing them
 * into a CallFragmentViewMvx. Library listener callbacks for state, events, hold, media, audio
 * route, network and rate funnel either into updateAll or into narrower view updates. Button
 * callbacks from the view refresh mControlledCall through updateControlledCall, then act on it
 * through Calls, Conferences and Security.ZRTP, or hand off to GuiCallHandler's redirect modes.
 * Two self-rescheduling runnables on AndroidUtil.handler poll the call: one every 1000 ms for
 * statistics, ZRTP and DTMF confirmation, and one every 250 ms for audio energy bars;
 * onDestroyView removes both. Most view work needs onCreateView to have run first, which is why
 * many methods check the view for null.
 */
package cz.dorvezo.softphone.call.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Instance.Audio;
import cz.dorvezo.libsoftphone.Instance.Calls;
import cz.dorvezo.libsoftphone.Instance.Calls.Conferences;
import cz.dorvezo.libsoftphone.Instance.Events;
import cz.dorvezo.libsoftphone.Instance.Registration;
import cz.dorvezo.libsoftphone.Instance.Security;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.Rate;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.call.ErrorCallInfo;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.dialog.CallDialogManager.PickType;
import cz.dorvezo.softphone.call.mvxview.BaseCallViewMvx;
import cz.dorvezo.softphone.call.mvxview.CallFragmentViewMvx;
import cz.dorvezo.softphone.call.mvxview.CallFragmentViewMvxImpl;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.util.SecurityStatusParser;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

/**
 * Registered as a view listener, a library event listener, a rate callback and a GuiCallHandler
 * listener, so every user action and call change arrives here on one object.
 */
public class CallFragment extends BaseCallFragment implements
        CallFragmentViewMvx.Listener,
        Listeners.OnAudioRouteChanged,
        Listeners.OnCallHoldStateChanged,
        Listeners.OnNetworkChangeDetected,
        Listeners.OnVideoFlowChanged,
        Listeners.OnEventsChanged,
        RateCallback,
        GuiCallHandler.Listener {

    public static final String TAG = "CallFragment";
    public static final Log LOG = new Log(CallFragment.class);

    /**
     * SIP response code whose reason phrase replaces the plain error label in updateCallInfo.
     */
    public static final String RESPONSE_404 = "404";

    private CallFragmentViewMvx mCallFragmentViewMvx;
    private GuiCallHandler mGuiCallHandler;
    /**
     * Holds the shouldAnimate result of the last non-incoming height adjustment; it is reset to
     * false whenever the call is again in an incoming state.
     */
    private boolean mTransitionExecuted;
    protected SecurityStatusParser mParser;
    /**
     * State seen by the previous single-call updateCallInfo pass, used to detect the step out of
     * an incoming state; conference passes leave it unchanged.
     */
    protected Call.State mLastState;
    private CallActionListener mCallActionListener;
    private ImageLoader mImageLoader;
    /**
     * Seeded in onCreate and replaced on each network change; an Error state while this is
     * Network.None swaps the number line for the no-network alert.
     */
    private Network mLastNetwork;
    /**
     * Captured when a call enters Error and consumed at most once by onRetryClicked, which posts
     * it and clears it.
     */
    private ErrorCallInfo mCurrentErrorCallInfo;
    /**
     * Captured when the view is created; when true, onKeypadKeyClicked itself switches the DTMF
     * tone on and off.
     */
    private boolean mIsTalkBackEnabled;
    private boolean mSmart;

    /**
     * Host-side callbacks on top of the base listener; each call site here checks the listener for
     * null first.
     */
    public interface CallActionListener extends BaseCallFragment.CallActionListener {
        void onHomeClicked();

        void onFullScreenClicked();

        void setStatusBarColor(int color);
    }

    /**
     * Kept as one instance so that removeCallbacks cancels exactly the posting made by
     * updateAudioEnergyBars.
     */
    private final Runnable mEnergyRunnable = this::updateAudioEnergyBars;

    private final Runnable mPeriodicUpdateRunnable = this::periodicUpdate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Glide.with(this) ties avatar requests to this fragment's lifecycle.
        mImageLoader = new ImageLoader(Glide.with(this));
        // Seeds the network so an error that arrives before any change notification still compares
        // against the current network.
        mLastNetwork = Instance.Network.get();
        mParser = new SecurityStatusParser();
        mGuiCallHandler = getService(GuiCallHandler.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The assignment inside the argument stores the TalkBack state for later keypad handling
        // while also passing it to the view.
        mCallFragmentViewMvx = new CallFragmentViewMvxImpl(
                inflater,
                container,
                mIsTalkBackEnabled = Utils.isTalkBackEnabled());

        setBaseView((BaseCallViewMvx) mCallFragmentViewMvx);
        mCallFragmentViewMvx.registerListener(this);
        // The touch exploration listener added here is removed in onDestroyView; the same field
        // instance is used both times.
        final AccessibilityManager am = AndroidUtil.getSystemService(AccessibilityManager.class);
        if (am != null)
            am.addTouchExplorationStateChangeListener(mTouchExplorationStateChangeListener);
        // Renders the initial screen through the same path as a controlled-call change, so the
        // rate query and updateAll both run once.
        onControlledCallChanged(mGuiCallHandler.getControlledCall(), mGuiCallHandler.shouldPresentConference());
        // Starts the 1 s polling loop; it keeps rescheduling only while its guards in
        // periodicUpdate pass.
        periodicUpdate();
        return mCallFragmentViewMvx.getRootView();
    }

    @Override
    public void onControlledCallChanged(@Nullable CallEvent controlledCall, boolean conferenceSelected) {
        // A rate is queried only for a call with direction value 2 whose remote user has a
        // transport URI; the answer arrives later in onRateReceived.
        if (controlledCall != null) {
            final Handle rateHandle;
            if (controlledCall.getDirection() == 2 && controlledCall.getRemoteUser() != null) {
                final String transportUri = controlledCall.getRemoteUser().getTransportUri();
                if (transportUri != null)
                    rateHandle = Registration.queryRate(Registration.getDefaultAccountId(), transportUri, CallFragment.this);
                else
                    rateHandle = null;
            } else {
                rateHandle = null;
            }

            // When no query was started, the rate text is cleared so a value from an earlier call
            // does not remain on screen.
            if (rateHandle == null) {
                setRateText(null);
            }
        }
        updateAll();
    }


    /**
     * Re-reads the controlled call and the conference flag from GuiCallHandler on each pass,
     * because that handler is the source of truth and the cached fields can be stale.
     */
    private void updateAll() {
        mControlledCall = mGuiCallHandler.getControlledCall();
        mConferenceSelected = mGuiCallHandler.shouldPresentConference();

        if (mControlledCall == null || getContext() == null) {
            LOG.debug("UpdateAll controlled call null %b", mControlledCall == null);
            return;
        }


        Call.State curState = Calls.getState(mControlledCall);
        CallFunctions functions = CallFunctions.getFunctions(mControlledCall, curState, mConferenceSelected);
        // Without a function set for this call, state and selection, neither the controls nor the
        // call info are touched.
        if (functions == null) {
            return;
        }

        updateControls(mControlledCall, curState, functions, mConferenceSelected);
        updateCallInfo(mControlledCall, curState, mConferenceSelected);
    }

    @Override
    public void onMediaStatusChanged(CallEvent call) {
        super.onMediaStatusChanged(call);
        if (mCallFragmentViewMvx == null || getContext() == null) {
            return;
        }

        // Here conference mode needs both a conference call and a selected conference, while
        // updateAll passes the selection flag alone.
        boolean conference = CallUtil.isConference(mControlledCall) && mConferenceSelected;

        final Call.State curState = Calls.getState(mControlledCall);

        // The full-screen button follows incoming video of the event's call, while the controls
        // are computed for the cached mControlledCall.
        final StreamAvailability availability = Calls.isVideoAvailable(call);
        mCallFragmentViewMvx.updateFullScreenVideoButtonVisibility(availability.incoming);

        CallFunctions functions = CallFunctions.getFunctions(mControlledCall, curState, conference);
        if (functions == null) {
            return;
        }
        mCallFragmentViewMvx.updateControls(functions);
    }

    @Override
    public void onCallInfoClicked() {
        getDialogManager().showCallInfoDialog();
    }

    @Override
    public void onNetworkChangeDetected(Network network) {
        mLastNetwork = network;
    }

    @Override
    public void onCallStateChanged(CallEvent call, Call.State state) {
        super.onCallStateChanged(call, state);
        // The error info is saved before updateAll so the Retry button can repost it later.
        if (state == Call.State.Error) {
            mCurrentErrorCallInfo = new ErrorCallInfo(call);
        }
        updateAll();
    }

    @Override
    public void onEventsChanged(ChangedEvents events, ChangedStreams changedStreams) {
        // Only changes that carry event ids trigger a refresh; a change that lists only streams is
        // ignored.
        if (events.eventIds != null && events.eventIds.length > 0) {
            updateAll();
        }
    }


    @Override
    public void onVideoFlowChanged(boolean incoming, boolean outgoing) {
        mCallFragmentViewMvx.updateFullScreenVideoButtonVisibility(incoming);
    }

    /**
     * Builds a fresh CallInfo on each call; the parameter mConferenceSelected shadows the field
     * with the same name.
     */
    private void updateCallInfo(@NonNull CallEvent call, Call.State curState, boolean mConferenceSelected) {
        if (mCallFragmentViewMvx == null) {
            return;
        }
        final CallInfo callInfo = new CallInfo();

        final String diversion = call.getAttribute("Diversion");
        // Title priority: the Diversion header for direction value 1 when the account enables it,
        // else the account name when titles are shown, else an empty string.
        if (call.getDirection() == 1 && !TextUtils.isEmpty(diversion) && AccountUtil.isAccountLevelDiversionHeaderEnabled(call.getAccountId())) {
            callInfo.setIncomingAccountTitle(diversion);
        } else if (Utils.showAccountTitle()) {
            callInfo.setIncomingAccountTitle(call.getAccountName());
        } else {
            callInfo.setIncomingAccountTitle("");
        }

        String stateText = curState.getLabel();
        // For an Error state with code "404" and a non-empty phrase, the phrase is shown; for
        // example a "486" response keeps the generic error label.
        if (curState == Call.State.Error) {
            final ResponseStatusLine responseStatusLine = Calls.getInviteResponseStatusLine(call);
            if (Objects.equals(responseStatusLine.code, RESPONSE_404) && !TextUtils.isEmpty(responseStatusLine.phrase))
                stateText = responseStatusLine.phrase;
        }
        callInfo.setCurrentCallState(stateText);
        callInfo.setCallHd(CallUtil.callUsesHDAudio(call));
        callInfo.setCallHoldState(getHoldStateText(InstanceExt.Calls.getHoldStates(call), curState, mConferenceSelected));


        // Conference branch: the number line joins every member's transport URI with ", ", e.g.
        // two members give "uriA, uriB".
        if (mConferenceSelected) {
            callInfo.setConferenceMode(true);
            callInfo.setCallUsername(getString(R.string.lbl_conference_call, getString(R.string.lbl_participants, Conferences.getSize(mControlledCall))));

            StringBuilder numbers = new StringBuilder();
            CallEvent[] calls = Conferences.getCalls(call);
            for (CallEvent conferenceCall : calls) {
                RemoteUser remoteUser = conferenceCall.getRemoteUser();
                if (numbers.length() > 0) {
                    numbers.append(", ");
                }
                numbers.append(remoteUser.getTransportUri());
            }
            callInfo.setCallNumber(numbers.toString());
            callInfo.setShowSwapCall(false);

            // Conference Avatar + Background + hide callcontrols
            mCallFragmentViewMvx.setUserImageDrawable(null);
            callInfo.setBackgroundColor(AndroidUtil.getColor(R.color.call_screen_bg));
            mCallFragmentViewMvx.animateCallActionsView(false);
        } else {
            // Swap is offered only when more than one group of non-terminal calls exists.
            callInfo.setShowSwapCall(CallUtil.getGroupsWithNonTerminalCallsCount() > 1);
            callInfo.setConferenceMode(false);
            RemoteUser remoteUser = call.getRemoteUser();
            String userName = Util.getUserName(remoteUser);
            // One StreamParty, matched against the default account, feeds both the avatar and the
            // background colour so they agree.
            StreamParty streamParty = new StreamParty(remoteUser.getTransportUri());
            streamParty.match(Registration.getDefaultAccountId());

            callInfo.setCallUsername(userName);
            // With a contact label the line reads "label uri"; without one it is the bare
            // transport URI.
            callInfo.setCallNumber(TextUtils.isEmpty(remoteUser.getContactLabel()) ? remoteUser.getTransportUri() : remoteUser.getContactLabel() + " " + remoteUser.getTransportUri());
            loadAvatarImage(streamParty);
            callInfo.setBackgroundColor(AvatarDrawable.pickColor(streamParty));
            if (curState == Call.State.Established) {
                animateCallActionsView(false);
            }

            // Adjust the view height to the call state, animating once after an incoming call
            if (curState == Call.State.IncomingTrying
                    || curState == Call.State.IncomingRinging
                    || curState == Call.State.IncomingIgnored) {
                // Clearing the flag lets the next step out of an incoming state animate again.
                mTransitionExecuted = false;
                mCallFragmentViewMvx.adjustViewHeight(false, false);
            } else {
                // Example: IncomingRinging then Established gives shouldAnimate true and resize
                // true; on the following pass mLastState is Established, so shouldAnimate is
                // false.
                final boolean shouldAnimate = !mTransitionExecuted && (mLastState == Call.State.IncomingTrying || mLastState == Call.State.IncomingRinging || mLastState == Call.State.IncomingIgnored);
                // Height is enlarged once the call is established, or at once for calls with
                // direction value 2.
                final boolean resize = curState == Call.State.Established || call.getDirection() == 2;
                mCallFragmentViewMvx.adjustViewHeight(resize, shouldAnimate);
                mTransitionExecuted = shouldAnimate;
            }
            // Only the direct IncomingTrying to Established step animates the call controls;
            // IncomingRinging to Established does not.
            if (mLastState == Call.State.IncomingTrying && curState == Call.State.Established) {
                mCallFragmentViewMvx.animateCallControlsView();
            }
            mLastState = curState;
        }

        // Applies after both branches, so it also overrides the joined conference numbers.
        if (curState == Call.State.Error && mLastNetwork == Network.None)
            callInfo.setCallNumber(AndroidUtil.getResources().getString(R.string.alert_no_network));

        mCallFragmentViewMvx.updateCallInfo(callInfo);
    }

    /**
     * Applies the function set and then syncs recording animation, controls visibility, elapsed
     * timer, energy bars, DTMF text and ZRTP views with the given state.
     */
    private void updateControls(@NonNull CallEvent call, Call.State state, CallFunctions callFunctions, boolean mConferenceSelected) {
        if (mCallFragmentViewMvx == null) {
            return;
        }

        mCallFragmentViewMvx.updateControls(callFunctions);

        final Call.RecordingStatus recordingStatus = Calls.isRecording(call);
        switch (recordingStatus.state) {
            case Recording:
                mCallFragmentViewMvx.startRecordButtonAnimation();
                break;
            default:
                mCallFragmentViewMvx.stopRecordButtonAnimation();
        }


        // Failed and incoming trying or ringing states hide the controls and close the keypad;
        // other states show them only when established, trying, ringing or in conference mode, and
        // otherwise leave visibility as it is.
        if (!state.isFailed() && state != Call.State.IncomingRinging && state != Call.State.IncomingTrying) {
            if (state == Call.State.Established || state == Call.State.Trying || state == Call.State.Ringing || mConferenceSelected) {
                mCallFragmentViewMvx.setCallControlsViewVisibility(View.VISIBLE);
            }
        } else {
            mCallFragmentViewMvx.setCallControlsViewVisibility(View.GONE);
            if (mCallFragmentViewMvx.isInKeypad()) {
                mCallFragmentViewMvx.hideKeypad();
            }
        }

        boolean isCallOnHold = InstanceExt.Calls.isLocallyOrRemotelyHeld(call);
        if (state == Call.State.Established) {
            if (!isCallOnHold) {
                Timestamp timeEstablished = call.getTimeEstablished();
                if (timeEstablished != null) {
                    // Converts the wall-clock establish time to the elapsedRealtime base: e.g.
                    // elapsedRealtime 50,000, now 1,000,000 and established 990,000 give 40,000,
                    // which is 10 s before the current elapsedRealtime.
                    mCallFragmentViewMvx.startCallElapsedTime(SystemClock.elapsedRealtime() - System.currentTimeMillis() + timeEstablished.toMilliseconds());
                } else {
                    mCallFragmentViewMvx.stopCallElapsedTime();
                }
            } else {
                // While held, the timer stops and the keypad closes.
                mCallFragmentViewMvx.stopCallElapsedTime();
                mCallFragmentViewMvx.hideKeypad();
            }
            // Starts the energy polling loop, which reposts itself every 250 ms.
            updateAudioEnergyBars();

            // The DTMF view is overwritten only when the call has digits, so an empty value does
            // not clear it here.
            if (!TextUtils.isEmpty(Calls.getDtmfDigits(call))) {
                mCallFragmentViewMvx.setDtmfViewText(Calls.getDtmfDigits(call));
            }
        } else {
            mCallFragmentViewMvx.stopCallElapsedTime();
            stopEnergyRunnable();
        }
        updateZrtpGui();
    }

    /**
     * These small wrappers forward to the view only once it exists, so callbacks that arrive
     * before onCreateView or after the view is gone do nothing.
     */
    private void animateCallActionsView(boolean enable) {
        if (mCallFragmentViewMvx != null) {
            mCallFragmentViewMvx.animateCallActionsView(enable);
        }
    }

    private void hideZrtpViews() {
        if (mCallFragmentViewMvx != null) {
            mCallFragmentViewMvx.hideZrtpViews();
        }
    }

    private void hideSecurityLockViews() {
        if (mCallFragmentViewMvx != null) {
            mCallFragmentViewMvx.hideSecurityLockViews();
        }
    }

    private void showZrtpGui(@NonNull CallEvent call, @Nullable SecurityStatus security) {
        if (mCallFragmentViewMvx != null) {
            mCallFragmentViewMvx.showZrtpGui(call, security);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu selection is consumed only after the party is verified; it then reopens the PBX
        // dialog, and true is returned even when no call is controlled.
        if (mCallFragmentViewMvx == null || !mCallFragmentViewMvx.isPartyVerified()) {
            return false;
        }
        if (updateControlledCall()) {
            showPbxDialog();
        }
        return true;
    }

    @Override
    public void onAudioRouteChanged(AudioRoute audioRoute) {
        if (mCallFragmentViewMvx != null) {
            mCallFragmentViewMvx.setCallAudioRouteIcon(audioRoute);
        }
    }

    /**
     * Reacts only when the changed call has the controlled call's event id; the timer is restarted
     * with the same base formula when the call is not locally held.
     */
    @Override
    public void onCallHoldStateChanged(CallEvent call, Call.HoldStates holdStates) {
        if (mCallFragmentViewMvx == null) {
            return;
        }
        if (updateControlledCall()) {
            if (call.getEventId() == mControlledCall.getEventId()) {
                if (!holdStates.isLocallyHeld() && call.getTimeEstablished() != null)
                    mCallFragmentViewMvx.startCallElapsedTime(SystemClock.elapsedRealtime() - System.currentTimeMillis() + call.getTimeEstablished().toMilliseconds());
                mCallFragmentViewMvx.changeHoldState(getHoldStateText(holdStates, Calls.getState(call), mConferenceSelected));
            }
        }
    }

    @Override
    public void onIgnoreClicked() {
        if (updateControlledCall()) {
            Calls.ignoreIncoming(mControlledCall);
        }
    }

    /**
     * Acts only on a terminal call: it closes the call and reposts the saved error info once.
     */
    @Override
    public void onRetryClicked() {
        if (getActivity().isFinishing()) {
            return;
        }
        if (updateControlledCall()) {
            if (!CallUtil.isTerminal(mControlledCall)) {
                return;
            }
            Calls.close(mControlledCall);
            if (mCurrentErrorCallInfo != null) {
                Events.post(mCurrentErrorCallInfo.get());
                mCurrentErrorCallInfo = null;
            }
        }
    }

    @Override
    public void onCloseClicked() {
        if (getActivity().isFinishing()) {
            return;
        }

        mGuiCallHandler.closeControlledCall();
    }

    /**
     * Enters forward redirect mode and returns to the home screen so the user can pick the target.
     */
    @Override
    public void onForwardClicked() {
        if (!updateControlledCall()) {
            return;
        }
        mGuiCallHandler.beginRedirect(mControlledCall, GuiCallHandler.REDIRECT_FORWARD);
        onHomeClicked();
    }

    /**
     * With the ZRTP caller-ID feature on, verification goes through the PBX dialog; otherwise the
     * call is marked verified in the view and in the library at once.
     */
    @Override
    public void onVerifiedClicked() {
        if (mCallFragmentViewMvx == null) {
            return;
        }
        if (updateControlledCall()) {
            if (CallUtil.isZrtpCallerIdFeatureOn(mControlledCall)) {
                showPbxDialog();
            } else {
                mCallFragmentViewMvx.setPartyVerified(true);
                Security.ZRTP.setSasVerified(mControlledCall, true);
            }
        }
    }

    @Override
    public void onToggleEnrollmentClicked() {
        if (updateControlledCall()) {
            Call.State state = Calls.getState(mControlledCall);
            SecurityStatus security = mParser.parse(mControlledCall.transients.get("security"));
            // Because && binds tighter than ||, enrollment toggles when the call is not
            // established, or when it is established with ZRTP audio key exchange.
            if (state != Call.State.Established || security != null && security.audio.keyExchange == SecurityStatus.KeyExchange.ZRTP) {
                Security.ZRTP.toggleEnrollmentAccepted(mControlledCall);
            }
        }
    }

    @Override
    public void onDismissClicked() {
        if (updateControlledCall()) {
            Security.ZRTP.dismissSas(mControlledCall);
        }
    }

    /**
     * Valid only in attended-transfer redirect mode: it joins the redirect's original event with
     * the now controlled call and then ends the redirect.
     */
    @Override
    public void onAttendedTransferClicked() {
        if (mGuiCallHandler.getRedirectMode() != GuiCallHandler.REDIRECT_ATT_TRANSFER || !updateControlledCall()) {
            return;
        }
        Conferences.attendedTransfer(mGuiCallHandler.getRedirectState().getRedirectEvent(), mControlledCall);
        mGuiCallHandler.finishRedirect();
    }

    @Override
    public void onCancelTransferClicked() {
        // The screen is refreshed after the handler leaves redirect mode.
        mGuiCallHandler.cancelRedirect();
        updateAll();
    }

    @Override
    public void onZrtpClicked() {
        showPbxDialog();
    }

    private void onCameraSwitchClicked(CameraInfo.Position position) {
        switchCamera(position);
    }

    @Override
    public void onSpeakerClicked() {
        // More than two routes open a picker; exactly two toggle the route, e.g. current Speaker
        // goes to Receiver and any other route goes to Speaker; fewer than two do nothing.
        final AudioRoute[] routes = Audio.getAvailableCallAudioRoutes();
        if (routes.length > 2) {
            getDialogManager().showAudioRouteSelectionDialog();
        } else if (routes.length == 2) {
            Audio.setCallAudioRoute(Audio.getCurrentHardwareAudioRoute() != AudioRoute.Speaker ? AudioRoute.Speaker : AudioRoute.Receiver);
        }
    }

    @Override
    public void onCameraClicked() {
        getDialogManager().showCameraSelectionDialog(mCameras.keySet(), this::onCameraSwitchClicked);
    }

    @Override
    public void onFullScreenClicked() {
        if (mCallActionListener != null) {
            mCallActionListener.onFullScreenClicked();
        }
    }

    @Override
    public void onCrmInfoClicked() {
        // Needs at least one group of non-terminal calls; no activity is started when the call has
        // no CRM URI.
        if (CallUtil.getGroupsWithNonTerminalCallsCount() > 0 && updateControlledCall()) {
            final Uri uri = CallUtil.getCrmInfoUri(mControlledCall);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    }

    /**
     * Result of the PBX dialog: a non-empty caller id is stored first, then the verified flag is
     * set, then the view is updated.
     */
    private void onSasVerified(@Nullable String sas, boolean verified) {
        if (!updateControlledCall()) {
            return;
        }
        if (!TextUtils.isEmpty(sas)) {
            Security.ZRTP.setCallerId(mControlledCall, sas);
        }
        Security.ZRTP.setSasVerified(mControlledCall, verified);
        mCallFragmentViewMvx.onSasVerified(sas, verified);
    }

    @Override
    public void setCameraIcon(Drawable drawable) {
        if (mCallFragmentViewMvx != null) {
            mCallFragmentViewMvx.setVideoActionDrawable(drawable);
        }
    }

    @Override
    public void changeMuteState(boolean mute) {
        if (mCallFragmentViewMvx == null)
            return;
        mCallFragmentViewMvx.changeMuteState(mute);
    }

    private void showCallList(CallDialogManager.PickType pickType) {
        if (!updateControlledCall()) {
            return;
        }
        getDialogManager().showCallListDialog(mControlledCall, pickType, this::onCallPick);
    }

    private void switchToConference(@NonNull String destinationConference) {
        mGuiCallHandler.switchToConference(destinationConference);
    }

    /**
     * No dialog appears when the "security" transient cannot be parsed into a status.
     */
    private void showPbxDialog() {
        if (mCallFragmentViewMvx == null) {
            return;
        }

        if (!updateControlledCall()) {
            return;
        }

        final SecurityStatus security = mParser.parse(mControlledCall.transients.get("security"));
        if (security == null) {
            return;
        }
        // PBX mode needs both the MITM flag in the status and the MITM setting of the call's
        // account.
        final boolean isPbx = security.audio.zrtp.mitm && CallUtil.isZrtpMitmInAccount(mControlledCall);
        String sas = Security.ZRTP.getCallerId(mControlledCall);
        // Fallback labels for an empty caller id: the remote transport URI for a direct party, or
        // the literal "PBX" for a PBX.
        if (!isPbx && sas.isEmpty()) {
            sas = mControlledCall.getRemoteUser().getTransportUri();
        } else if (isPbx && sas.isEmpty()) {
            sas = "PBX";
        }

        getDialogManager().showPbxDialog(sas, isPbx, this::onSasVerified);
    }

    private void handleSecurity(@NonNull SecurityStatus status, boolean isPBX) {
        if (mCallFragmentViewMvx != null) {
            mCallFragmentViewMvx.handleSecurity(status, isPBX);
        }
    }

    private void onHomeClicked() {
        if (mCallActionListener != null) {
            mCallActionListener.onHomeClicked();
        }
    }

    private void setConferenceSelected() {
        if (updateControlledCall()) {
            mGuiCallHandler.setControlledConference(Conferences.get(mControlledCall));
        }
    }

    public void setCallActionListener(CallActionListener callActionListener) {
        super.setCallActionListener(callActionListener);
        mCallActionListener = callActionListener;
    }

    private void loadAvatarImage(StreamParty streamParty) {
        mImageLoader.loadStreamPartyAvatar(
                streamParty,
                true,
                avatar -> {
                    final Drawable result;
                    if (avatar == null) {
                        result = Theme.getDrawable("@avatar");
                    } else {
                        result = new BitmapDrawable(getResources(), avatar);
                    }
                    mCallFragmentViewMvx.setUserImageDrawable(result);
                }
        );
    }

    @Override
    public void onDestroyView() {
        // Both polling loops are cancelled here so that neither touches the view after it is
        // destroyed.
        super.onDestroyView();
        AndroidUtil.handler.removeCallbacks(mEnergyRunnable);
        AndroidUtil.handler.removeCallbacks(mPeriodicUpdateRunnable);
        final AccessibilityManager am = AndroidUtil.getSystemService(AccessibilityManager.class);
        if (am != null)
            am.removeTouchExplorationStateChangeListener(mTouchExplorationStateChangeListener);
    }

    /**
     * Self-rescheduling every 250 ms; it stops and hides the bars once no non-terminal call or no
     * controlled call remains.
     */
    private void updateAudioEnergyBars() {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (Calls.getNonTerminalCount() <= 0 || !updateControlledCall()) {
            stopEnergyRunnable();
            return;
        }

        int in = Calls.getIncomingAudioEnergy(mControlledCall);
        int out = Calls.getOutgoingAudioEnergy(mControlledCall);

        mCallFragmentViewMvx.updateAudioEnergyBars(in, out);
        AndroidUtil.handler.postDelayed(mEnergyRunnable, 250);
    }

    private void stopEnergyRunnable() {
        mCallFragmentViewMvx.hideAudioEnergyBars();
        AndroidUtil.handler.removeCallbacks(mEnergyRunnable);
    }

    @Override
    public void onJoinClicked() {
        // Terminal calls cannot be joined.
        if (!updateControlledCall() || Calls.getState(mControlledCall).isTerminal()) {
            return;
        }
        String sourceConference = Conferences.get(mControlledCall);

        final ArrayList<String> targets = CallUtil.getAlternativeConferences(mControlledCall);
        // No targets only logs; one target is joined directly and the merged conference selected;
        // several open a picker whose result arrives in onCallPick as Conference.
        if (targets.isEmpty()) {
            LOG.debug("Have no conferences to be merged with.");
        } else if (targets.size() == 1) {
            CallUtil.join(sourceConference, targets.get(0));
            setConferenceSelected();
        } else {
            showCallListToPickCall(CallDialogManager.PickType.Conference);
        }
    }

    @Override
    public void onAddCallClicked() {
        // The global holdOnAddCall setting decides whether the current call is held before
        // returning home to place another one.
        if (SoftphoneGuiContext.instance().holdOnAddCall.get()) {
            holdCall();
        }
        onHomeClicked();
    }

    @Override
    public void onAttTransferClicked() {
        if (!updateControlledCall()) {
            LOG.warning("Attended transfer attempted without a selected call?");
            return;
        }

        // A selected conference with exactly two members is transferred between them; any other
        // size opens the transfer dialog.
        if (mConferenceSelected) {
            final CallEvent[] calls = Conferences.getCalls(mControlledCall);
            if (calls.length == 2) {
                Conferences.attendedTransfer(calls[0], calls[1]);
            } else {
                getDialogManager().showCallTransferDialog();
            }
        } else {
            // Two established SIP calls transfer at once, more open a picker, and fewer start
            // redirect mode that later finishes in onAttendedTransferClicked.
            int sipCallsCount = CallUtil.getEstablishedSipCallCount();
            if (sipCallsCount == 2) {
                mGuiCallHandler.attendedTransfer(mControlledCall);
            } else if (sipCallsCount > 2) {
                showCallListToPickCall(PickType.AttendedTransfer);
            } else {
                mGuiCallHandler.beginRedirect(mControlledCall, GuiCallHandler.REDIRECT_ATT_TRANSFER);
                onHomeClicked();
            }
        }
    }

    public CallActionListener getCallActionListener() {
        return mCallActionListener;
    }

    @Override
    public void onRecordClicked() {

        if (!isRecordingPossible())
            return;

        if (!updateControlledCall() || Calls.getState(mControlledCall).isTerminal()) {
            return;
        }

        final Call.RecordingStatus recordingStatus = Calls.isRecording(mControlledCall);
        // Any status other than Recording starts recording; Recording stops it.
        boolean shouldRecord = recordingStatus.state != Call.RecordingStatus.State.Recording;
        Calls.setRecording(mControlledCall, shouldRecord);
    }

    @Override
    public void onHoldClicked() {
        holdCall();
    }

    @Override
    public void onSplitClicked() {
        // Only conference calls split: a selected conference splits by its id, otherwise just the
        // controlled call leaves it.
        if (updateControlledCall() && CallUtil.isConference(mControlledCall)) {
            if (mConferenceSelected) {
                String conferenceId = Conferences.get(mControlledCall);
                CallUtil.split(conferenceId);
            } else {
                CallUtil.split(mControlledCall);
            }
        }
    }

    @Override
    public void onTransferClicked() {
        if (!updateControlledCall()) {
            return;
        }

        // A selected conference uses the transfer dialog; a single call enters transfer redirect
        // mode and returns home.
        if (mConferenceSelected) {
            getDialogManager().showCallTransferDialog();
        } else {
            mGuiCallHandler.beginRedirect(mControlledCall, GuiCallHandler.REDIRECT_TRANSFER);
            onHomeClicked();
        }
    }

    /**
     * Touch up ends the tone that onKeypadKeyTouchDown started.
     */
    @Override
    public void onKeypadKeyTouchUp() {
        Audio.dtmfOff();
    }

    /**
     * Returns true only when the view handled the back press, for example by closing an open
     * panel.
     */
    public boolean onBackClicked() {
        return mCallFragmentViewMvx != null && mCallFragmentViewMvx.onBackClicked();
    }

    /**
     * The tone is started from the digit cast to a byte, e.g. '5' becomes 53; this path uses the
     * cached controlled call without refreshing it.
     */
    @Override
    public void onKeypadKeyTouchDown(char digit) {
        if (mCallFragmentViewMvx != null) {
            mCallFragmentViewMvx.setDtmfViewText(Calls.getDtmfDigits(mControlledCall));
            Audio.dtmfOn((byte) digit);
        }
    }

    @Override
    public void onKeypadKeyClicked(char digit) {
        if (mCallFragmentViewMvx != null && updateControlledCall()) {
            // With TalkBack on, the click itself plays a short tone around the text update.
            if (mIsTalkBackEnabled) Audio.dtmfOn((byte) digit);
            mCallFragmentViewMvx.setDtmfViewText(Calls.getDtmfDigits(mControlledCall));
            if (mIsTalkBackEnabled) Audio.dtmfOff();
        }
    }

    @Override
    public void onClearDtmfDigits() {
        if (!updateControlledCall()) {
            return;
        }
        Calls.clearDtmfDigits(mControlledCall);
    }

    /**
     * Zero configured actions only log, one valid action runs directly, and several show the DTMF
     * buttons to choose from.
     */
    @Override
    public void onCommandsButtonClicked() {
        final ActionButtonStorage actionButtonStorage = SoftphoneGuiContext.instance().getActionButtonStorage();
        final int itemCount = actionButtonStorage.getItemCount();
        if (itemCount == 0) {
            LOG.warning("No action to perform!");
            return;
        }

        if (itemCount == 1) {
            final Action action = actionButtonStorage.getItem(0).getAction();
            if (action.type == Action.Type.Invalid) {
                return;
            }
            onActionClicked(action);
            return;
        }
        mCallFragmentViewMvx.showDtmfButtons();
    }

    @Override
    public void onActionClicked(Action action) {
        if (updateControlledCall()) {
            // The action's value is executed as a DTMF command on the controlled call.
            SoftphoneGuiContext.instance().executeDtmfCommand(mControlledCall, action.value);
        }
    }

    /**
     * Dispatches picker results from showCallList by the type that opened the picker.
     */
    private void onCallPick(CallDialogManager.PickType pickType, CallEvent event, String id) {
        switch (pickType) {
            case Conference:
                if (!updateControlledCall()) {
                    return;
                }
                CallUtil.join(Conferences.get(mControlledCall), id);
                // After the join, conference mode is kept only when the merged conference holds
                // more than one call.
                mConferenceSelected = Conferences.getCalls(mControlledCall).length > 1;
                setConferenceSelected();
                break;
            case AttendedTransfer:
                attended(id);
                break;
            case Switch:
                switchToConference(id);
                break;
            case AnotherCall:
                if (event != null) onCallEventSelected(event, false);
                break;
            case AnotherCallConference:
                CallEvent[] calls = Conferences.getCalls(id);
                // Selecting a conference controls its first call with the conference flag set; an
                // empty conference is ignored.
                if (calls.length > 0) onCallEventSelected(calls[0], true);
                break;
        }
    }

    @Override
    public void executeDtmfAndClear(boolean clear) {
        if (updateControlledCall()) {
            Calls.executeDtmfAndClear(mControlledCall, clear);
        }
    }

    @Override
    public void onRateReceived(Rate.Record rate) {
        if (mCallFragmentViewMvx == null) {
            return;
        }

        // Applies only to calls with direction value 2; a "smart" attribute selects the smart-call
        // rate instead of the plain call rate.
        if (updateControlledCall() && mControlledCall.getDirection() == 2) {
            Rate.Value callRate = mControlledCall.getAttribute("smart") != null ? rate.smartCall : rate.call;
            // Missing rates or unformatted values leave the displayed text unchanged.
            if (callRate != null && callRate.formatted != null) {
                mCallFragmentViewMvx.onRateReceived(callRate.formatted);
            }
        }
    }

    @Override
    public void onSwitchClicked() {
        if (!updateControlledCall() || mCallFragmentViewMvx == null) {
            return;
        }

        // One alternative switches at once; several open a picker and recolour the status bar;
        // none do nothing.
        ArrayList<String> targets = CallUtil.getAlternativeConferences(mControlledCall);
        if (targets.isEmpty()) {
            return;
        }

        if (targets.size() == 1) {
            switchToConference(targets.get(0));
        } else {
            showCallList(PickType.Switch);
            setStatusBarColor(PickType.Switch);
        }
    }

    /**
     * A null rate clears the displayed rate.
     */
    private void setRateText(String rate) {
        if (mCallFragmentViewMvx != null) {
            mCallFragmentViewMvx.onRateReceived(rate);
        }
    }

    private void showCallListToPickCall(CallDialogManager.PickType pickType) {
        showCallList(pickType);
        setStatusBarColor(pickType);
    }

    @Override
    public void onViewClickListener() {
        // The picker opens only with two or more non-terminal calls; zero or one does nothing.
        final int activeCalls = Calls.getNonTerminalCount();
        switch (activeCalls) {
            case 0:
            case 1:
                break;
            default:
                showCallListToPickCall(PickType.AnotherCall);
                break;
        }
    }

    private void setStatusBarColor(CallDialogManager.PickType pickType) {
        // Only the Conference, AttendedTransfer and Switch pickers recolour the status bar; the
        // other types leave it as it is.
        switch (pickType) {
            case Conference:
            case AttendedTransfer:
            case Switch:
                CallActionListener listener = getCallActionListener();
                if (listener != null) {
                    listener.setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skips the picked id when it is the controlled call's own conference, when it holds other
     * than exactly one call, or when that call is terminal; otherwise it transfers the controlled
     * call to it.
     */
    private void attended(String id) {
        if (id.equals(Conferences.get(mControlledCall))) {
            return;
        }

        if (Conferences.getSize(id) != 1) {
            return;
        }

        CallEvent[] calls = Conferences.getCalls(id);
        if (Calls.getState(calls[0]).isTerminal()) {
            return;
        }

        Conferences.attendedTransfer(mControlledCall, calls[0]);
    }

    /**
     * Each early return below skips the repost and so ends the loop; within this fragment only
     * onCreateView starts it again.
     */
    private void periodicUpdate() {
        if (!updateControlledCall()) {
            return;
        }

        if (mCallFragmentViewMvx == null) {
            return;
        }
        Optional<?> nonTerminalCalls = CallUtil.getNonTerminalCalls().findAny();
        if (!nonTerminalCalls.isPresent()) {
            return;
        }
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Checked each second: the confirmation dialog opens when the library waits for DTMF
        // confirmation, unless it is already showing or the keypad is open.
        if (mControlledCall != null && Calls.isCallWaitingForDtmfConfirmation(mControlledCall) &&
                !getDialogManager().isDtmfConfirmationDialogShowing() && !mCallFragmentViewMvx.isInKeypad()) {
            showDtmfConfirmationDialog(mControlledCall);
        }
        updateZrtpGui();
        mCallFragmentViewMvx.updateStats(Calls.getStatistics(mControlledCall));
        // Reposts the shared runnable instance, which onDestroyView cancels.
        AndroidUtil.handler.postDelayed(mPeriodicUpdateRunnable, 1000);
    }

    private void showDtmfConfirmationDialog(CallEvent callEvent) {
        final String dtmfToDial = Calls.getDtmfToDial(callEvent);
        getDialogManager().showDtmfConfirmationDialog(dtmfToDial, this::executeDtmfAndClear);
    }

    /**
     * Passes the parsed status to the view first, then hides the ZRTP views and shows them again
     * only for an established controlled call while a non-terminal call exists and no conference
     * is selected.
     */
    private void updateZrtpGui() {
        SecurityStatus security = mParser.parse(mControlledCall.transients.get("security"));
        if (security != null) {
            handleSecurity(security, CallUtil.isZrtpMitmInAccount(mControlledCall.getAccountId()));
        }
        hideZrtpViews();
        Optional<?> nonTerminalCall = CallUtil.getNonTerminalCalls().findAny();
        if (!nonTerminalCall.isPresent() || mConferenceSelected) {
            return;
        }

        if (Calls.getState(mControlledCall) == Call.State.Established) {
            showZrtpGui(mControlledCall, security);
        } else {
            // For a non-established single call the lock views are hidden as well.
            hideSecurityLockViews();
        }
    }

    private String getHoldStateText(Call.HoldStates current, Call.State state, boolean conferenceSelected) {
        String id = Conferences.get(mControlledCall);
        int size = Conferences.getSize(id);
        // For a selected conference of two or more calls, the text is "mixing" when any member's
        // local or remote hold flag differs from the given states; e.g. current local true and one
        // member local false gives "mixing".
        if (size > 1 && conferenceSelected) {
            boolean mixed = false;
            CallEvent[] calls = Conferences.getCalls(id);
            for (final CallEvent call : calls) {
                final Call.HoldStates holdStates = InstanceExt.Calls.getHoldStates(call);
                if (holdStates.local != current.local || holdStates.remote != current.remote) {
                    mixed = true;
                    break;
                }
            }
            return mixed ? getResources().getString(R.string.lbl_mixing) : getHoldStateLabel(current);
        } else if (state == Call.State.Established) {
            return getHoldStateLabel(current);
        } else {
            // A non-established single call shows no hold text.
            return "";
        }
    }

    private String getHoldStateLabel(Call.HoldStates holdStates) {
        // The lambdas defer string lookup until the library calls the supplier chosen for the hold
        // combination.
        return InstanceExt.Calls.formatHoldStates(
                holdStates,
                () -> getResources().getString(R.string.on_hold),
                () -> getResources().getString(R.string.placed_on_hold),
                () -> getResources().getString(R.string.on_hold),
                () -> "",
                "");
    }

    /**
     * Stored as a field so the same instance is added in onCreateView and removed in
     * onDestroyView.
     */
    private final AccessibilityManager.TouchExplorationStateChangeListener mTouchExplorationStateChangeListener = this::registerKeypadTouchListener;

    private void registerKeypadTouchListener(boolean touchExplorationEnabled) {
        if (mCallFragmentViewMvx != null)
            mCallFragmentViewMvx.registerKeypadTouchListener(touchExplorationEnabled);
    }

    /**
     * Changes the handler's selection first so that updateAll re-reads it.
     */
    private void onCallEventSelected(CallEvent event, boolean isConference) {
        mGuiCallHandler.setControlledCall(event, isConference);
        updateAll();
    }

    @Override
    public void onSecureInfoClicked() {
        if (!updateControlledCall()) {
            return;
        }
        // PBX mode needs the caller-ID feature and ZRTP key exchange on audio or on video; video
        // may be absent, hence its null check.
        boolean isPbx = CallUtil.isZrtpCallerIdFeatureOn(mControlledCall);
        if (isPbx) {
            SecurityStatus security = mParser.parse(mControlledCall.transients.get("security"));
            boolean zrtpOnAudio = security != null && security.audio.keyExchange == SecurityStatus.KeyExchange.ZRTP;
            boolean zrtpOnVideo = security != null && security.video != null && security.video.keyExchange == SecurityStatus.KeyExchange.ZRTP;
            isPbx &= zrtpOnAudio || zrtpOnVideo;
        }
        // A caller id is passed only in PBX mode; otherwise the view receives null.
        String sas = (isPbx) ? Security.ZRTP.getCallerId(mControlledCall) : null;
        boolean isMitm = CallUtil.isZrtpMitmInAccount(mControlledCall);
        mCallFragmentViewMvx.showSecureInfo(sas, isPbx, isMitm);
    }

    private void holdCall() {
        if (!updateControlledCall()) {
            return;
        }
        // Toggles local hold only; a call held only by the remote side is placed on hold locally.
        boolean isOnHold = InstanceExt.Calls.isLocallyHeld(mControlledCall);
        CallUtil.setHeld(mControlledCall, !isOnHold);
    }
}
