/*
 * Shows one contact of the engine's contact index, found again from the source and id passed in
 * the launch intent. The loaded contact feeds the detail adapter. The toolbar gets an invite item
 * when the contact's first number is unknown to the smart-contact lookup, and picking that item
 * opens the invite screen for that number. Other menu items are left to the base detail activity.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.invite.InviteFriendsActivity;

/**
 * The detail of a contact of the engine's index: its numbers, e-mails and web addresses with their actions
 * ({@link ContactDetailAdapter}); a contact whose number is not reachable through the service can be invited to it.
 */
public class ContactDetailActivity extends DetailActivity<ContactDetailAdapter> {
    private static final String EXTRA_SOURCE = "contact_source";
    private static final String EXTRA_ID = "contact_id";

    public static Intent createIntent(Context context, ContactId id) {
        // A missing source is stored as a null extra; the id is stored as it is.
        return new Intent(context, ContactDetailActivity.class)
                .putExtra(EXTRA_SOURCE, id.source == null ? null : id.source.value)
                .putExtra(EXTRA_ID, id.id);
    }

    @Override
    protected DetailInfo loadDetailInfo() {
        // Rebuilds the ContactId from the two extras written by createIntent.
        final ContactId id = new ContactId(ContactSource.from(getIntent().getStringExtra(EXTRA_SOURCE)), getIntent().getStringExtra(EXTRA_ID));
        final Json.Dict json = Instance.Contacts.get(id);
        // Returns null when the engine has no contact with this id.
        return json == null ? null : new ContactDetailInfo(new Contact(json));
    }

    @Override
    protected ContactDetailAdapter createAdapter() {
        return new ContactDetailAdapter(this, getContact());
    }

    @Override
    protected void initializeMenu() {
        super.initializeMenu();
        // Only the first phone number is checked; the invite item appears when that number has no
        // smart-contact match.
        if (!getContact().getPhones().isEmpty() && Instance.Contacts.Smart.find(getContact().getPhones().get(0).uri) == null) {
            getToolbar().getMenu().add(0, MENU_INVITE, 0, R.string.invite_button);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != MENU_INVITE) return super.onMenuItemClick(item);
        // Invites the same first number that the menu check looked at.
        InviteFriendsActivity.startInviteActivity(getContact().getPhones().get(0).uri);
        return true;
    }
}
