/*
 * Works out which call-screen controls to show for a call: getFunctions picks either the per-call
 * rules, keyed on the call's monitor state, or the conference-group rules, and returns a new
 * CallFunctions whose public flags the caller reads. Each boolean flag starts false, so a control
 * that no branch sets stays off; keypad starts GONE and conferenceMode starts NONE. Call states
 * the switch does not list give null instead of an object.
 */
package cz.dorvezo.softphone.call;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class CallFunctions {
	public static final Log LOG = new Log(CallFunctions.class);

	public enum ConferenceMode{
		CONFERENCE,
		JOIN,
		ADD,
		NONE
	}
	public enum ControlState{
		ENABLED, //Control enabled
		DISABLED, //Control displayed as disabled
		GONE //Control is hidden
	}

	/**
	 * One flag per control, where true means show it; it stays false unless a branch below sets
	 * it.
	 */
	public boolean main, answer, reject, hold, transfer, hangup,
		mute, speaker, record, switchButton, video, retry, commands, answer_video, ignore, crm, close,
		volume, attTransfer, forward, fullScreenVideo;

	public ControlState keypad = ControlState.GONE;
	public ConferenceMode conferenceMode = ConferenceMode.NONE;

	/**
	 * When inGroup is true the group rules are used and callMonitorState is ignored.
	 */
	public static CallFunctions getFunctions(CallEvent call, Call.State callMonitorState, boolean inGroup) {
		return inGroup
				? getGroupStateFunctions(call)
				: getCallStateFunctions(call, callMonitorState);
	}
	private static CallFunctions getCallStateFunctions(CallEvent call, Call.State callMonitorState) {
		CallFunctions functions = new CallFunctions();

		boolean videoAllowed = CallUtil.shouldShowVideoControls(call);
		//Disable speaker where audio routing is not allowed or the call is held
		boolean sipAudioVideoRouting = CallUtil.isAllowedToControlAudioRouting() && !InstanceExt.Calls.isLocallyOrRemotelyHeld(call);
		SoftphoneGuiContext config = SoftphoneGuiContext.instance();

		// Only the incoming part of the video availability is used, and only the Established
		// branch reads it, for full-screen video.
		boolean canShowVideo = Instance.Calls.isVideoAvailable(call).incoming;

		//volume - always enabled
		functions.volume = true;

		switch (callMonitorState) {
			case IncomingTrying:
			case IncomingRinging:
				// No break here: trying and ringing incoming calls also get every IncomingIgnored
				// control, so ignore is the only control that sets them apart.
				functions.ignore = true;
			case IncomingIgnored:
				functions.main = true;
				functions.mute = true;
				functions.speaker = sipAudioVideoRouting;
				functions.video = videoAllowed;
				functions.answer_video = videoAllowed && Instance.Calls.offersIncomingVideo(call);
				functions.answer = true;
				functions.reject = true;
				functions.forward = SoftphoneGuiContext.instance().adhocForwarding.get();
				break;

			case IncomingAnswered:
				functions.speaker = sipAudioVideoRouting;
				functions.hangup = true;
				functions.main = true;
				break;

			case Established:
				GuiCallHandler.RedirectStateHolder redirectState = Application.getService(GuiCallHandler.class).getRedirectState();
				// Offered only while a redirect in attended-transfer mode is pending and its event
				// is a different call, so a call cannot become its own transfer target.
				functions.attTransfer = redirectState != null &&
						redirectState.getRedirectMode() == GuiCallHandler.REDIRECT_ATT_TRANSFER &&
						redirectState.getRedirectEvent().getEventId() != call.getEventId();
				functions.hold = CallUtil.isAllowedToControlHold();

				// NONE when the account forbids conferences; otherwise ADD when there is no other
				// conference to join, and JOIN when there is at least one.
				functions.conferenceMode = !CallUtil.isConferenceAllowed(call.getAccountId())
						? ConferenceMode.NONE
						: CallUtil.getAlternativeConferences(call).isEmpty()
						? ConferenceMode.ADD
						: ConferenceMode.JOIN;
				functions.transfer = CallUtil.isFullCallControl(call.getAccountId());
				functions.fullScreenVideo = canShowVideo;
				functions.crm = CallUtil.isCrmInfoAvailable(call) && CallUtil.isFullCallControl(call.getAccountId());

			// Established has no break and falls through to here, so it gets every Ringing/Trying
			// control on top of its own; an established call that is held therefore gets a
			// DISABLED keypad.
			case Ringing:
			case Trying:
				functions.main = true;
				functions.mute = true;
				functions.speaker = sipAudioVideoRouting;
				functions.video = videoAllowed;
				functions.record = !config.recordingDisabled.get();
				functions.hangup = true;
				functions.keypad = InstanceExt.Calls.isLocallyOrRemotelyHeld(call)
						? ControlState.DISABLED
						: ControlState.ENABLED;
				break;
			case Busy:
			case Error:
			case Unauthorized:
				functions.main = true;
				functions.mute = true;
				functions.speaker = sipAudioVideoRouting;
				functions.retry = true;
				functions.close = true;
				break;
			// Callers of getFunctions get null for any of these states and must handle it.
			default :
				LOG.debug("No CallFunctions available for the call state: %s", callMonitorState);
				return null;
		}

		// The switch control needs more than one group with non-terminal calls and a visible
		// hangup, so incoming, Busy, Error and Unauthorized states never get it, while
		// IncomingAnswered, Established, Ringing and Trying can.
		functions.switchButton = CallUtil.getGroupsWithNonTerminalCallsCount() > 1 && functions.hangup;
		return functions;
	}

	private static CallFunctions getGroupStateFunctions(CallEvent call) {
		CallFunctions functions = new CallFunctions();
		SoftphoneGuiContext config = SoftphoneGuiContext.instance();

		functions.main = true;
		functions.mute = true;
		// Unlike the single-call rules, the speaker here is not turned off when calls are held.
		functions.speaker = CallUtil.isAllowedToControlAudioRouting();
		boolean conferenceAllowed = CallUtil.isFullCallControl(call.getAccountId());

		//Enable video if at least one reg is ready for video
		boolean videoAllowed = false;
		// Starts true, so an empty group leaves the keypad DISABLED; a single call that is not
		// held turns it ENABLED.
		boolean allHeld = true;
		for(CallEvent c : Instance.Calls.Conferences.getCalls(call)) {
			final String accId = c.getAccountId();
			// One account that is ready for video is enough to enable video for the whole group.
			if(Instance.Registration.readyForVideo(accId))
				videoAllowed = true;
			if(!InstanceExt.Calls.isLocallyOrRemotelyHeld(c))
				allHeld = false;
		}
		functions.video = videoAllowed;
		functions.keypad = allHeld ? ControlState.DISABLED : ControlState.ENABLED;

		functions.volume = true;
		functions.hold = CallUtil.isAllowedToControlHold();
		functions.record = !config.recordingDisabled.get();

		// A group gets CONFERENCE rather than ADD or JOIN whenever its account allows conferences.
		functions.conferenceMode = CallUtil.isConferenceAllowed(call.getAccountId())
				? ConferenceMode.CONFERENCE
				: ConferenceMode.NONE;
		functions.transfer = conferenceAllowed;
		functions.close = false;

		functions.hangup = true;
		// Unlike the single-call rules, there is no hangup check, because hangup is set to true
		// just above.
		functions.switchButton = CallUtil.getGroupsWithNonTerminalCallsCount() > 1;
		functions.crm = CallUtil.isCrmInfoAvailable(call) && conferenceAllowed;
		return functions;
	}
}
