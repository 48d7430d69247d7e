/*
 * Static helpers over the softphone library's call registry, where calls are grouped into
 * conferences identified by string ids. Most methods walk the Instance.Calls.Conferences lists or
 * the InstanceExt streams to find, count or filter calls by state. Others change grouping or hold
 * state by moving, splitting or holding every call in a conference. Account checks read string
 * settings from the AccountXml that Instance.Registration returns, and getCallFeatureLevel feeds
 * the conference and call-limit decisions. A few methods consult the Android ConnectionService and
 * system settings, and three are implemented in native code through JNI.
 */
package cz.dorvezo.softphone.call.util;

import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.telecom.Connection;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class CallUtil {
    private static final Log LOG = new Log(CallUtil.class);

    /**
     * Flattens the calls of every conference listed for the account into one list, in conference
     * order and then in each conference's call order. An account with no conferences yields an
     * empty list.
     */
    public static List<CallEvent> getCallEvents(final String accountId) {
        List<CallEvent> callEvents = new ArrayList<>();
        for (String conferenceId : Instance.Calls.Conferences.list(accountId)) {
            callEvents.addAll(Arrays.asList(Instance.Calls.Conferences.getCalls(conferenceId)));
        }
        return callEvents;
    }

    @Nullable
    public static CallEvent getCurrentCall(final String accountId) {
        // The current call is simply the first element of the flattened list, so it is the first
        // call of the first listed conference, whatever its state.
        List<CallEvent> callEvents = getCallEvents(accountId);
        if (callEvents.isEmpty()) {
            return null;
        }
        return callEvents.get(0);
    }

    @Nullable
    public static CallEvent getRunningCallEvent() {
        // Returns one call that is either Established or IncomingRinging, as found by
        // filterCallByState, or null when no call is in either state.
        return InstanceExt.Calls.Conferences.filterCallByState(EnumSet.of(
                        Call.State.Established,
                        Call.State.IncomingRinging))
                .orElse(null);
    }

    @Nullable
    public static CallEvent getErrorCallEvent() {
        return InstanceExt.Calls.Conferences.filterCallByState(Call.State.Error).orElse(null);
    }

    /**
     * Counts conferences holding at least one non-terminal call. The labelled continue skips to
     * the next conference after the first live call, so a conference with three live calls counts
     * once. Conferences A (one live call, one terminal call) and B (only terminal calls) give 1.
     */
    public static int getGroupsWithNonTerminalCallsCount() {
        int conferences = 0;
        liveCalls: for (String conferenceId : Instance.Calls.Conferences.list()) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conferenceId)) {
                if (!Instance.Calls.getState(call).isTerminal()) {
                    conferences++;
                    continue liveCalls;
                }
            }
        }
        return conferences;
    }

    /**
     * Returns {@link ArrayList<String>} of conferences ids which are not your current conference.
     */
    public static ArrayList<String> getAlternativeConferences(@NonNull CallEvent callEvent) {
        // callConferenceId must be non-null, because equals is called on it inside the loop.
        String callConferenceId = Instance.Calls.Conferences.get(callEvent);
        ArrayList<String> conferenceIds = new ArrayList<>();
        // With fewer than two conferences there is no other conference, so the empty list is
        // returned without scanning.
        if (Instance.Calls.Conferences.count() < 2) return conferenceIds;

        for (String conferenceId : Instance.Calls.Conferences.list()) {
            if (callConferenceId.equals(conferenceId)) continue;
            if (!groupContainsCallInNonTerminalState(conferenceId))
                continue; // the conference contains only terminal calls so it is dead, it doesn't belong in alternative conferences.
            conferenceIds.add(conferenceId);
        }

        return conferenceIds;
    }

    @Nullable
    public static CallEvent getAlternativeNonTerminalCall(@NonNull CallEvent callEvent) {
        // Returns null when callEvent is the only non-terminal call or when no call is
        // non-terminal.
        return getNonTerminalCalls()
                .filter(leadingCall -> leadingCall != callEvent) // the same object, not NULL check
                .findFirst()
                .orElse(null);
    }

    /**
     * Merges two conferences by moving all their calls into a newly generated conference and
     * making that one active. A null id, or two equal ids, leaves everything unchanged.
     */
    public static void join(@Nullable String c1, @Nullable String c2) {
        if (c1 == null || c2 == null || c1.equals(c2)) {
            return;
        }

        // Both call arrays are read before any move, so moving calls cannot change what the loops
        // iterate. The calls of c2 are moved before those of c1.
        CallEvent[] secondCallGroup = Instance.Calls.Conferences.getCalls(c2);
        CallEvent[] firstCallGroup = Instance.Calls.Conferences.getCalls(c1);
        String newConferenceId = Instance.Calls.Conferences.generate("newConf");
        for (CallEvent call : secondCallGroup) {
            Instance.Calls.Conferences.move(call, newConferenceId);
        }
        for (CallEvent call : firstCallGroup) {
            Instance.Calls.Conferences.move(call, newConferenceId);
        }
        Instance.Calls.Conferences.setActive(newConferenceId);
    }

    public static boolean noCallExist() {
        return Instance.Calls.Conferences.count() == 0;
    }

    public static boolean callUsesHDAudio(@NonNull CallEvent callEvent) {
        Call.MediaStatus mediaStatus = Instance.Calls.getMediaStatus(callEvent);
        // Reports HD only when at least one audio direction is active and the native check accepts
        // the payload numbers. With no active audio, the short-circuit means the native method is
        // never called.
        return (mediaStatus.audio.incomingActive || mediaStatus.audio.outgoingActive) &&
                isAudioCodecHdFromPayloads(mediaStatus.audio.incomingPayloadNumber, mediaStatus.audio.outgoingPayloadNumber);
    }

    public static String getUserName(RemoteUser user) {
        // Falls back to the transport URI when the display name is null or empty.
        String displayName = user.getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = user.getTransportUri();
        }
        return displayName;
    }


    /**
     * Returns true if the user account has full call control.
     */
    public static boolean isFullCallControl(final String accountId) {
        String accountLevel = getCallFeatureLevel(accountId);
        return "full".equals(accountLevel);
    }

    /**
     * Returns true if the user account has the full call control except transfer.
     */
    public static boolean isFullWithoutTransferCallControl(final String accountId) {
        String accountLevel = getCallFeatureLevel(accountId);
        return "no_transfer".equals(accountLevel);
    }

    public static boolean isConferenceAllowed(final String accountId) {
        // Allows conferences for the "full" and "no_transfer" levels. "basic", which every
        // non-business client gets, is excluded.
        return isFullWithoutTransferCallControl(accountId)
                || isFullCallControl(accountId);
    }

    public static boolean isConference(@NonNull CallEvent callEvent) {
        // True only when the event's conference holds more than one call.
        return 1 < Instance.Calls.Conferences.getSize(callEvent);
    }

    public static void unholdFirst() {
        // Resumes at most one call: the first Established call that is locally held. It does
        // nothing if there is none.
        InstanceExt.Calls.Conferences.filterCallsByState(Call.State.Established)
                .filter(InstanceExt.Calls::isLocallyHeld)
                .findFirst()
                .ifPresent(x -> Instance.Calls.setHeld(x, false));
    }

    public static int getMaxAllowedCalls(String accountId) {
        // For example, a basic account with a preference of 0 gets 1. A basic account with 3 gets
        // 3, and a full account with 0 gets 0.
        boolean isFreeSip = "basic".equals(getCallFeatureLevel(accountId));
        int maxConcurrentCalls = Instance.preferences.maxNumberOfConcurrentCalls.get();
        if (isFreeSip && maxConcurrentCalls == 0) {
            return 1;
        } else {
            return maxConcurrentCalls;
        }
    }

    public static boolean isZrtpCallerIdFeatureOn(@NonNull CallEvent call) {
        // The feature counts as on when the account setting is empty or "1". It counts as off when
        // the call has no account id, the account is not found, or the setting has any other
        // value.
        final String accountId = call.getAccountId();
        if (accountId == null) {
            return false;
        }

        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account != null) {
            String callerIdFeatureValue = account.getString("zrtpCallerIdFeature");
            return TextUtils.isEmpty(callerIdFeatureValue) || "1".equals(callerIdFeatureValue);
        }
        return false;
    }

    public static boolean isZrtpMitmInAccount(@Nullable CallEvent call) {
        return call != null && isZrtpMitmInAccount(call.getAccountId());
    }
    public static boolean isZrtpMitmInAccount(final String accountId) {
        // This default is the opposite of the caller-id check: a missing account counts as MITM
        // on, while an existing account needs exactly "1".
        final AccountXml account = Instance.Registration.getAccount(accountId);
        return (account == null || "1".equals(account.getString("zrtpMitm")));
    }

    public static void setHeld(CallEvent call, boolean held) {
        // Holding clears the active conference and then holds each call. Unholding first makes
        // this call's conference active and then releases each of its calls.
        String conferenceId = Instance.Calls.Conferences.get(call);
        Instance.Calls.Conferences.setActive(held ? null : conferenceId);
        for (CallEvent callInConference : Instance.Calls.Conferences.getCalls(conferenceId)) {
            Instance.Calls.setHeld(callInConference, held);
        }
    }

    public static void split(CallEvent call) {
        // Detaches the call from its conference and immediately puts it on hold.
        Instance.Calls.Conferences.split(call, false);
        Instance.Calls.setHeld(call, true);
    }

    public static void split(String conferenceId) {
        // Splits each call of the conference off in turn and holds it. The call array is read
        // once, before any split.
        for (CallEvent callEvent : Instance.Calls.Conferences.getCalls(conferenceId)) {
            Instance.Calls.Conferences.split(callEvent, false);
            Instance.Calls.setHeld(callEvent, true);
        }
    }
    /**
     * Counts conferences that contain any calls, terminal or not, unlike
     * getGroupsWithNonTerminalCallsCount.
     */
    public static int getSipConferencesCount() {
        int result = 0;
        for (String conferenceId : Instance.Calls.Conferences.list()) {
            if (Instance.Calls.Conferences.getCalls(conferenceId).length != 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * Counts individual Established calls across all conferences, not conferences.
     */
    public static int getEstablishedSipCallCount() {
        int result = 0;
        for (String conferenceId : Instance.Calls.Conferences.list()) {
            for (CallEvent callEvent : Instance.Calls.Conferences.getCalls(conferenceId)) {
                if (Instance.Calls.getState(callEvent) == Call.State.Established) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the current connection is not self-managed, i.e. the call is
     * managed by the system telecom framework.
     */
    public static boolean isInManagedCall() {
        // Without a service instance there is no call to manage, so the answer is false. Below API
        // 26 the method returns true without inspecting connections.
        ConnectionService service = cz.dorvezo.softphone.telecom.ConnectionService.getInstance();
        if (service == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        Connection[] connections = service.getAllConnectionsArray();
        if (connections.length == 0) {
            return false;
        }

        // Only the first connection's properties decide the result. The masked comparison is true
        // when the self-managed bit is clear.
        return ((connections[0].getConnectionProperties() & Connection.PROPERTY_SELF_MANAGED) != Connection.PROPERTY_SELF_MANAGED);
    }

    public static boolean isAllowedToControlAudioRouting() {
        // On API 26 and later this is always allowed. Below that, isInManagedCall is true whenever
        // a service exists, so control is allowed only when no service instance exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || !isInManagedCall();
    }

    public static boolean isAllowedToControlHold() {
        // Follows the same rule as audio routing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || !isInManagedCall();
    }


    public static Stream<CallEvent> getAllCalls() {
        return InstanceExt.Calls.Conferences.getAllCalls();
    }


    public static Stream<CallEvent> getNonTerminalCalls() {
        return InstanceExt.Calls.Conferences.filterCallsByState(Call.State.NON_TERMINAL_STATES);
    }

    public static Stream<CallEvent> getTerminalCalls() {
        return InstanceExt.Calls.Conferences.filterCallsByState(Call.State.TERMINAL_STATES);
    }

    public static boolean groupContainsCallInNonTerminalState(String conferenceId) {
        // True if any call in the conference is in a non-terminal state.
        return InstanceExt.Calls.Conferences.filterCallByState(conferenceId, Call.State.NON_TERMINAL_STATES).isPresent();
    }



    public static boolean isTerminal(CallEvent callEvent) {
        return Instance.Calls.getState(callEvent).isTerminal();
    }

    public static boolean isCallInRepository(@NonNull CallEvent callEvent) {
        // Matches by isSameAs rather than by reference, so a different CallEvent object for the
        // same call is still found.
        return InstanceExt.Calls.Conferences.filterCall(x -> x.isSameAs(callEvent)).isPresent();
    }


    /**
     * Used to check whether CRM info screen or CRM button on top of call screen
     * should be available.
     */
    public static boolean isCrmInfoAvailable(final CallEvent callEvent) {
        AccountXml account = Instance.Registration.getAccount(callEvent.getAccountId());
        if (account == null) {
            return false;
        }
        // The call needs a callId attribute and the account needs a non-empty URL. The prefix test
        // only requires "http", which every "https" URL also starts with.
        final String callId = callEvent.getAttribute("callId");
        final String url = account.getString("extendedCallInformationUrl");
        if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("https") || url.startsWith("http");
    }


    public static Uri getCrmInfoUri(final CallEvent callEvent) {
        if (!isCrmInfoAvailable(callEvent)) {
            return null;
        }

        // These requireNonNull calls hold because isCrmInfoAvailable has just passed. The remote
        // user and its transport URI are not checked there, so a missing one throws
        // NullPointerException here.
        final AccountXml account = Objects.requireNonNull(Instance.Registration.getAccount(callEvent.getAccountId()));
        final HashMap<String, String> params = new HashMap<>();
        String callId = Objects.requireNonNull(callEvent.getAttribute("callId"));
        String url = Objects.requireNonNull(account).getString("extendedCallInformationUrl");
        String callerId = Objects.requireNonNull(Objects.requireNonNull(callEvent.getRemoteUser()).getTransportUri());
        params.put("callId", callId);
        params.put("from", callerId);
        if (callEvent.getRemoteUser().getContactId() != null) {
            params.put("contactId", callEvent.getRemoteUser().getContactId().id);
        }
        // Fills placeholders in the URL from params and the account XML. An empty result is
        // returned as null rather than as an empty Uri.
        final String urlWithParamsReplaced = SoftphoneGuiContext.instance().replaceUrlParameters(
                url, account.getXml(), params);
        return TextUtils.isEmpty(urlWithParamsReplaced) ? null : Uri.parse(urlWithParamsReplaced);
    }

    public static boolean isEarlyMediaAvailable(CallEvent callEvent) {
        StreamAvailability videoAvailable = Instance.Calls.isVideoAvailable(callEvent);
        AccountXml account = Instance.Registration.getAccount(callEvent.getAccountId());
        // Needs the account setting to be exactly "1" and incoming video to be available.
        return "1".equals(account.getString("allowEarlySessionForIncomingCalls"))
                && videoAvailable.incoming;
    }

    public static String getStateLabel(CallEvent call) {
        return Instance.Calls.getState(call).getLabel();
    }

    /**
     * Incoming calls that are trying or ringing are rejected. Outgoing trying or ringing calls and
     * Established calls are hung up. Calls in any other state are left alone, and the same reason
     * is passed to both kinds of ending.
     */
    public static void terminateAllSipCalls(String reason) {
        for (String conferenceId : Instance.Calls.Conferences.list()) {
            for (CallEvent callEvent : Instance.Calls.Conferences.getCalls(conferenceId)) {
                Call.State state = Instance.Calls.getState(callEvent);
                if (state == Call.State.IncomingTrying || state == Call.State.IncomingRinging) {
                    Instance.Calls.rejectIncomingHere(callEvent, reason);
                } else if (state == Call.State.Trying || state == Call.State.Ringing || state == Call.State.Established) {
                    Instance.Calls.hangup(callEvent, reason);
                }
            }
        }
    }

    /**
     * Returns either "basic", "no_transfer", or "full" for Business clients.
     */
    public static String getCallFeatureLevel(final String accountId) {
        // Non-business clients get "basic" whatever the account says. For business clients, a
        // missing account or any value other than "basic" or "no_transfer" yields "full"; for
        // example "basic" gives basic and "" gives full. The try-with-resources block closes the
        // AccountXml after reading it.
        if (!SoftphoneGuiContext.instance().isBusiness.get()) {
            return "basic";
        }

        try (final AccountXml account = Instance.Registration.getAccount(accountId)) {
            if (account == null) {
                return "full";
            }
            switch (account.getString("callFeaturesLevel")) {
                case "basic":
                    return "basic";
                case "no_transfer":
                    return "no_transfer";
            }
            return "full";
        }
    }

    public static boolean shouldShowCallScreen() {
        // The call screen needs both the fullscreen-incoming preference and the permission to draw
        // overlays.
        final boolean isIncomingCallFullscreenOn = SoftphoneGuiContext.instance().incomingCallFullscreen.get();
        final boolean hasDrawOverlayCallPermission = Settings.canDrawOverlays(AndroidUtil.getContext());

        return isIncomingCallFullscreenOn && hasDrawOverlayCallPermission;
    }

    /**
     * Receives the incoming and outgoing payload numbers from MediaStatus as strings; the decision
     * is made in native code.
     */
    @JNI
    public static native boolean isAudioCodecHdFromPayloads(String audioIncomingCodec, String audioOutgoingCodec);

    @JNI
    public static native void putOnHoldWithGsmInterruptionMessage(InputStream icon);

    @JNI
    public static native boolean shouldShowVideoControls(CallEvent call);
}
