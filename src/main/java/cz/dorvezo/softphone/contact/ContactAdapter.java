/*
 * Binds the items of a ContactLoader to rows of a single layout, which shows either a section
 * header or a contact with name, avatar and an optional call button. The count and items are read
 * from the loader on demand, so the list changes only when someone calls notifyDataSetChanged.
 * Each row holds its current contact. Clicks on the call button, the avatar and the row's gestures
 * are turned into a ClickType and passed, with that contact, to the single registered listener.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.GestureDetector;

/**
 * Rows of the contacts of a {@link ContactLoader}: section headers and contacts with their avatar and, when
 * actions are shown, a call button. Taps on a contact go to the {@link OnContactClicked} listener.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {

    /**
     * The first three come from the row's gesture detector; Call and Avatar come from plain click
     * listeners.
     */
    public enum ClickType {
        SingleTapConfirmed,
        DoubleTap,
        LongPress,
        /** The call button of the row. */
        Call,
        /** The avatar of the row. */
        Avatar
    }

    public interface OnContactClicked {
        void onContactClicked(Contact contact, ClickType clickType);
    }

    private final LayoutInflater mInflater;
    private final Lifecycle mLifecycle;
    private final ImageLoader mImageLoader;
    private final ContactLoader mContactLoader;
    /**
     * Call buttons show by default.
     */
    private boolean mShowActions = true;
    private OnContactClicked mOnContactClicked;

    public ContactAdapter(Context context, Lifecycle lifecycle, ImageLoader imageLoader, ContactLoader contactLoader) {
        mInflater = LayoutInflater.from(context);
        mLifecycle = lifecycle;
        mImageLoader = imageLoader;
        mContactLoader = contactLoader;
    }

    public void setShowActions(boolean showActions) {
        mShowActions = showActions;
        // Every bound row's call button depends on this flag, so all rows are rebound.
        notifyDataSetChanged();
    }

    public void setOnContactClicked(OnContactClicked onContactClicked) {
        mOnContactClicked = onContactClicked;
    }

    @Override
    public int getItemCount() {
        // No copy is kept: position and count always come from the loader as it is now.
        return mContactLoader.getCount();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is one view type, so each holder toggles between header and contact in
        // onBindViewHolder.
        return new ViewHolder(mInflater.inflate(R.layout.contact_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ContactLoader.Item item = mContactLoader.getItem(position);
        // Set before the branch, so a recycled holder drops its earlier contact; the avatar
        // callback and the click handling both compare against this field.
        holder.contact = item.contact;
        // A header item, or any item without a contact, shows only its text, and the contact row
        // is hidden.
        if (item.isHeader || item.contact == null) {
            holder.header.setText(item.text);
            holder.header.setVisibility(View.VISIBLE);
            holder.row.setVisibility(View.GONE);
            return;
        }
        holder.header.setVisibility(View.GONE);
        holder.row.setVisibility(View.VISIBLE);

        final Contact contact = item.contact;
        holder.name.setText(contact.getDisplayName());
        // The call button needs both actions enabled and at least one phone number.
        holder.call.setVisibility(mShowActions && !contact.getPhones().isEmpty() ? View.VISIBLE : View.GONE);
        // The default avatar is set at once, so a recycled row does not keep the previous
        // contact's picture while the real one loads.
        holder.avatar.setImageDrawable(DrawableUtil.getDefaultAvatarForContact(contact));
        mImageLoader.loadContactAvatar(contact, false, bitmap -> {
            // the row may show another contact by now, or the screen be gone
            if (bitmap != null && holder.contact == contact && mLifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                holder.avatar.setImageBitmap(bitmap);
            }
        });
    }

    private void onClicked(ViewHolder holder, ClickType clickType) {
        // Taps on a holder without a contact, or before a listener is set, are dropped.
        if (holder.contact != null && mOnContactClicked != null) {
            mOnContactClicked.onContactClicked(holder.contact, clickType);
        }
    }

    /**
     * A non-static inner class, so its click lambdas can reach the adapter's onClicked.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView header;
        final View row;
        final ImageView avatar;
        final TextView name;
        final ImageView call;
        Contact contact;

        ViewHolder(View view) {
            super(view);
            header = view.findViewById(R.id.contact_item_header);
            row = view.findViewById(R.id.contact_item_row);
            avatar = view.findViewById(R.id.contact_item_avatar);
            name = view.findViewById(R.id.contact_item_name);
            call = view.findViewById(R.id.contact_item_call);

            call.setOnClickListener(v -> onClicked(this, ClickType.Call));
            avatar.setOnClickListener(v -> onClicked(this, ClickType.Avatar));
            // Single tap, double tap and long press on the row are told apart here and mapped to
            // the first three click types.
            new GestureDetector("Contact list", new GestureDetector.GestureListener() {
                @Override
                public void onClick(View v) {
                    onClicked(ViewHolder.this, ClickType.SingleTapConfirmed);
                }

                @Override
                public void onDoubleClick(View v) {
                    onClicked(ViewHolder.this, ClickType.DoubleTap);
                }

                @Override
                public boolean onLongClick(View v) {
                    onClicked(ViewHolder.this, ClickType.LongPress);
                    return true;
                }
            }).setToView(row);
        }
    }
}
