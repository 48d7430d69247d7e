package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.DetailActivity;

/**
 * The detail of a contact of the engine's index: its numbers, e-mails and web addresses with their actions
 * ({@link ContactDetailAdapter}).
 */
public class ContactDetailActivity extends DetailActivity<ContactDetailAdapter> {
    private static final String EXTRA_SOURCE = "contact_source";
    private static final String EXTRA_ID = "contact_id";

    public static Intent createIntent(Context context, ContactId id) {
        return new Intent(context, ContactDetailActivity.class)
                .putExtra(EXTRA_SOURCE, id.source == null ? null : id.source.value)
                .putExtra(EXTRA_ID, id.id);
    }

    @Override
    protected DetailInfo loadDetailInfo() {
        final ContactId id = new ContactId(ContactSource.from(getIntent().getStringExtra(EXTRA_SOURCE)), getIntent().getStringExtra(EXTRA_ID));
        final Json.Dict json = Instance.Contacts.get(id);
        return json == null ? null : new ContactDetailInfo(new Contact(json));
    }

    @Override
    protected ContactDetailAdapter createAdapter() {
        return new ContactDetailAdapter(this, getContact());
    }
}
