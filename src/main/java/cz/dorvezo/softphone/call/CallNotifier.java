/*
 * Sends call events to the UI. A new outgoing call opens the call activity at once. A new incoming
 * call goes through an SDK-specific strategy that may leave the screen to the system. State
 * changes and cancellations go straight to the notification handler. The strategy is picked once,
 * when the class loads, and each subclass adds a check before it delegates to its parent.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.softphone.overlay.BlankOverlayActivity;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.util.Types;

public class CallNotifier {
	private static final Log LOG = new Log(CallNotifier.class);
	/**
	 * R and newer get Api30, Q gets Api29 and older releases get Api23; because each strategy
	 * extends the previous one, newer SDKs run every earlier check too.
	 */
	private static final Api23 API =
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new Api30() :
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29() : new Api23());
	private final SoftphoneNotificationHandler mNotificationHandler;

	public CallNotifier(SoftphoneNotificationHandler notificationHandler) {
		mNotificationHandler = notificationHandler;
	}

	public void onNewCall(CallEvent call) {
		boolean outgoing = call.getDirection() == 2;
		if (outgoing) {
			CallActivity.startCallActivity(Application.instance());
		} else {
			// A missing notifyUser transient counts as true, so only an explicit false stops the
			// incoming call screen.
			final boolean notifyUser = Types.toBool(call.transients.get("notifyUser"), true);
			if (notifyUser) {
				API.onNewCall(Application.instance(), call);
			}
		}
	}

	public void onCallStateChanged(CallEvent call, Call.State state) {
		mNotificationHandler.showNotificationForCallEvent(call, state);
	}

	public void cancelNotification(NotificationEmitter.Type type) {
		mNotificationHandler.cancelNotification(type);
	}

	private static class Api23 {
		/**
		 * Shows the call screen of the softphone, unless PhoneAccountService determines
		 * that the system call screen should be used instead.
		 */
		public void onNewCall(Context context, CallEvent call) {
			if (Application.getService(PhoneAccountService.class).shouldUseSystemCallScreen()) {
				LOG.debug("Not showing app call UI, system call UI should appear automatically.");
				return;
			}
			CallActivity.startCallActivity(context);
		}
	}

	private static class Api29 extends Api23 {
		@Override
		public void onNewCall(Context context, CallEvent call) {
			// Do not start softphone incoming call screen
			// while the app is in the background
			if(CallUtil.shouldShowCallScreen() ||
					!Utils.isAppInBackground() ||
					call.getDirection() != 1 ||
					Instance.Calls.getState(call) == Call.State.Established) {
				super.onNewCall(context, call);
			}
		}
	}

	private static class Api30 extends Api29 {
		@Override
		public void onNewCall(Context context, CallEvent call) {
			// On Android R with call integration enabled, start a blank overlay
			// activity before showing the call screen.
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
				if(AndroidUtil.isCallIntegrationEnabled()) {
					BlankOverlayActivity.start(context);
				}
			}
			super.onNewCall(context, call);
		}
	}
}
