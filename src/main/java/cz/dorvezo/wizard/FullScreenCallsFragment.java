/*
 * A wizard step with a switch for full-screen incoming calls, which need the draw-over-other-apps
 * permission. Each switch change writes the setting into SoftphoneGuiContext at once, and a
 * warning shows while the setting is on but the permission is missing. Agreeing in that state
 * opens a dialog whose positive button opens the system overlay settings. The result comes back
 * through onActivityResult, which records the return, toasts if the permission is still missing,
 * and switches the dialog's other button label from skip to continue.
 */
package cz.dorvezo.wizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

public class FullScreenCallsFragment extends WizardFragment
{

	private Switch mSwitch;
	private TextView mWarning;

	/**
	 * Set once the settings screen returns with this fragment's request code; it only picks the
	 * dialog's button label.
	 */
	private boolean mGotActivityResult = false;
	/**
	 * Mirrors the switch and is what onAgree checks.
	 */
	private boolean mFullscreenEnabled = false;

	private AlertDialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.wizard_fullscreen_calls_fragment, container, false);
		mSwitch = view.findViewById(R.id.fullscreen_switch);
		mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> updateFullscreenState());
		mWarning = view.findViewById(R.id.permission_warning);
		// Run once at creation so the stored setting and the warning match the switch's initial
		// state before any user input.
		updateFullscreenState();
		return view;
	}

	@Override
	public boolean shouldBeShown()
	{
		// The step is never shown below Android 10.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return false;
		}

		// Hidden when accounts exist but incoming calls are disabled; with zero accounts only the
		// permission decides.
		if (Instance.Registration.getAccountCount() > 0 && !AccountUtil.isIncomingCallsEnabled()) {
			return false;
		}

		return !isGranted();
	}

	private void updateFullscreenState()
	{
		mFullscreenEnabled = mSwitch.isChecked();

		// Update warning visibility
		if (mFullscreenEnabled && !isGranted()) {
			mWarning.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the warning's space, so toggling it does not move the rest of the
			// layout.
			mWarning.setVisibility(View.INVISIBLE);
		}

		SoftphoneGuiContext.instance().incomingCallFullscreen.set(mFullscreenEnabled);
	}

	private boolean isGranted()
	{
		// Up to API level M the permission counts as granted without asking Settings.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.canDrawOverlays(AndroidUtil.getContext());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are ignored and leave the return flag unset.
		if (requestCode != getRequestCode()) {
			return;
		}
		mGotActivityResult = true;
		if (!isGranted()) {
			ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.wizard_fullscreen_calls_permission_rejected));
		}
	}

	@Override
	public boolean onAgree()
	{
		if (mFullscreenEnabled && !isGranted()) {
			showDialog();
			return false;
		} else {
			return true;
		}
	}

	private void requestPermission()
	{
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + AndroidUtil.getContext().getPackageName()));
		startActivityForResult(intent, getRequestCode());
	}

	private void showDialog()
	{
		// Any dialog already showing is closed first, so only one is ever shown.
		dismissDialog();
		int neutralTextRes;
		if (mGotActivityResult) {
			// We've come back from the settings screen
			neutralTextRes = R.string.continue_lbl;
		} else {
			neutralTextRes = R.string.wizard_skip;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(null);
		builder.setMessage(AndroidUtil.getResources().getString(R.string.wizard_fullscreen_calls_permission_request));
		// Either label ends this step's flow without the permission, and the full-screen setting
		// stays as the switch left it.
		builder.setNegativeButton(neutralTextRes, (d,which) -> {
			getListener().onFragmentFlowFinished(this);
			d.dismiss();
		});
		builder.setPositiveButton(AndroidUtil.getResources().getString(R.string.settings), (d,which) -> requestPermission());
		mDialog = builder.create();
		ViewUtil.setDialogShowListener(mDialog);
		mDialog.show();
	}

	@Override
	public void onDeselected()
	{
		super.onDeselected();
		// The dialog is closed whenever the step is deselected or paused, including when the
		// overlay settings screen opens over it.
		dismissDialog();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		dismissDialog();
	}

	private void dismissDialog()
	{
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	@Override
	public String getHiveID()
	{
		return "overlay_permission";
	}

}
