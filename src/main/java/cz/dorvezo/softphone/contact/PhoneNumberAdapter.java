/*
 * Lists a contact's phone entries for choosing one: each row shows the entry's address in readable
 * form on the first line and its label on the second, and the item at a position is the contact's
 * phone entry at that index.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;

/**
 * The phone numbers of a contact with their labels, for choosing one of them.
 */
public class PhoneNumberAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Contact mContact;

    public PhoneNumberAdapter(Context context, Contact contact) {
        mInflater = LayoutInflater.from(context);
        mContact = contact;
    }

    @Override
    public int getCount() {
        return mContact.getPhones().size();
    }

    @Override
    public Contact.Entry getItem(int position) {
        return mContact.getPhones().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row it is given, otherwise inflates the platform's two-line list item.
        final View view = convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        final Contact.Entry entry = getItem(position);
        final TextView number = view.findViewById(android.R.id.text1);
        final TextView label = view.findViewById(android.R.id.text2);
        // The raw entry URI is turned into its human-readable form before display.
        number.setText(new ResolvedPeerAddress(entry.uri).getHumanReadable());
        label.setText(entry.label);
        // Visibility is set on every bind because a reused row may still be hidden from an entry
        // without a label; an empty label is hidden so the row shows the number alone.
        label.setVisibility(TextUtils.isEmpty(entry.label) ? View.GONE : View.VISIBLE);
        return view;
    }
}
