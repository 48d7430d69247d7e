/*
 * Wizard step that asks for the Bluetooth connect runtime permission, shown only on Android 12 and
 * later while that permission is missing. The constructor fills the title, text and image
 * arguments, and onCreate registers the permission launcher. onAgree returns true at once if
 * access is already granted; otherwise it starts the system request and returns false.
 */
package cz.dorvezo.wizard.fragment;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

public class BluetoothPermissionFragment extends WizardFragment {
	private ActivityResultLauncher<String> mBluetoothPermissionLauncher;

	public BluetoothPermissionFragment() {
		Bundle args = new Bundle();
		args.putInt("title", R.string.wizard_bluetooth_title);
		args.putString("text", AndroidUtil.getResources().getString(R.string.form_permissions_bluetooth_description));
		args.putInt("image", R.drawable.form_permissions_bluetooth);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate because AndroidX only allows result launchers to be registered
		// before the fragment is started; the result callback itself does nothing.
		mBluetoothPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> {});
	}

	@Override
	public boolean shouldBeShown() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
		return !AndroidUtil.checkPermission(Manifest.permission.BLUETOOTH_CONNECT);
	}

	@Override
	public boolean onAgree() {
		if (AndroidUtil.checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) return true;

		mBluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
		return false;
	}

	@Override
	public String getHiveID() {
		return "bluetooth_permission";
	}
}
