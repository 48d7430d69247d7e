/*
 * A wizard step that shows a themed call-integration form and decides whether the step appears at
 * all. The form is inflated from the theme and its listeners are wired. It loads, validates and
 * saves through a lazily created CallIntegrationStorage, and it reloads whenever the step is
 * selected or resumed while selected. Agreeing succeeds only when the phone permission is granted
 * and a system-managed phone account exists, and then the mode becomes "managed". Otherwise a
 * dialog names what is missing and offers to skip the step.
 */
package cz.dorvezo.wizard;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.CallIntegrationStorage;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.widget.Form;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.OEMUtil;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.LinkedHashSet;

public class CallIntegrationFragment extends WizardFragment {

	/**
	 * Name of the theme form definition that onCreateView inflates.
	 */
	private static final String FORM_NAME = "callIntegrationwizard";

	/**
	 * Bundle key under which onSaveInstanceState records whether save() succeeded.
	 */
	public static final String SAVE_STATE = "save_state";

	protected Form mForm;
	private CallIntegrationStorage mStorage;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mForm = Form.inflate(Theme.getForm(FORM_NAME));
		// Listeners are collected from the whole form before any are bound; the linked set keeps
		// collection order and drops duplicates.
		final LinkedHashSet<Item.BindingListener> listeners = new LinkedHashSet<>();
		mForm.collectListeners(listeners);
		mForm.bindListeners(listeners);
		Activity activity = (Activity) getActivity();
		View view = mForm.getView(activity);
		View toolbar = view.findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setVisibility(View.GONE);
		}

		// Set the content background a little later, once the view hierarchy is ready
		AndroidUtil.handler.postDelayed((() -> setContentViewBackground(view)), 100);
		SoftphoneGuiContext.instance().ensureCallIntegrationInValidState();
		return view;
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving runs as part of instance-state saving; a form that fails validation writes
		// nothing and stores false under SAVE_STATE.
		outState.putBoolean(SAVE_STATE, save());
	}

	/**
	 * Validation gates saving: an invalid form leaves storage untouched and returns false.
	 */
	public final boolean save() {
		if (!doValidate())
			return false;

		doSave();
		return true;
	}

	protected boolean doValidate() {
		return mForm.validate(getStorage());
	}

	protected void doSave() {
		mForm.save(getStorage());
	}


	/**
	 * Created once on first use and shared by validate, save and load; the Application is started
	 * beforehand if it isn't running.
	 */
	public PreferencesStorage getStorage() {
		if (mStorage == null) {
			if (!Application.isRunning())
				Application.start();
			mStorage = new CallIntegrationStorage();
		}
		return mStorage;
	}

	@Override
	public boolean shouldBeShown() {
		// All three conditions must hold: the wizard configuration enables the step, telecom
		// supports call integration, and the step isn't already settled.
		return SoftphoneGuiContext.instance().callIntegrationInWizard.get() &&
				TelecomUtil.canSupportCallIntegration() &&
				shouldKeepTheFragment();
	}

	private boolean shouldKeepTheFragment() {
		// Any nonzero result hides the step, whatever the current mode.
		if (OEMUtil.considerCISupport() != 0) {
			return false;
		}
		// In managed mode the step is needed only while something is still missing; in every other
		// mode it stays.
		if (SoftphoneGuiContext.instance().callIntegrationMode.get().equals("managed")) {
			return !allPermissionsGranted();
		}

		return true;
	}

	private boolean isOverlayPermissionGranted() {
		return Settings.canDrawOverlays(AndroidUtil.getContext());
	}

	private boolean allPermissionsGranted() {
		// Stricter than onAgree, which does not check the overlay permission.
		return isPhonePermissionGranted()
			&& isOverlayPermissionGranted()
			&& TelecomUtil.findSystemManagedPhoneAccountHandle().isPresent();
	}

	@Override
	public boolean onAgree() {
		boolean isPermissionGranted = isPhonePermissionGranted();
		boolean hasSystemCallingEnabled = TelecomUtil.findSystemManagedPhoneAccountHandle().isPresent();
		if (isPermissionGranted && hasSystemCallingEnabled) {
			GuiContext.instance().callIntegrationMode.set("managed");
			return true;
		} else {
			int messageId;
			// Example: permission granted but no system account selects the account-only message,
			// while both missing selects the combined one.
			if (!isPermissionGranted && !hasSystemCallingEnabled) {
				messageId = R.string.wizard_enable_sys_calling_account_phone_perm_msg;
			} else if (!hasSystemCallingEnabled) {
				messageId = R.string.wizard_enable_sys_calling_account_msg;
			} else {
				messageId = R.string.wizard_grant_phone_perm_msg;
			}

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.call_integration_title)
					.setMessage(messageId)
					.setNegativeButton(R.string.lbl_manage_subsription, null)
					.setPositiveButton(R.string.wizard_skip, ((dialogInterface, i) -> {
						SoftphoneGuiContext.instance().callIntegrationMode.reset();
						SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
						if (getListener() != null) {
							getListener().onFragmentFlowFinished(this);
						}
					}))
					.create();
			ViewUtil.setDialogShowListener(dialog);
			dialog.show();
			// False keeps the wizard on this step while the dialog is up.
			return false;
		}
	}

	private boolean isPhonePermissionGranted() {
		return Permissions.PHONE.isGranted();
	}

	private void setContentViewBackground(View view) {
		View content = view.findViewById(R.id.content);
		if (content != null)
			content.setBackgroundResource(R.color.menu_background_color);
	}

	public void refresh() {
		mForm.load(getStorage());
	}

	@Override
	public void onSelected() {
		super.onSelected();
		// The form is reloaded from storage on every selection, so values changed while the step
		// was away are shown.
		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the selected step reloads on resume, for example after the user returns from system
		// settings.
		if (isSelected()) {
			refresh();
		}
	}

	@Override
	public String getHiveID() {
		return "call_integration";
	}
}
