/*
 * Runs a one-time welcome flow that shows a filtered list of wizard pages one at a time, then
 * opens the home screen. onCreate skips the flow when the done-tag file holds the current version
 * and no checked permission is missing. Otherwise it builds the pages from the factory, keeps
 * those whose shouldBeShown is true, and restores the page saved by hive ID. The Next button asks
 * the current page's onAgree before advancing, and pages can also advance through
 * onFragmentFlowFinished or the clarification dialog. Each move replaces the single tagged
 * fragment, and after the commit every page gets onSelected or onDeselected; finishing writes the
 * tag file before starting the home alias.
 */
package cz.dorvezo.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WelcomeWizardActivity extends Activity implements ClarificationDialog.Listener, WizardFragment.Listener {
	private static final Log LOG = new Log(WelcomeWizardActivity.class);

	/**
	 * Written into the done-tag file, and isWizardDone accepts the tag only if its content starts
	 * with this value, so changing it makes the wizard run again for users who finished it under
	 * an earlier value.
	 */
	public static final String WIZARD_DONE_VERSION = "20220411";
	/**
	 * Bundle key holding the hive ID of the displayed page, used to restore the position after the
	 * activity is recreated.
	 */
	private static final String STATE_FRAGMENT_ID = "fragment_id";
	/**
	 * Every page uses this one tag because each transaction replaces the previous page, and
	 * getCurrentFragment finds the displayed page by it.
	 */
	private static final String FRAGMENT_TAG_CURRENT = "current_ww_fragment";
	private static final String FRAGMENT_TAG_CLARIFICATION_DIALOG = "clarification";
	private static final String WIZARD_DONE_FILE_NAME = "welcome_wizard_done";

	private FrameLayout mFragmentContainer;
	private Button mButtonNext;

	/**
	 * Pages that passed shouldBeShown when the activity was created, in display order; indexes
	 * into this list are the wizard positions.
	 */
	private ArrayList<WizardFragment> mFragments = new ArrayList<>();

	public FragmentCollectionFactory mFragmentFactory = new FragmentCollectionFactory();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The UI is skipped only when the tag matches and checkPermissions reports nothing
		// missing, so a revoked permission reopens the wizard even after it was completed.
		if (isWizardDone() && !checkPermissions()) {
			finishWizard();
			return;
		}

		setContentView(R.layout.wizard_activity);
		mFragmentContainer = findViewById(R.id.fragment_container);

		mButtonNext = findViewById(R.id.next);
		mButtonNext.setOnClickListener(v -> onNextPressed());
		initFragments();

		// With no page to show, finishing is posted to the handler so it runs after onCreate has
		// returned.
		if(mFragments.isEmpty()) {
			AndroidUtil.handler.post(this::finishWizard);
			return;
		}

		// A saved ID that matches no kept page yields -1 and falls back to the first page, which
		// is shown without animation.
		int index = -1;
		if(savedInstanceState != null) {
			String id = savedInstanceState.getString(STATE_FRAGMENT_ID, null);
			if(id != null) index = getFragmentIndexForId(id);
		}
		if(index == -1) index = 0;
		moveToPosition(index, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();

		// Runs on each return to the activity, for example after a system dialog or the settings
		// screen, to check whether the current page still needs to be shown.
		refreshFragmentsList();

		if (mFragments.isEmpty()) {
			finishWizard();
		}
	}

	private void initFragments() {
		mFragments.clear();
		mFragments.addAll(mFragmentFactory.buildFragmentCollection());

		// Pages to drop are collected separately because removing from mFragments while iterating
		// over it would throw ConcurrentModificationException; only kept pages get this activity
		// as listener.
		List<WizardFragment> remove = new ArrayList<>();
		for (WizardFragment fragment : mFragments) {
			if(fragment.shouldBeShown()) {
				fragment.setListener(this);
			} else {
				remove.add(fragment);
			}
		}
		mFragments.removeAll(remove);
	}

	// Skips ahead when the currently displayed fragment no longer needs to be shown
	private void refreshFragmentsList() {
		// Only the current index matters here, so other pages that stop needing display stay in
		// the list, and with no current page (-1) nothing happens.
		int currentIndex = getCurrentFragmentIndex();
		boolean determineNext = false;
		for(int i = mFragments.size() - 1; i >= 0; i--) {
			if(!mFragments.get(i).shouldBeShown() && currentIndex == i) {
				determineNext = true;
				break;
			}
		}
		if(determineNext) {
			ClarificationDialog dialog = getClarificationDialog();
			// An open clarification dialog is dismissed first so it does not stay over the next
			// page.
			if(dialog != null) dialog.dismiss();
			next();
		}
	}

	private void finishWizard() {
		// The tag is written before the home screen starts so that the next onCreate skips the
		// wizard.
		createWizardDoneTag();
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), "cz.dorvezo.HomeAlias");
		intent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);
		finish();
	}

	@Override
	public boolean shouldAskPermissionFromSdk() {
		return false;
	}

	/**
	 * Compares by identity and returns -1 when no page is attached yet or the attached page is not
	 * in the list.
	 */
	private int getCurrentFragmentIndex() {
		WizardFragment fragment = getCurrentFragment();
		for(int i = 0; i<mFragments.size(); i++) {
			if(mFragments.get(i) == fragment) return i;
		}

		return -1;
	}

	private int getFragmentIndexForId(String id) {
		for(int i = 0; i<mFragments.size(); i++) {
			if(mFragments.get(i).getHiveID().equals(id)) return i;
		}
		return -1;
	}

	private WizardFragment getCurrentFragment() {
		return (WizardFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CURRENT);
	}

	/**
	 * Runs after the commit, so getCurrentFragment already returns the new page.
	 */
	private void onFragmentTransactionFinished() {
		WizardFragment currentFragment = getCurrentFragment();
		for (WizardFragment item : mFragments) {
			if (item == currentFragment) {
				item.onSelected();
			} else {
				item.onDeselected();
			}
		}
	}

	@Override
	public void onBackPressed() {
		int index = getCurrentFragmentIndex();
		// On the first page, or with no current page, back does nothing, so back never closes the
		// wizard.
		if(index > 0) {
			moveToPosition(index - 1);
		}
	}

	private void onNextPressed() {
		WizardFragment fragment = getCurrentFragment();
		if(fragment != null)
			if(fragment.onAgree()) next();
	}

	private void next() {
		int index = getCurrentFragmentIndex();
		// With 3 pages, index 2 finishes the wizard and index 1 moves to 2; index -1 moves to the
		// first page unless the list is empty.
		if(index >= mFragments.size() - 1) {
			finishWizard();
		} else {
			moveToPosition(index + 1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		WizardFragment fragment = getCurrentFragment();
		if(fragment != null) outState.putString(STATE_FRAGMENT_ID, fragment.getHiveID());
	}

	private void moveToPosition(int index) {
		moveToPosition(index, true);
	}

	public void moveToPosition(int index, boolean animated) {
		// The index must be within mFragments, or get throws.
		WizardFragment fragment = mFragments.get(index);
		String nextButtonText = mFragments.get(index).getNextButtonText();
		mButtonNext.setText(nextButtonText);
		mButtonNext.setContentDescription(nextButtonText);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if(animated) {
			// Computed before the replace, so getCurrentFragmentIndex still refers to the outgoing
			// page.
			boolean forward = index > getCurrentFragmentIndex();
			boolean isRtl = ViewUtil.API.isRtl(mFragmentContainer);
			int enter, leave;

			// Forward in left-to-right layouts, or backward in right-to-left ones, slides right to
			// left; the other two cases slide left to right, so the motion mirrors with the layout
			// direction.
			if(isRtl && !forward || !isRtl && forward) {
				enter = R.anim.enter_right_to_left;
				leave = R.anim.exit_right_to_left;
			} else {
				enter = R.anim.enter_left_to_right;
				leave = R.anim.exit_left_to_right;
			}
			transaction.setCustomAnimations(enter, leave);
		}
		transaction.replace(R.id.fragment_container, fragment, FRAGMENT_TAG_CURRENT);
		// Without a back stack, system back reaches onBackPressed instead of popping transactions.
		transaction.disallowAddToBackStack();

		transaction.runOnCommit(this::onFragmentTransactionFinished);
		transaction.commit();
	}

	@Override
	public void showClarificationDialog(WizardFragment fragment, String text, boolean showSettings) {
		// Requests from a page that is not displayed are ignored.
		if (fragment != getCurrentFragment()) {
			LOG.warning("Won't show clarification dialog for unselected fragment!");
			return;
		}

		ClarificationDialog dialog = ClarificationDialog.newInstance(showSettings, text, this);
		dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CLARIFICATION_DIALOG);
	}

	@Override
	public void onClarificationContinue() {
		// Continue advances past the current page, just as an accepted Next does.
		next();
	}

	@Override
	public void onClarificationSettings() {
		Util.showAppSettings();
	}

	@Override
	public void onClarificationRetry() {
	}

	public ClarificationDialog getClarificationDialog() {
		return (ClarificationDialog) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLARIFICATION_DIALOG);
	}

	/**
	 * Returns true when at least one permission is still missing: microphone and phone always,
	 * contacts only with the address book enabled, and a permission not declared in the manifest
	 * never counts as missing.
	 */
	public static boolean checkPermissions() {
		List<String> requestedPermissions = Permission.getManifestPermissions();
		List<String> toCheck = new ArrayList<>();
		toCheck.addAll(Arrays.asList(Permissions.MICROPHONE.getPermissionStrings()));
		toCheck.addAll(Arrays.asList(Permissions.PHONE.getPermissionStrings()));
		if(ContactFilterHelper.isAddressBookEnabled()) {
			toCheck.addAll(Arrays.asList(Permissions.CONTACT.getPermissionStrings()));
		}

		for(String permission : toCheck) {
			if(requestedPermissions.contains(permission) && ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) return true;
		}

		return false;
	}

	public static File getWizardDoneFile() {
		return new File(
				AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE),
				WIZARD_DONE_FILE_NAME);
	}

	public void createWizardDoneTag() {
		File tagFile = getWizardDoneFile();
		// createNewFile returns false for an existing file without failing, and the writer below
		// then overwrites its content with the current version.
		try {
			tagFile.createNewFile();
		} catch (IOException e) {
			LOG.warning("Failed to create wizard done tag file: %s", e);
			return;
		}
		try (PrintWriter writer = new PrintWriter(tagFile)) {
			writer.write(WIZARD_DONE_VERSION);
		} catch (FileNotFoundException e) {
			LOG.warning("Wizard done tag file not found!");
		}
	}

	public static boolean isWizardDone() {
		File tagFile = getWizardDoneFile();
		if(!tagFile.exists()) return false;
		String version = FileUtil.readFile(tagFile);
		// startsWith also accepts content with trailing text after the version; an empty file
		// counts as not done.
		if(!TextUtils.isEmpty(version) && version.startsWith(WIZARD_DONE_VERSION)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onFragmentFlowFinished(WizardFragment fragment) {
		// Completions from pages that are no longer displayed, such as a late result, are ignored.
		if(fragment == getCurrentFragment()) next();
	}
}
