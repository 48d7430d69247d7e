/*
 * Builds the rows of a contact detail list from a Contact and binds them into RecyclerView
 * holders. The constructor flattens the contact into a fixed, ordered list of ContactEntry rows:
 * phones, emails and URLs first, then nickname, company block, birthday, addresses and notes.
 * Binding splits rows into URI rows (phone, email, URL), which get clickable action icons, and
 * plain text rows, which only show a label and value. Each holder's gesture detector reads the
 * holder's current entry and runs the matching action: a call for phones, a mail composer for
 * emails, a browser for URLs.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying contact info, including all phones/emails/urls,
 * with dial actions for relevant items
 */
public class ContactDetailAdapter extends DetailActivityAdapter<ContactDetailAdapter.EntryHolder> {
    /**
     * Row type tags kept in ContactEntry.type; their numeric order is not the display order, which
     * the constructor's append order decides.
     */
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_URL = 3;
    public static final int TYPE_COMPANY = 4;
    public static final int TYPE_ADDRESS = 5;
    public static final int TYPE_BIRTHDAY = 6;
    public static final int TYPE_NOTES = 7;
    public static final int TYPE_NICK_NAME = 8;

    /**
     * Rows in display order; positions passed to the bind methods index straight into this list.
     */
    private final ArrayList<ContactEntry> mEntries;
    private final Contact mContactData;
    /**
     * Dial actions for phone rows of non-smart numbers, loaded once from the global GUI context
     * when the adapter is built.
     */
    private final ArrayList<DialAction> mItemDialActions;
    /**
     * Dial actions used instead of mItemDialActions when the number is found among smart contacts.
     */
    private final ArrayList<DialAction> mSmartItemDialActions;

    /**
     * Theme color for the email and URL action icons and for the action views of non-smart phone
     * rows.
     */
    private final int mColorCode;

    public ContactDetailAdapter(Context context, Contact contactEntry) {
        super(context);
        mContactData = contactEntry;

        mEntries = new ArrayList<>();
        mColorCode = Theme.getColor("@contact_detail_number_color");

        // For phones, data holds cUri, used for calls and lookups, while the fourth argument
        // stores a human-readable form that is the only one shown on screen.
        for (Contact.Entry number : contactEntry.getPhones()) {
            mEntries.add(new ContactEntry(TYPE_PHONE, number.cUri, number.label, new ResolvedPeerAddress(number.uri).getHumanReadable()));
        }

        for (Contact.Entry email : contactEntry.getEmails()) {
            mEntries.add(new ContactEntry(TYPE_EMAIL, email.cUri, email.label));
        }

        for (Contact.Entry url : contactEntry.getUrls()) {
            mEntries.add(new ContactEntry(TYPE_URL, url.cUri, url.label));
        }

        // Company, job title and department are merged into one row, one value per line, so a job
        // title "Engineer" and department "Sales" yield the text "Engineer\nSales".
        List<String> companyEntries = new ArrayList<>();

        List<String> nickNames = new ArrayList<>(2);
        String company = mContactData.getCompany();
        String jobTitle = this.mContactData.getJobTitle();
        String nickName = this.mContactData.getNickName();
        String department = this.mContactData.getDepartment();

        // A company equal to the display name is left out, since the name already shows it.
        if (!TextUtils.isEmpty(company) && !TextUtils.equals(company, mContactData.getDisplayName())) {
            companyEntries.add(company);
        }
        if (!TextUtils.isEmpty(jobTitle)) {
            companyEntries.add(jobTitle);
        }
        if (!TextUtils.isEmpty(department)) {
            companyEntries.add(department);
        }

        if (!TextUtils.isEmpty(nickName)) {
            nickNames.add(nickName);
        }

        // Only added when non-empty, so a contact with no nickname, company, birthday or notes
        // produces no blank rows for them.
        if (!nickNames.isEmpty()) {
            String nickNameString = TextUtils.join("\n", nickNames);
            mEntries.add(new ContactEntry(TYPE_NICK_NAME, nickNameString, null));
        }

        if (!companyEntries.isEmpty()) {
            String companyString = TextUtils.join("\n", companyEntries);
            mEntries.add(new ContactEntry(TYPE_COMPANY, companyString, null));
        }

        if (!TextUtils.isEmpty(this.mContactData.getBirthday())) {
            mEntries.add(new ContactEntry(TYPE_BIRTHDAY, mContactData.getBirthday(), null));
        }

        // Each address becomes its own row, keeping its label for the formatted heading in
        // bindMiscHolder.
        for (Contact.AddressEntry address : this.mContactData.getAddress()) {
            mEntries.add(new ContactEntry(TYPE_ADDRESS, address.address, address.label));
        }

        if (!TextUtils.isEmpty(this.mContactData.getNotes())) {
            mEntries.add(new ContactEntry(TYPE_NOTES, mContactData.getNotes(), null));
        }

        mItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActions);
        mSmartItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActionsSmart);
    }

    @Override
    public EntryHolder onCreateEntryViewHolder(ViewGroup parent) {
        View itemView = mInflater.inflate(R.layout.contact_detail_row, parent, false);
        return new EntryHolder(itemView);
    }

    @Override
    protected void onBindEntryViewHolder(EntryHolder holder, int position) {
        // The holder keeps a reference to its row so the gesture callbacks act on whatever entry
        // was bound most recently.
        ContactEntry entry = mEntries.get(position);
        holder.entry = entry;
        if (isUriType(entry)) {
            bindUriHolder(entry, holder);
        } else {
            bindMiscHolder(entry, holder);
        }
        boolean shouldDisplayBottomDivider = position > 0
                && position < mEntries.size() - 2
                && (mEntries.get(position + 1).type != entry.type);

        // Divider placement depends on rows of one type being adjacent, which the constructor's
        // grouped append order gives; with two phones then an email, positions 0 and 2 show a top
        // divider and position 1 does not.
        boolean shouldDisplayTopDivider = position == 0
                || mEntries.get(position - 1).type != entry.type;

        holder.topDivider.setVisibility(shouldDisplayTopDivider ? View.VISIBLE : View.GONE);
        holder.bottomDivider.setVisibility(shouldDisplayBottomDivider ? View.VISIBLE : View.GONE);
    }

    private void bindMiscHolder(ContactEntry entry, EntryHolder holder) {
        // Text rows show no actions or flag and are not clickable; INVISIBLE keeps the flag's
        // space so text stays aligned with phone rows.
        holder.phoneNumber.setText(entry.data);
        holder.actionsView.setVisibility(View.GONE);
        holder.flagView.setVisibility(View.INVISIBLE);
        holder.itemView.setClickable(false);

        switch (entry.type) {
            case TYPE_COMPANY:
                holder.phoneLabel.setText(AndroidUtil.getResources().getString(R.string.contact_company));
                break;

            case TYPE_NOTES:
                holder.phoneLabel.setText(AndroidUtil.getResources().getString(R.string.contact_notes));
                break;

            case TYPE_ADDRESS:
                // The address heading is a format string filled with the address label.
                holder.phoneLabel.setText(AndroidUtil.getResources().getString(R.string.contact_address, entry.label));
                break;

            case TYPE_BIRTHDAY:
                holder.phoneLabel.setText(AndroidUtil.getResources().getString(R.string.contact_birthday));
                break;

            case TYPE_NICK_NAME:
                holder.phoneLabel.setText(AndroidUtil.getResources().getString(R.string.nickname));
                break;
        }
    }

    private void bindUriHolder(ContactEntry entry, EntryHolder holder) {
        holder.itemView.setClickable(true);
        // For phone rows this is the cUri from data, not the displayed text; it is what smart
        // lookup, dial actions and country resolution receive.
        final String number = entry.data;
        switch (entry.type) {
            case TYPE_PHONE:
                holder.phoneNumber.setText(entry.uri);
                holder.phoneLabel.setText(entry.label);
                // A number counts as a smart contact when the smart-contact lookup returns a
                // non-null match; this picks text color, action list and action color below.
                boolean isSmartContact = Instance.Contacts.Smart.find(number) != null;
                if (isSmartContact) {
                    holder.phoneNumber.setTextColor(Theme.getColorInt("@contact_smart"));
                }
                // With fewer than two phones the per-row action icons are hidden.
                if (mContactData.getPhones().size() < 2) {
                    holder.actionsView.setVisibility(View.GONE);
                } else {
                    ArrayList<DialAction> actions = isSmartContact ? mSmartItemDialActions : mItemDialActions;
                    int color = isSmartContact ? Theme.getColorInt("@contact_smart") : mColorCode;
                    cz.dorvezo.softphone.util.Utils.addActionViews(holder.actionsView, number, isSmartContact, actions, mInflater,
                            R.layout.contact_detail_list_action, color, "contact_detail_list");
                }
                // The country flag appears only when the number's country can be resolved and a
                // drawable exists for its code; otherwise the flag view is left as it was.
                ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(number);
                if (resolvedPeerAddress.isCountryResolved()) {
                    String country = resolvedPeerAddress.getCountryOlympicCode();
                    Drawable drawable = Utils.getSmartContactDrawable(country);
                    if (drawable != null) {
                        holder.flagView.setImageDrawable(drawable);
                        holder.flagView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case TYPE_EMAIL:
                holder.phoneNumber.setText(number);
                holder.phoneLabel.setText(AndroidUtil.getResources().getString(R.string.email));
                holder.flagView.setVisibility(View.INVISIBLE);

                // The click listener captures this row's value, so a recycled holder's icon always
                // acts on the value from its latest bind.
                View.OnClickListener email = v -> sendEmail(number);
                addSingleActionView(holder.actionsView, R.drawable.ic_email_white_24px, email);
                break;
            case TYPE_URL:
                holder.phoneNumber.setText(number);
                holder.phoneLabel.setText(AndroidUtil.getResources().getString(R.string.cd_website));
                holder.flagView.setVisibility(View.INVISIBLE);
                View.OnClickListener onClick = v -> openUrl(number);
                addSingleActionView(holder.actionsView, R.drawable.web, onClick);

                break;
        }
    }

    /**
     * Shows exactly one action icon: inflates the layout if the container is empty, reuses child
     * 0, and hides any further children, such as those left by an earlier bind of a recycled row.
     */
    private void addSingleActionView(LinearLayout actionsView, int iconId, View.OnClickListener onClick) {
        if (actionsView.getChildCount() == 0) {
            mInflater.inflate(R.layout.contact_detail_list_action, actionsView);
        }
        ImageView view = (ImageView) actionsView.getChildAt(0);
        view.setVisibility(View.VISIBLE);
        Drawable sourceDrawable = AndroidUtil.getDrawable(iconId);
        view.setImageDrawable(sourceDrawable);
        // The drawable is tinted after it is set on the view; both share the same drawable
        // instance.
        DrawableUtil.setDrawableColor(sourceDrawable, mColorCode);
        view.setOnClickListener(onClick);

        for (int pos = 1; pos < actionsView.getChildCount(); pos++) {
            actionsView.getChildAt(pos).setVisibility(View.GONE);
        }
    }

    /**
     * Runs the row's default action; a null entry, e.g. a gesture on an unbound holder, does
     * nothing, and text row types fall through to no action.
     */
    private void performAction(ContactEntry entry, DialActionSet actionSet) {
        if (entry == null) {
            return;
        }
        switch (entry.type) {
            case TYPE_PHONE:
                String number = entry.data;
                // Phone rows hand the cUri and the gesture's action set to the shared call helper,
                // tagged with the "contact_detail" source.
                Utils.performCallAction(number, actionSet, "contact_detail", null);
                break;
            case TYPE_EMAIL:
                sendEmail(entry.data);
                break;
            case TYPE_URL:
                openUrl(entry.data);
                break;
            default:
                break;
        }
    }

    private void performCallActionForNumber(DialAction action, ContactEntry entry) {
        if (entry != null && isUriType(entry)) {
            performAction(entry, DialActionSet.dialActionSetForDialAction(action));
        }
    }

    @Override
    protected int getEntriesCount() {
        return mEntries.size();
    }

    private boolean isUriType(ContactEntry entry) {
        return entry.type == TYPE_EMAIL || entry.type == TYPE_PHONE || entry.type == TYPE_URL;
    }

    /**
     * Opens a mail composer addressed to one recipient; the resolveActivity check skips
     * startActivity when no installed app handles mailto, which would otherwise throw
     * ActivityNotFoundException.
     */
    private void sendEmail(String email) {
        if (email == null) {
            return;
        }

        Intent sendToIntent = new Intent(Intent.ACTION_SENDTO);
        sendToIntent.setData(Uri.parse("mailto:"));
        sendToIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

        Context context = AndroidUtil.getContext();

        if (sendToIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(sendToIntent);
        }
    }

    public void openUrl(String number) {
        if (number == null) {
            return;
        }
        if (number.indexOf(':') < 0) {
            number = "http://" + number;
        }
        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(number));
        Context context = AndroidUtil.getContext();
        if (openIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(openIntent);
        }
    }

    /**
     * Caches the row's views and wires single tap, double tap and long press through one
     * GestureDetector to performAction with the matching action set.
     */
    public class EntryHolder extends RecyclerView.ViewHolder {
        TextView phoneNumber;
        TextView phoneLabel;
        ImageView flagView;
        LinearLayout actionsView;
        View topDivider;
        View bottomDivider;
        /**
         * Set on every bind; read inside the gesture callbacks, so it must be assigned before a
         * gesture can act on the row.
         */
        ContactEntry entry;


        public EntryHolder(View itemView) {
            super(itemView);
            phoneNumber = itemView.findViewById(R.id.txt_phone);
            phoneLabel = itemView.findViewById(R.id.txt_label);
            flagView = itemView.findViewById(R.id.flag);
            topDivider = itemView.findViewById(R.id.top_divider);
            bottomDivider = itemView.findViewById(R.id.bottom_divider);

            actionsView = itemView.findViewById(R.id.contact_actions);

            GestureDetector gestureDetector = new GestureDetector("Contact detail", new GestureDetector.GestureListener() {
                @Override
                public void onClick(View view) {
                    performAction(entry, DialActionSet.dialActionSetForSingleTap());
                }

                @Override
                public void onDoubleClick(View view) {
                    performAction(entry, DialActionSet.dialActionSetForDoubleTap());
                }

                @Override
                public boolean onLongClick(View view) {
                    performAction(entry, DialActionSet.dialActionSetForLongPress());
                    // Returning true marks the long press as consumed.
                    return true;
                }
            });
            gestureDetector.setToView(itemView);
        }
    }

    /**
     * One displayed row: type picks the binding path, data is the value acted on, label is the
     * row's own label, and uri is the display text used by phone rows.
     */
    public static class ContactEntry {
        public int type;
        public String data;
        private final String label;
        private final String uri;

        public ContactEntry(int type, String data, String label) {
            this.type = type;
            this.data = data;
            this.label = label;
            // Rows built without a display form get an empty string; only phone rows read this
            // field.
            uri = "";
        }

        public ContactEntry(int type, String data, String label, String uri) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.uri = uri;
        }
    }
}
