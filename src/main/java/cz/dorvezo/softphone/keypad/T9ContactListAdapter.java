/*
 * Fills a RecyclerView with one row per phone number of each contact that matches a dialpad query,
 * highlighting the matched characters. setContactQuery searches Instance.Contacts for a T9 prefix
 * or an entry substring, keeps each IndexMatch in matchesMap under its document id, and expands
 * every contact found into ContactPhoneItem rows. onBindViewHolder later finds the match again by
 * contact id and draws bold-italic blue highlights on the name and the number. Tapping a row hands
 * that row's phone number to the listener. Avatars load asynchronously through an optional
 * ImageLoader.
 */
package cz.dorvezo.softphone.keypad;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;

import java.util.ArrayList;
import java.util.HashMap;

public class T9ContactListAdapter extends RecyclerView.Adapter<T9ContactListAdapter.DataViewHolder> {
    private static final Log LOG = new Log(T9ContactListAdapter.class);

    /**
     * Size of the shared span pools. highlightMatches takes match i from slot i % 10, so match 12
     * uses slot 2.
     */
    private static final int CACHED_SPANNED_OBJECTS = 10;
    /**
     * Caps the hits requested from the search, not the rows. Each contact adds one row per phone,
     * so the list can grow longer than this.
     */
    private static final int MAX_SEARCH_RESULTS = 40;

    private ImageLoader mImageLoader;
    private String mQueryString;
    private final ArrayList<ContactPhoneItem> mContacts = new ArrayList<>();
    T9ContactsControl.T9ContactsControlListener mListener;
    /**
     * Search hits keyed by document id. A row whose contact has no entry here is left unbound in
     * onBindViewHolder.
     */
    HashMap<String, IndexMatch> matchesMap = new HashMap<>();

    /**
     * Filled once in the constructor and reused for every highlighted text.
     */
    private final ForegroundColorSpan[] mForegroundColorSpans = new ForegroundColorSpan[CACHED_SPANNED_OBJECTS];
    private final StyleSpan[] mStyleSpans = new StyleSpan[CACHED_SPANNED_OBJECTS];

    public static class DataViewHolder extends RecyclerView.ViewHolder {
        private final View mMainView;
        private final ImageView mContactImage;
        private final TextView mContactNameView;
        private final TextView mPhoneNumberView;

        public DataViewHolder(View itemView) {
            super(itemView);
            mMainView = itemView.findViewById(R.id.t9_list_item);
            mContactNameView = itemView.findViewById(R.id.contact_name);
            mContactImage = itemView.findViewById(R.id.contact_icon);
            mPhoneNumberView = itemView.findViewById(R.id.contact_phone);
        }
    }

    /**
     * One list row, pairing a contact with one of its phone entries. All rows of a contact share
     * the same Contact object.
     */
    private static class ContactPhoneItem{
        public Contact mContact;
        public String entryId;
        public String phoneNumber;
    }

    public T9ContactListAdapter() {
        super();
        for (int i = 0; i < CACHED_SPANNED_OBJECTS; i++) {
            mForegroundColorSpans[i] = new ForegroundColorSpan(Color.BLUE);
            mStyleSpans[i] = new StyleSpan(Typeface.BOLD_ITALIC);
        }
    }

    @NonNull
    @Override
    public DataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.t9_contact_list_item, parent, false);

        return new DataViewHolder(view);
    }

    /**
     * The view is tagged before the load starts, so a callback that arrives after the view was
     * rebound to another contact is dropped. The check compares references. A null id still
     * overwrites the tag, which cancels older pending callbacks. With no loader or no id, the
     * placeholder set by the caller stays.
     */
    private void loadContactPhoto(final ContactId contactId, final ImageView face, final String name, StreamParty streamParty) {
        face.setTag(contactId);
        if (contactId != null && mImageLoader != null) {
             mImageLoader.loadContactAvatar(contactId, false, bitmap -> {
                 if (face.getTag() != contactId) {
                     return;
                 }
                 Drawable drawable = AvatarDrawable.getDrawableFromBitmap(bitmap, name,
                         streamParty.getCurrentTransportUri());
                 face.setImageDrawable(drawable);
             });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DataViewHolder holder, int position) {
        ContactPhoneItem contactItem = getItem(position);
        // setContactQuery stores matches under the document id and builds the ContactId from that
        // same id, so this lookup finds the hit for the row's contact.
        var contactMatch     = matchesMap.get(contactItem.mContact.getContactId().id);
        var entryMatch       = (Integer[]) null;

        if (contactMatch == null)
            return;

        holder.mContactNameView.setText(contactItem.mContact.getDisplayName());
        // Reset to the placeholder first, because the holder may have been recycled from a row
        // that showed a different avatar.
        holder.mContactImage.setImageResource(R.drawable.avatar);
        holder.mPhoneNumberView.setText(contactItem.phoneNumber);
        holder.mContactNameView.setVisibility(View.VISIBLE);
        holder.mContactImage.setVisibility(View.VISIBLE);

        StreamParty streamParty = new StreamParty();
        // The first phone entry always exists here, because addContact creates rows only from
        // phone entries.
        streamParty.setCurrentTransportUri(contactItem.mContact.getPhones().get(0).uri);

        if (contactItem.mContact.getContactId() != null) {
            loadContactPhoto(contactItem.mContact.getContactId(), holder.mContactImage, contactItem.mContact.getDisplayName(), streamParty);
        }

        // Each highlight starts at a match position and covers as many characters as the query
        // has.
        if (contactMatch.contactNameMatches != null && contactMatch.contactNameMatches.length > 0) {
            SpannableStringBuilder spannable = highlightMatches(contactMatch.contactNameMatches, contactItem.mContact.getDisplayName(), mQueryString);
            holder.mContactNameView.setText(spannable);
        }

        // The number travels in the view tag, so the click reads whatever row the view shows at
        // the moment it is tapped.
        holder.mMainView.setTag(contactItem.phoneNumber);
        holder.mMainView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onNumberSelected(v.getTag().toString());
            }
        });

        // Entry matches are keyed by entry id, and each value holds start offsets. For example,
        // [0, 4] with query "12" highlights characters 0–2 and 4–6 of the number.
        if (contactMatch.contactEntryMatches != null && contactItem.entryId != null && contactMatch.contactEntryMatches.containsKey(contactItem.entryId)) {
            var contactEntryId = contactItem.entryId;
            var matchValues = contactMatch.contactEntryMatches.get(contactEntryId);
            var numericValues = matchValues.asArray();

            if (numericValues != null) {
                entryMatch = new Integer[numericValues.size()];
                for (int i = 0; i < numericValues.size(); i++) {
                    entryMatch[i] = numericValues.get(i).asInt();
                }
                SpannableStringBuilder numberSpan = highlightMatches(entryMatch, contactItem.phoneNumber, mQueryString);
                holder.mPhoneNumberView.setText(numberSpan);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    public ArrayList<ContactPhoneItem> getContacts() {
        return mContacts;
    }

    public void setListener(T9ContactsControl.T9ContactsControlListener listener) {
        mListener = listener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    /**
     * Rebuilds the whole list synchronously. Old rows and matches are cleared first, so an empty
     * or null query ends with an empty list.
     */
    public void setContactQuery(String query) {
        mQueryString = query;
        matchesMap.clear();
        mContacts.clear();

        if (TextUtils.isEmpty(mQueryString)) {
            notifyDataSetChanged();

            return;
        }

        // A contact matches when its t9 field starts with the query or any contact entry contains
        // it. For query "52", that means prefix "52" or wildcard "*52*".
        IndexQuery  prefix = new IndexQuery.Prefix("t9", mQueryString);
        IndexQuery  subStr = new IndexQuery.Wildcard("contactEntries", "*" + mQueryString + "*");
        IndexQuery.Or  orQuery = new IndexQuery.Or();

        orQuery.add(prefix);
        orQuery.add(subStr);


        IndexMatch[] contacts = Instance.Contacts.search(orQuery, MAX_SEARCH_RESULTS , true, mQueryString);

        if (contacts.length > 0) {
            for (IndexMatch contact : contacts) {
                var id = contact.document.id;
                var sourceField = contact.document.fields.get("source");
                // Without a source field no ContactId can be built, so the hit is skipped.
                if (sourceField == null) {
                    LOG.error("Got null source field in search results!");
                    continue;
                }
                String source = sourceField.value;
                matchesMap.put(contact.document.id, contact);
                var contactDict = Instance.Contacts.get(new ContactId(ContactSource.from(source), id));
                // A contact that can no longer be fetched adds no rows, but its match stays in
                // matchesMap.
                if (contactDict != null) {
                    addContact( new Contact(contactDict));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * One row per phone entry, so a contact with no phones adds nothing.
     */
    private void addContact(@NonNull Contact contact) {
        for (Contact.Entry phoneEntry : contact.getPhones()) {
            var item = new ContactPhoneItem();
            item.mContact = contact;
            item.phoneNumber = phoneEntry.uri;
            item.entryId = phoneEntry.entryId;
            mContacts.add(item);
        }
    }

    public ContactPhoneItem getItem(int position) {
        return mContacts.get(position);
    }

    /**
     * Returns a copy of the text with a style span and a colour span at each match. Each span runs
     * from the match to match + query.length(): match 2 with query "12" covers characters 2 to 4.
     * A span that would run past the text throws IndexOutOfBoundsException; that match is skipped
     * and the others are kept.
     */
    private SpannableStringBuilder highlightMatches(Integer[] matches, String numberText, String query){
        SpannableStringBuilder contactSpan;
        contactSpan = new SpannableStringBuilder(numberText);

        for (int i = 0; i < matches.length; i++) {
            int match = matches[i];
                int end = match + query.length();
                try {
                    contactSpan.setSpan(mStyleSpans[i % CACHED_SPANNED_OBJECTS], match, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    contactSpan.setSpan(mForegroundColorSpans[i % CACHED_SPANNED_OBJECTS], match, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (IndexOutOfBoundsException ignore) {
                }
        }
        return contactSpan;
    }
}
