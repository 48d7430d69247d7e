/*
 * Wizard step that asks the user to exclude the app from battery optimizations. onAgree launches
 * the system intent for a result, showing a progress dialog for the direct request action or a
 * guide toast for any other settings screen. onActivityResult then checks whether optimizations
 * are still on and, if so, asks for reconfirmation. Accepting it sets mGotIntentResult, which
 * hides the step, and reports the flow as finished to the listener. The progress dialog is
 * dismissed on pause and on deselection.
 */
package cz.dorvezo.wizard.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

public class IgnoreBatteryOptimizationFragment extends WizardFragment {

	private ProgressDialog mDialog;
	/**
	 * Set only after the reconfirmation is accepted; once true, shouldBeShown returns false for
	 * the life of this fragment.
	 */
	private boolean mGotIntentResult = false;

	public IgnoreBatteryOptimizationFragment() {
		Bundle args = new Bundle();
		args.putInt("title", R.string.wizard_battery_optimization_title);
		String text = AndroidUtil.getResources().getString(R.string.wizard_ignore_battery_optimizations, AndroidUtil.getResources().getString(R.string.app_name));
		args.putString("text", text);
		args.putInt("image", R.drawable.form_battery_optimization);
		setArguments(args);
	}

	@Override
	public boolean shouldBeShown() {
		if(!BatteryOptimizationUtil.shouldShowBatteryOptimizationsDialog()) return false;
		if(mGotIntentResult) return false;
		return BatteryOptimizationUtil.isBatteryOptimizationsEnabled();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Nothing happens here when optimizations were turned off in settings or when the code
		// belongs to another request.
		if(requestCode == getRequestCode() && BatteryOptimizationUtil.isBatteryOptimizationsEnabled()) {
			AlertDialog tmpDialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.wizard_ignore_battery_optimizations_reconfirm)
					.setNegativeButton(R.string.wizard_go_back, null)
					.setPositiveButton(R.string.wizard_i_understand, (dialog, which) -> {
						BatteryOptimizationUtil.initCounter();
						mGotIntentResult = true;
						if(getListener() != null) getListener().onFragmentFlowFinished(this);
					})
					.setCancelable(false)
					.create();
			ViewUtil.setDialogShowListener(tmpDialog);
			tmpDialog.show();
		}
	}

	@Override
	public boolean onAgree() {
		Intent intent = getIntent();
		// With no intent, or no activity able to handle it, the step returns true without leaving
		// the app.
		if (intent == null || intent.resolveActivity(getActivity().getPackageManager()) == null) return true;
		if (intent.getAction().equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
			// Any earlier dialog is dismissed first, so repeated taps do not stack dialogs.
			dismissDialog();
			mDialog = new ProgressDialog(getActivity());
			mDialog.setTitle(Util.getFontSpannableString(getString(R.string.loading_next_screen)));
			mDialog.setMessage(Util.getFontSpannableString(getString(R.string.please_wait)));
			mDialog.show();
		} else {
			String apptype = AndroidUtil.getResources().getString(R.string.app_name);
			ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.wizard_battery_optimization_guide, apptype));

		}
		startActivityForResult(intent, getRequestCode());
		return false;
	}

	private Intent getIntent() {
		return BatteryOptimizationUtil.getIgnoreIntent();
	}

	@Override
	public void onDeselected() {
		super.onDeselected();
		dismissDialog();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs when the settings screen covers the wizard, so the progress dialog is not left
		// showing on return.
		dismissDialog();
	}

	private void dismissDialog() {
		if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
	}

	@Override
	public String getHiveID() {
		return "battery_optimization";
	}
}
