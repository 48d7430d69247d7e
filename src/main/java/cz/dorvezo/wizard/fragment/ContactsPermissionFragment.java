/*
 * Wizard step for the contacts permission, built on PermissionFragment, that can refresh the
 * address-book contact source once access is granted.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.util.Permissions;

public class ContactsPermissionFragment extends PermissionFragment {

	public ContactsPermissionFragment() {
		super(Permissions.CONTACT, AndroidUtil.getResources().getString(R.string.form_permissions_contacts));
		Bundle args = new Bundle();
		args.putInt("title", R.string.contacts_permission);
		args.putString("text", AndroidUtil.getResources().getString(R.string.wizard_contacts_description));
		args.putInt("image", R.drawable.form_permissions_contacts);
		setArguments(args);
	}

	@Override
	public boolean shouldBeShown() {
		// The address book setting is checked first, so the permission query is skipped entirely
		// when it is off.
		return ContactFilterHelper.isAddressBookEnabled() && super.shouldBeShown();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Base handling runs first; afterwards, only if the permission is now granted, the
		// address-book contact source is asked to ensure a valid state, and a denial leaves it
		// untouched.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (getPermission().isGranted()) {
			Instance.Contacts.ensureValidState(ContactSource.ADDRESS_BOOK);
		}
	}

	@Override
	public String getHiveID() {
		return "contacts_permission";
	}
}
