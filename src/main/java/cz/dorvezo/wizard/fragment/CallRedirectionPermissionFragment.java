/*
 * Wizard page that asks the user to give the app the system call-redirection role on Android 10
 * and newer. It is shown only when the platform reports that role as available. Next passes
 * through at once if the role is already held; otherwise it launches the system role request and
 * keeps the wizard on this page. When the request returns, whatever its outcome, the page reports
 * onFragmentFlowFinished so the activity can advance.
 */
package cz.dorvezo.wizard.fragment;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;

public class CallRedirectionPermissionFragment extends WizardFragment {

	private static final int REQUEST_CODE_CALL_REDIRECTION = 1234;

	public CallRedirectionPermissionFragment() {
		// Page content is passed as arguments under the keys title, text and image; the text
		// reuses the microphone description string.
		Bundle args = new Bundle();
		args.putInt("title", R.string.call_redirection);
		args.putString("text", AndroidUtil.getResources().getString(R.string.form_permissions_microphone_description));
		args.putInt("image", R.drawable.form_call_redirection);
		setArguments(args);
	}

	/**
	 * Also requires the catchNewNativeOutgoingCall setting to equal "enabled", which shouldBeShown
	 * does not check.
	 */
	public static boolean shouldDisplayCallRedirectionFragment() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
				GuiContext.instance().catchNewNativeOutgoingCall.get().equals("enabled") ;
	}

	@Override
	public boolean shouldBeShown() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return shouldDisplayRequestRoleDialog();
		}

		return false;
	}

	@Override
	public boolean onAgree() {
		// Returning true lets the activity advance without prompting.
		if(isRoleAlreadyGranted()) return true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Activity activity = getActivity();
			RoleManager roleManager = activity.getSystemService(RoleManager.class);
			// If the role is unavailable nothing is launched, and the false return still keeps the
			// user on this page.
			if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION)) {
				Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
				startActivityForResult(intent, REQUEST_CODE_CALL_REDIRECTION);
			}
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code, granted or declined, ends this page's flow; the activity advances only
		// if this page is still current.
		if (requestCode == REQUEST_CODE_CALL_REDIRECTION) {
			getListener().onFragmentFlowFinished(this);
		}
	}

	@Override
	public String getHiveID() {
		// Stable ID the activity uses to save and restore its position.
		return "callRedirectionPermission";
	}

	private boolean isRoleAlreadyGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Activity activity = getActivity();
			RoleManager roleManager = activity.getSystemService(RoleManager.class);
			return roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
		}

		return false;
	}

	private boolean shouldDisplayRequestRoleDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// initFragments calls shouldBeShown before the page is attached, so this reads the
			// role service through AndroidUtil's context instead of getActivity.
			Context context = AndroidUtil.getContext();
			RoleManager roleManager = context.getSystemService(RoleManager.class);
			return roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION);
		}

		return false;
	}
}
