/*
 * Feeds a list view with recent-conversation rows (section headers and message entries) followed
 * by contact rows supplied by a ContactLoader. Positions below the number of kept header and
 * message items index that subset. Higher positions are offset into the contact loader and wrapped
 * in a new RCItem. Each row's root view carries its view holder as its tag, and the holder also
 * serves as a Glide bitmap target, so a contact photo lands on that row's icon. A set of row
 * positions records which rows are checked; handleCheckStateChanged toggles it and every bind
 * reapplies it.
 */
package cz.dorvezo.softphone.message;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.RCItem;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.softphone.widget.MultiImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class RecentConversationAdapter extends BaseAdapter {
    private static final int PREFETCH_SIZE = 10;
    /**
     * Holds positions, not items, of checked rows. Because the keys are list positions, a check
     * stays with its position when the list contents or the search results change.
     */
    private final HashSet<Integer> mItemsToSend = new HashSet<>();
    private final ImageLoader mImageLoader;
    private final ContactLoader mContactLoader;
    private final Listener mListener;
    private final LayoutInflater mInflater;

    public RecentConversationAdapter(final ArrayList<RCItem> itemList,
                                     final LayoutInflater mInflater,
                                     final ImageLoader mImageLoader,
                                     final ContactLoader mContactLoader,
                                     final Listener mListener) {
        this.mRCItemList = itemList;
        this.mInflater = mInflater;
        this.mImageLoader = mImageLoader;
        this.mContactLoader = mContactLoader;
        this.mListener = mListener;
    }

    /**
     * Full list as given; only its header and message entries are shown, through mNonContactItems.
     */
    private ArrayList<RCItem> mRCItemList;
    /**
     * Null when the source list is null or empty, which getNonContactItemsSize counts as zero
     * rows.
     */
    private ArrayList<RCItem> mNonContactItems;
    private String mSearchString;

    /**
     * Replaces the list, rebuilds the kept subset and asks the contact loader to reload; unlike
     * searchContacts it does not call notifyDataSetChanged itself.
     */
    public void setItems(final ArrayList<RCItem> rcItemList) {
        this.mRCItemList = rcItemList;
        setNonContactItems(rcItemList);
        mContactLoader.reloadContacts();
    }

    private void setNonContactItems(final ArrayList<RCItem> rcItemList) {
        if (rcItemList == null || rcItemList.isEmpty()) {
            mNonContactItems = null;
            return;
        }
        mNonContactItems = new ArrayList<>();
        // Iterates mRCItemList rather than the parameter, so callers must assign mRCItemList
        // first, as both setItems and setRCItemList do.
        for (int i = 0; i < mRCItemList.size(); i++) {
            // keep headers and messages
            if (mRCItemList.get(i).getRCItemType() == RCItem.RC_ITEM_TYPE_HEADER || mRCItemList.get(i).getRCItemType() == RCItem.RC_ITEM_TYPE_MESSAGE) {
                mNonContactItems.add(mRCItemList.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        // Kept items come first, then contacts. For example, 3 kept items and 5 contacts give 8
        // rows.
        return mContactLoader.getCount() + getNonContactItemsSize();
    }

    private int getNonContactItemsSize() {
        return mNonContactItems == null ? 0 : mNonContactItems.size();
    }

    /**
     * Forwards the search to the contact loader, then notifies the list so visible rows rebind
     * against the new contact results.
     */
    public void searchContacts(String searchString, Integer limit) {
        mContactLoader.searchContacts(searchString, limit);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public RCItem getItem(int position) {
        int mListSize = getNonContactItemsSize();
        // Continuing the example, position 2 is the third kept item, and position 4 maps to
        // contact index 4 - 3 = 1, wrapped in a new RCItem on every call.
        if (position < mListSize) return mNonContactItems.get(position);
        final Contact contact = mContactLoader.getItem(position - mListSize).contact;
        return new RCItem(contact);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        final RCItemViewHolder holder;
        // A new holder inflates the row and tags the root with itself, so a recycled convertView
        // returns its holder through getTag.
        if (convertView == null) {
            holder = new RCItemViewHolder(mInflater);
            view = holder.rootView;

        } else {
            view = convertView;
            holder = (RCItemViewHolder) view.getTag();
        }
        final RCItem rcItem = getItem(position);
        // The position is stored before the null check, so handleCheckStateChanged keys on the row
        // last bound to this holder.
        holder.position = position;
        if (rcItem == null) return view;

        // Each branch resets the visibility of the item and header views, because a recycled row
        // may last have shown the other kind.
        switch (rcItem.getRCItemType()) {
            case RCItem.RC_ITEM_TYPE_CONTACT:
                setContact(holder, rcItem);
                // Listeners are set again on every bind so each lambda captures this row's item
                // and position, not those of the row the view was recycled from.
                holder.itemView.setOnClickListener(v -> {
                    if (mListener != null)
                        mListener.onRCItemClicked(rcItem, view, position);
                });
                break;
            case RCItem.RC_ITEM_TYPE_MESSAGE:
                setMessageEvent(holder, rcItem);
                holder.itemView.setOnClickListener(v -> {
                    if (mListener != null)
                        mListener.onRCItemClicked(rcItem, view, position);
                });
                break;
            case RCItem.RC_ITEM_TYPE_HEADER:
                // Header rows hide the item layout and get no item click listener, so only the
                // header text shows.
                holder.itemView.setVisibility(View.GONE);
                holder.headerView.setText(rcItem.getHeaderText());
                holder.headerView.setVisibility(View.VISIBLE);
                break;
        }

        // Reapplies the checked state on every bind: checked rows show the check icon in place of
        // the photo.
        if (mItemsToSend.contains(position)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.contactImageView.setVisibility(View.INVISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.contactImageView.setVisibility(View.VISIBLE);
        }
        holder.userPhotoContainer.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onRCItemClicked(rcItem, view, position);
        });

        return view;
    }

    private void setContact(RCItemViewHolder holder, RCItem rcItem) {
        holder.iconView.setVisibility(View.VISIBLE);
        holder.contactImageView.setVisibility(View.GONE);

        final Contact contact = rcItem.getContact();
        if (contact == null) return;
        holder.itemView.setVisibility(View.VISIBLE);
        holder.headerView.setVisibility(View.GONE);
        // With a non-empty search string the display name passes through
        // Utils.highlightSearchString to mark the match; otherwise the plain name is shown.
        if (!TextUtils.isEmpty(mSearchString)) {
            CharSequence result = cz.dorvezo.softphone.util.Utils.highlightSearchString(mSearchString, contact.getDisplayName());
            holder.contactName.setText(result);
        } else {
            holder.contactName.setText(contact.getDisplayName());
        }
        holder.messageText.setVisibility(View.GONE);
        // The default avatar is set first so the icon is never blank; a photo, if one loads,
        // replaces it in onResourceReady.
        setDefaultDrawable(contact, holder);
        // Contacts without an id, or without a photo file, keep the default avatar.
        if (contact.getContactId() == null) return;
        File file = contact.getPhotoPath();
        if (file != null) {
            // The holder itself is the target, so the decoded bitmap is delivered to this row's
            // icon view.
            mImageLoader.asBitmap()
                    .load(file)
                    .into(holder);
        }
    }

    private void setDefaultDrawable(Contact contact, RCItemViewHolder holder) {
        setIconDrawable(holder, DrawableUtil.getDefaultAvatarForContact(contact));
    }

    private static void setIconDrawable(RCItemViewHolder holder, Drawable drawable) {
        holder.iconView.setImageDrawable(drawable);
        holder.iconView.setVisibility(View.VISIBLE);
    }

    private void setMessageEvent(RCItemViewHolder holder, RCItem rcItem) {
        holder.iconView.setVisibility(View.GONE);
        holder.contactImageView.setVisibility(View.VISIBLE);
        MessageEvent messageEvent = rcItem.getMessageEvent();
        holder.itemView.setVisibility(View.VISIBLE);
        holder.headerView.setVisibility(View.GONE);
        holder.messageText.setText(MessageUtil.getMessageText(messageEvent));
        final EventStream stream = messageEvent.getStream();
        final String chatName = MessageUtil.getChatName(stream);
        holder.contactName.setText(chatName);
        // Group chats load the stream's avatar file with disk caching off, so Glide decodes the
        // file each time instead of serving a cached copy, and a default group image shows until
        // it is ready. Other streams go through loadEventStreamDrawables.
        if (MessageUtil.isGroup(stream)) {
            mImageLoader.load(stream.getAvatarPath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .placeholder(AvatarDrawable.getDefaultGroupImage(chatName, chatName))
                    .circleCrop()
                    .into(holder.contactImageView);

        } else {
            mImageLoader.loadEventStreamDrawables(stream
                    , holder.contactImageView
            );
        }
    }

    /**
     * Expects a row root view produced by getView, since its tag must be an RCItemViewHolder.
     */
    public void handleCheckStateChanged(View view) {
        RCItemViewHolder holder = (RCItemViewHolder) view.getTag();
        handleCheckStateChanged(holder);

    }

    public void handleCheckStateChanged(RCItemViewHolder holder) {
        // Toggles the check: a checked position is removed and its photo restored, while an
        // unchecked one is added and its photo swapped for the check icon. The views change
        // directly, without notifyDataSetChanged.
        if (mItemsToSend.contains(holder.position)) {
            holder.checkIcon.setVisibility(View.GONE);
            holder.contactImageView.setVisibility(View.VISIBLE);

            mItemsToSend.remove(holder.position);
        } else {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.contactImageView.setVisibility(View.INVISIBLE);
            mItemsToSend.add(holder.position);
        }
    }

    public interface Listener {
        void onRCItemClicked(RCItem item, View view, int position);
    }

    /**
     * Same as setItems, except that it does not reload contacts.
     */
    public void setRCItemList(ArrayList<RCItem> rcItemList) {
        mRCItemList = rcItemList;
        setNonContactItems(rcItemList);
    }

    /**
     * Only stores the string; it takes effect on the next bind of contact rows, for example after
     * notifyDataSetChanged.
     */
    public void setSearchString(String searchString) {
        mSearchString = searchString;
    }

    /**
     * Holds the row's views and doubles as a Glide CustomTarget, so a loaded contact bitmap goes
     * straight to this row's iconView.
     */
    private static class RCItemViewHolder extends CustomTarget<Bitmap> {
        TextView headerView;
        MultiImageView contactImageView;
        TextView contactName;
        TextView messageText;
        RelativeLayout itemView;
        ContactCircleView iconView;
        int position;
        View userPhotoContainer;
        ImageView checkIcon;
        View rootView;

        public RCItemViewHolder(LayoutInflater mInflater) {
            // Inflated without a parent; the list view attaches it when the row is shown.
            rootView = mInflater.inflate(R.layout.recent_conversation_item, null, false);
            rootView.setTag(this);
            headerView = rootView.findViewById(R.id.rc_item_section_name);
            contactImageView = rootView.findViewById(R.id.user_photo_icon);
            contactName = rootView.findViewById(R.id.contact_name);
            messageText = rootView.findViewById(R.id.message_text);
            itemView = rootView.findViewById(R.id.item);
            iconView = rootView.findViewById(R.id.contact_icon);
            userPhotoContainer = rootView.findViewById(R.id.contact_icon_layout);
            checkIcon = rootView.findViewById(R.id.user_photo_check_icon);
        }

        public void setIconBitmap(Bitmap icon) {
            iconView.setBitmap(icon);
        }

        /**
         * Glide calls this once the bitmap is decoded; it replaces the default avatar that
         * setContact set.
         */
        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            setIconBitmap(resource);
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
        }
    }
}
