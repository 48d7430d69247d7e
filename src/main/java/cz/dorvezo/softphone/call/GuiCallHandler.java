/*
 * Keeps track of the call the GUI currently controls, and reacts to call engine events by
 * re-selecting that call, updating notifications and closing finished calls. Every change of the
 * controlled call goes through setControlledCall, which posts one shared runnable to the main
 * handler, so listeners get the latest value asynchronously. It also holds transient redirect
 * state for blind transfer, attended transfer and forward, put on the call when a redirect begins
 * and taken off when it is cancelled. When the last non-terminal call ends, it first tries the
 * call-quality rating screen and falls back to the app-rating screen. onServiceCreated must run
 * before any call event arrives, because the handlers use the notifier it builds.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.jitsi.TogetherConferenceStateProvider;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.util.DateTimeFormatter;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Optional;

public class GuiCallHandler
        extends ServiceManager.RuntimeService<Application.Service>
        implements
        Application.Service,
        Listeners.OnNewCall,
        Listeners.OnCallRepositoryChanged,
        Listeners.OnCallStateChanged,
        Listeners.OnTransferOffered,
        LifecycleListeners.OnActivityStopped {

    private static final Log LOG = new Log(GuiCallHandler.class);

    /**
     * Transient key put on a call when it is answered through answerCallFromGui, so that other
     * code can tell GUI answers apart from other answers.
     */
    public static final String TRANSIENT_FROM_GUI = "from_gui";

    public static final String DIVERSION_URI = "Diversion";

    /**
     * Redirect modes are used for decisions regarding transfers and forwards
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RedirectMode {
    }

    /**
     * Values for RedirectMode, stored in RedirectStateHolder and returned by getRedirectMode;
     * REDIRECT_NONE is also what getRedirectMode reports when no redirect is in progress.
     */
    public static final int REDIRECT_NONE = 0;
    //Engine hold followed by transfer event - blind transfer, notify engine to do a "refer"
    public static final int REDIRECT_TRANSFER = 1;
    // Initiate attended transfer - call a new number, while keeping existing call on hold
    public static final int REDIRECT_ATT_TRANSFER = 2;
    // Forward call to the new destination before accepting
    public static final int REDIRECT_FORWARD = 3;

    /**
     * Built in onServiceCreated; every call event handler depends on it being non-null.
     */
    private CallNotifier mCallNotifier;
    /**
     * A set, so registering the same listener twice still gives it one notification per change.
     */
    private final HashSet<Listener> mListeners = new HashSet<>();
    private TogetherConferenceStateProvider mTogetherStateProvider = null;

    /**
     * May be null; getControlledCall fills it lazily, and the event handlers replace it when it
     * ends or leaves the repository.
     */
    private CallEvent mControlledCall;
    private boolean mShouldPresentConference = false;
    /**
     * Null means no redirect is in progress; cleared by finishRedirect, cancelRedirect and by
     * onCallRepositoryChanged once no conference remains.
     */
    private RedirectStateHolder mRedirectState;

    @Override
    public void onServiceCreated() {
        mCallNotifier = new CallNotifier(getService(SoftphoneNotificationHandler.class));
    }

    @Override
    public void onServiceStarted() {
        // Registration happens on start rather than on create; the lifecycle registration waits
        // until a tracker instance exists.
        Application.listeners.register(this);
        LifecycleTracker.getEventualInstance().onValue(lifecycleTracker -> lifecycleTracker.registerLifecycleListener(this));
    }

    /**
     * An unknown or empty conference leaves the controlled call unchanged; otherwise its first
     * call stands for the whole conference.
     */
    public void setControlledConference(String conferenceId) {
        CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
        if (calls.length != 0) {
            CallEvent first = calls[0];
            setControlledCall(first, CallUtil.isConference(first));
        }
    }

    /**
     * A null shouldPresentConference counts as false. Because the runnable is removed before it is
     * posted again, two calls in a row (for example null, then an alternative call) give listeners
     * a single notification carrying the second values.
     */
    public void setControlledCall(CallEvent call, Boolean shouldPresentConference) {
        LOG.debug("Setting controlled call to " + call + ", present conference " + shouldPresentConference);
        mControlledCall = call;
        mShouldPresentConference = shouldPresentConference != null && shouldPresentConference;
        // Notify listeners asynchronously, replacing any pending notification.
        AndroidUtil.handler.removeCallbacks(mSelectedCallChangedRunnable);
        AndroidUtil.handler.post(mSelectedCallChangedRunnable);
    }

    /**
     * Can still return null when tryFindCall finds nothing; in that case the controlled call was
     * already null, so no notification is posted.
     */
    public CallEvent getControlledCall() {
        if (mControlledCall != null) return mControlledCall;
        ensureControlledCall();
        return mControlledCall;
    }

    public boolean shouldPresentConference() {
        return mShouldPresentConference;
    }

    private void ensureControlledCall() {
        final CallEvent foundCall = tryFindCall();
        // Update only when the found call differs from the controlled one
        if (mControlledCall != foundCall) {
            setControlledCall(foundCall, CallUtil.isConference(foundCall));
        }
    }

    public boolean isInTogetherConference() {
        return mTogetherStateProvider != null && mTogetherStateProvider.isInConference();
    }

    /**
     * Search order: the first call of the active conference; when no conference is active, the
     * running call, then the error call, then any non-terminal call. An active conference with no
     * calls gives null without falling back to the other sources.
     */
    private CallEvent tryFindCall() {
        final String activeConference = Instance.Calls.Conferences.getActive();
        if (activeConference != null) {
            final CallEvent[] calls = Instance.Calls.Conferences.getCalls(activeConference);
            if (calls.length > 0) {
                return calls[0];
            }
        } else {
            final CallEvent running = CallUtil.getRunningCallEvent();
            final CallEvent firstFound = CollectionUtil.coalesce(
                    running,
                    CallUtil.getErrorCallEvent()
            );
            if (firstFound == null) {
                final Optional<CallEvent> anyCall = CallUtil.getNonTerminalCalls().findFirst();
                if (anyCall.isPresent()) return anyCall.get();
            } else {
                return firstFound;
            }
        }
        return null;
    }

    /**
     * One shared instance is needed so that removeCallbacks in setControlledCall can drop a
     * notification that is still pending.
     */
    private final Runnable mSelectedCallChangedRunnable = this::notifyListeners;

    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void registerTogetherStateProvider(TogetherConferenceStateProvider provider) {
        mTogetherStateProvider = provider;
    }

    public void unregisterTogetherStateProvider(TogetherConferenceStateProvider provider) {
        if (mTogetherStateProvider == provider) {
            mTogetherStateProvider = null;
        }
    }

    /**
     * Reads the fields when it runs, not when it was posted, so listeners always see the newest
     * state.
     */
    private void notifyListeners() {
        for (Listener listener : mListeners) {
            listener.onControlledCallChanged(mControlledCall, mShouldPresentConference);
        }
    }

    @Override
    public void onNewCall(CallEvent call) {
        // A new call always takes control, even while another call is controlled.
        setControlledCall(call, CallUtil.isConference(call));
        mCallNotifier.onNewCall(call);
    }

    /**
     * The first branch picks another call once the controlled one has left the repository. The
     * second clears the conference flag when the controlled call is no longer part of a
     * conference. An empty conference list then overrides both branches and sets the controlled
     * call to null.
     */
    @Override
    public void onCallRepositoryChanged() {
        // Check if controlled call was closed.
        if (mControlledCall != null && !CallUtil.isCallInRepository(mControlledCall)) {
            CallEvent alternativeCall = CallUtil.getAlternativeNonTerminalCall(mControlledCall);
            setControlledCall(alternativeCall, alternativeCall != null && CallUtil.isConference(alternativeCall));
        } else if (mShouldPresentConference && !CallUtil.isConference(mControlledCall)) {
            // The controlled conference was split or lost its other calls: one call is left.
            setControlledCall(mControlledCall, false);
        }

        if (Instance.Calls.Conferences.list().length == 0) {
            //No active call exists, clear redirect data.
            mRedirectState = null;
            //Also no controlled call exists
            setControlledCall(null, false);
            cancelNotification();
        }
    }

    @Override
    public void onCallStateChanged(CallEvent call, Call.State state) {
        // The notifier is updated first, before the call may be closed further down.
        mCallNotifier.onCallStateChanged(call, state);

        if (state == Call.State.Terminated) {
            ToastUtil.longToast(R.string.call_terminated, Util.getUserName(call.getRemoteUser()));
        }

        //No active call exists, this was the last call, check for rate application
        if (Instance.Calls.getNonTerminalCount() == 0) {
            //Call was not short
            if (call.getDuration() >= 5.0) {
                // The app-rating flow is tried only when the call-quality flow does not start.
                boolean success = attemptStartRateCallQualityFlow(call);
                if (!success) {
                    attemptStartRateAppFlow();
                }
            }
        }

        if (state.isTerminal()) {
            if (shouldCloseCallInState(state)) {
                LOG.debug("Closing call...");
                Instance.Calls.close(call);
            }

            // Another call is picked when there is no controlled call, when it is no longer in the
            // repository, or when the call that just ended is the controlled call and did not
            // fail. A failed controlled call stays selected, so the call screen can still show it.
            if (!(mControlledCall != null
                    && CallUtil.isCallInRepository(mControlledCall)
                    && (!call.isSameAs(mControlledCall) || state.isFailed()))) {
                // Controlled call is missing or was just terminated without failure.
                // Lets select next available call in repository.
                CallEvent alternativeCall = CallUtil.getAlternativeNonTerminalCall(call);
                setControlledCall(alternativeCall, alternativeCall != null && CallUtil.isConference(alternativeCall));
            }
        }
    }

    public void cancelNotification() {
        mCallNotifier.cancelNotification(NotificationType.CallInProgress);
    }

    public void cancelMissedCallNotification() {
        mCallNotifier.cancelNotification(NotificationType.MissedCall);
    }

    /**
     * Starts the rating screen only when the rating service is available and the call carries a
     * non-empty "callId" attribute. Returns whether the screen was started.
     */
    private boolean attemptStartRateCallQualityFlow(CallEvent call) {
        String callId = call.getAttribute("callId");
        if (RateCallQuality.isCallRateServiceAvailable() && !TextUtils.isEmpty(callId)) {
            // Uses the last activity when there is one and the application context otherwise; the
            // new-task flag allows starting from a non-activity context.
            final Context context = CollectionUtil.coalesce(Activity.getLast(), AndroidUtil.getApplicationContext());
            Intent startRateCallIntent = new Intent(context, RateCallQualityActivity.class);
            startRateCallIntent.putExtra("call_id", callId);
            startRateCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startRateCallIntent);
            return true;
        }
        return false;
    }

    public RedirectStateHolder getRedirectState() {
        return mRedirectState;
    }

    /**
     * Returns false and shows nothing unless rating is enabled, the last query time is not one of
     * the special values, the call count has reached the threshold, and the last query was not
     * today. For example, a count of 4 against a threshold of 5 stops here.
     */
    private boolean attemptStartRateAppFlow() {
        // Check if app rating is enabled.
        if (!SoftphoneGuiContext.instance().rateAppEnabled.get()) {
            return false;
        }

        // Special values of the last query time stop further prompts.
        if (SoftphoneGuiContext.instance().lastRateAppQuery.get() == -1L) {
            return false;
        }

        if (SoftphoneGuiContext.instance().lastRateAppQuery.get() == -2L) {
            return false;
        }

        // Check if the required amount of calls is reached.
        if (SoftphoneGuiContext.instance().totalCallCount.get() < SoftphoneGuiContext.instance().rateAfterCallCount.get()) {
            return false;
        }

        // Do not ask again on the day of the last query.
        final Calendar calendarInstance = Calendar.getInstance();
        // The stored value is used as epoch milliseconds for the day comparison.
        calendarInstance.setTimeInMillis(SoftphoneGuiContext.instance().lastRateAppQuery.get());
        boolean isSameDay = DateTimeFormatter.INSTANCE.isSameDay(calendarInstance.getTime(), DateTimeFormatter.INSTANCE.getCurrentTime());
        if (isSameDay) {
            return false;
        }

        Intent rateAppIntent = new Intent(Application.instance(), RateAppActivity.class);
        rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.instance().startActivity(rateAppIntent);
        return true;
    }

    /**
     * The flag is set before answering, so that it is already on the call when the answer is
     * processed.
     */
    public void answerCallFromGui(CallEvent call, Call.DesiredMedia desiredMedia) {
        call.transients.put(TRANSIENT_FROM_GUI, true);
        Instance.Calls.answerIncoming(call, desiredMedia);
    }

    public void answerCallFromGui(CallEvent call, Call.AnswerIntent answerIntent) {
        call.transients.put(TRANSIENT_FROM_GUI, true);
        Instance.Calls.answerIncoming(call, answerIntent);
    }

    /**
     * The offered transfer is accepted first. The controlled call changes only if the original
     * event is not terminal by then, and the call screen is opened when it is not already showing
     * and resumed.
     */
    @Override
    public void onTransferOffered(CallEvent event) {
        CallEvent callEvent = Instance.Calls.Conferences.acceptOfferedTransfer(
                event,
                Instance.Calls.getDesiredMedia(event));

        if (CallUtil.isTerminal(event)) {
            return;
        }

        setControlledCall(callEvent, CallUtil.isConference(callEvent));
        CallActivity callActivity = Activity.getLast(CallActivity.class);
        if (callActivity == null || !callActivity.isActivityResumed()) {
            CallActivity.startCallActivity(Application.instance());
        }
    }

    /**
     * Java gives && precedence over ||, so this is true for any state that has not failed, or for
     * a terminal state while no resumed call screen exists. Failed calls therefore stay open while
     * the user can see them.
     */
    private boolean shouldCloseCallInState(Call.State callState) {
        boolean terminal = callState.isTerminal();
        boolean failed = callState.isFailed();
        CallActivity callActivity = Activity.getLast(CallActivity.class);
        return terminal && (callActivity == null || !callActivity.isActivityResumed())
                || !failed;
    }

    @Override
    public void onActivityStopped(android.app.Activity activity) {
        // Validate if stopped activity was call activity.
        if (!(activity instanceof CallActivity)) {
            return;
        }

        // When the call activity stops, close calls in terminal state
        // and check whether the selected call was among them.
        boolean selectedCallWasClosed = CallUtil.getTerminalCalls()
                .peek(event -> {
                            LOG.debug("Closing call...");
                            Instance.Calls.close(event);
                        }
                )
                .reduce(false, (previousValue, nextCall) -> previousValue || nextCall.isSameAs(mControlledCall), (aBoolean, aBoolean2) -> aBoolean || aBoolean2);
        // Passing null means no call is excluded when looking for the replacement.
        if (selectedCallWasClosed || mControlledCall == null) {
            CallEvent alternativeCall = CallUtil.getAlternativeNonTerminalCall(null);
            setControlledCall(alternativeCall, alternativeCall != null && CallUtil.isConference(alternativeCall));
        }
    }

    /**
     * Closes every call in the controlled call's conference, then hands control to another
     * non-terminal call. The null and the alternative are both posted through the same runnable,
     * so listeners normally see only the alternative.
     */
    public void closeControlledCall() {
        CallEvent call = getControlledCall();
        if (call == null) {
            LOG.warning("Cannot close null call!");
            return;
        }
        LOG.debug("Closing call...");
        setControlledCall(null, false);

        CallEvent[] callEvents = Instance.Calls.Conferences.getCalls(call);
        for (CallEvent callEvent : callEvents) {
            Instance.Calls.close(callEvent);
        }

        CallEvent alternativeCall = CallUtil.getAlternativeNonTerminalCall(call);
        setControlledCall(alternativeCall, alternativeCall != null && CallUtil.isConference(alternativeCall));
    }

    public void finishRedirect() {
        mRedirectState = null;
    }

    /**
     * The state is stored before the engine call. Both transfer modes put the call on hold, while
     * forward ignores the incoming call. The state is stored even for REDIRECT_NONE, which is
     * logged as a failure.
     */
    public void beginRedirect(CallEvent call, @RedirectMode int redirectMode) {
        mRedirectState = new RedirectStateHolder(redirectMode, call);
        switch (redirectMode) {
            case REDIRECT_NONE:
                LOG.fail("Beginning REDIRECT_NONE");
                break;
            case REDIRECT_TRANSFER:
            case REDIRECT_ATT_TRANSFER:
                Instance.Calls.setHeld(call, true);
                break;
            case REDIRECT_FORWARD:
                Instance.Calls.ignoreIncoming(call);
                break;
        }
    }

    public @RedirectMode
    int getRedirectMode() {
        return mRedirectState == null ? REDIRECT_NONE : mRedirectState.getRedirectMode();
    }

    /**
     * Only the transfer modes take the call off hold; a forwarded call that was ignored stays
     * ignored. Does nothing when no redirect is in progress.
     */
    public void cancelRedirect() {
        if (mRedirectState == null) {
            return;
        }

        int redirectMode = mRedirectState.getRedirectMode();
        if (redirectMode == REDIRECT_TRANSFER || redirectMode == REDIRECT_ATT_TRANSFER) {
            Instance.Calls.setHeld(mRedirectState.getRedirectEvent(), false);
        }
        mRedirectState = null;
    }

    /**
     * Transfers the call to the first other established call. If no such call exists, the redirect
     * is cancelled, which takes the held call off hold.
     */
    public void attendedTransfer(CallEvent call) {
        Optional<CallEvent> otherCall = InstanceExt.Calls.Conferences.filterCallsByState(Call.State.Established)
                .filter(c -> !call.isSameAs(c))
                .findFirst();
        if (otherCall.isPresent()) {
            Instance.Calls.Conferences.attendedTransfer(call, otherCall.get());
        } else {
            cancelRedirect();
        }
    }

    /**
     * Selects the conference for the GUI and makes it active in the engine, then puts every
     * non-terminal call that belongs to any other conference on hold.
     */
    public void switchToConference(String conference) {
        setControlledConference(conference);
        Instance.Calls.Conferences.setActive(conference);
        CallUtil.getNonTerminalCalls()
                .filter(e -> !conference.equals(Instance.Calls.Conferences.get(e)))
                .forEach(e -> Instance.Calls.setHeld(e, true));
    }

    public interface Listener {
        void onControlledCallChanged(CallEvent call, boolean presentConference);
    }

    /**
     * Immutable pair holding the redirect mode and the call it was started on; replaced as a whole
     * rather than changed.
     */
    public static class RedirectStateHolder {
        private final int mRedirectMode;
        private final CallEvent mRedirectEvent;

        public RedirectStateHolder(int redirectMode, CallEvent redirectEvent) {
            mRedirectMode = redirectMode;
            mRedirectEvent = redirectEvent;
        }

        public @RedirectMode
        int getRedirectMode() {
            return mRedirectMode;
        }

        public CallEvent getRedirectEvent() {
            return mRedirectEvent;
        }
    }
}
