/*
 * A wizard step that moves call recordings from the location stored in preferences to the path the
 * storage manager now expects. When the two paths already match, the step finishes itself during
 * view creation. Agreeing while a migration is pending opens a dialog. Choosing a source folder
 * launches a directory picker whose result goes to onResult, while discarding just points the
 * preference at the new path. A chosen directory, delivered through onDirectorySelected, starts
 * the migration with a progress bar; success ends the step, and failure shows a toast.
 */
package cz.dorvezo.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.filestorage.MigrationAwareFileStorageManager;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.media.SAFHandler;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.List;

public class MigrationFragment extends WizardFragment implements SAFHandler {

	/**
	 * Set once the view is created, after which shouldBeShown stays true for this instance.
	 */
	private boolean mIsShown = false;
	private ViewGroup mMigrationProgressLayout;
	private ProgressBar mMigrationProgress;
	private String mLegacyLocation;
	private String mNewLocation;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.wizard_migration_fragment, container, false);

		mLegacyLocation = Instance.preferences.recordingStorage.get();
		mNewLocation = MigrationAwareFileStorageManager.getInstance().getExpandableRecordingPath(true);

		// Recordings are already at the new location, no migration needed
		if (mLegacyLocation.equals(mNewLocation)) {
			getListener().onFragmentFlowFinished(this);
		}

		mMigrationProgressLayout = view.findViewById(cz.dorvezo.gui.softphone.R.id.migration_progress_layout);
		mMigrationProgress = view.findViewById(cz.dorvezo.gui.softphone.R.id.migration_progress_bar);
		mIsShown = true;
		return view;
	}

	private void resetLegacyLocation() {
		// Runs before any files move, so the preference already points at the new path even if the
		// migration later fails.
		Instance.preferences.recordingStorage.reset();
		Instance.preferences.recordingStorage.set(mNewLocation);
	}

	private void submitRecordingsMigration(List<DocumentFile> sourceLocation) {
		// The progress layout stays visible until onComplete hides it, on success or failure
		// alike.
		mMigrationProgressLayout.setVisibility(View.VISIBLE);
		MigrationAwareFileStorageManager.getInstance().migrateExternalRecordings(sourceLocation,
				new MigrationAwareFileStorageManager.MigrationListener(this)
				{
					@Override
					public void onProgress(int progress) {
						mMigrationProgress.setProgress(progress);
					}

					@Override
					public void onComplete(boolean success) {
						if (success) {
							getListener().onFragmentFlowFinished(MigrationFragment.this);
						} else {
							// On failure the flow is not finished, so the wizard stays on this
							// step.
							ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.wizard_migration_description_error);
						}
						mMigrationProgressLayout.setVisibility(View.GONE);
					}
				});
	}

	private void showMigrationDialog() {

		// With matching paths there is nothing to migrate and no dialog appears.
		if (mLegacyLocation.equals(mNewLocation)) {
			return;
		}

		AlertDialog dialog = new AlertDialog.Builder(requireContext())
			.setTitle(null)
			.setMessage(AndroidUtil.getResources().getString(R.string.wizard_migration_request))
			.setNeutralButton(AndroidUtil.getResources().getString(android.R.string.cancel), (d, which) ->
				d.dismiss())
			.setPositiveButton(AndroidUtil.getResources().getString(R.string.wizard_migration_select_source_folder),
					(d, which) -> startActivityForResult(initDirectoryPicker(mLegacyLocation), 42))
			.setNegativeButton(AndroidUtil.getResources().getString(R.string.discard), (d, which) -> {
				// Discard moves the preference to the new path without copying anything, then ends
				// the step.
				resetLegacyLocation();
				getListener().onFragmentFlowFinished(this);
			})
			.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	@Override
	public void onDirectorySelected(List<DocumentFile> directory) {
		resetLegacyLocation();
		submitRecordingsMigration(directory);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Every result is forwarded to the SAFHandler onResult method.
		onResult(requestCode, resultCode, resultData);
	}

	@Override
	public boolean shouldBeShown() {
		return MigrationAwareFileStorageManager.getInstance().checkUserPendingMigration() || mIsShown;
	}

	@Override
	public boolean onAgree() {

		// With no pending migration agreeing simply moves on; otherwise false keeps the step while
		// the dialog is open.
		if (MigrationAwareFileStorageManager.getInstance().checkUserPendingMigration()) {
			showMigrationDialog();
			return false;
		}
		return true;
	}

	@Override
	public String getHiveID() {
		return "migration";
	}

}
