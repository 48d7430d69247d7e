/*
 * Wizard step for the calendar permission, built on PermissionFragment with the calendar
 * permission and its display label, plus its own title, text and image arguments.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.jitsi.ConferencingUtil;
import cz.dorvezo.util.Permissions;

public class CalendarPermissionFragment extends PermissionFragment {

	public CalendarPermissionFragment() {
		super(Permissions.CALENDAR, AndroidUtil.getResources().getString(R.string.form_permissions_calendar));
		Bundle args = new Bundle();
		args.putInt("title", R.string.wizard_calendar_title);
		args.putString("text", AndroidUtil.getResources().getString(R.string.form_permissions_calendar_description));
		args.putInt("image", R.drawable.form_permissions_calendar);
		setArguments(args);
	}

	@Override
	public boolean shouldBeShown() {
		// Short-circuits, so the inherited permission check runs only when the conferencing
		// feature is enabled; otherwise the step stays hidden even if calendar access is missing.
		return ConferencingUtil.isChimeConferencingEnabled() && super.shouldBeShown();
	}

	@Override
	public String getHiveID() {
		return "calendar_permission";
	}
}
