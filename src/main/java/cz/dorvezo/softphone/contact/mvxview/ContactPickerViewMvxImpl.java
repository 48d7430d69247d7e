/*
 * Shows the screen for picking contacts: a contact list, a horizontal strip of already chosen
 * participants, and a toolbar with search, done and add actions. Taps, menu actions, filter
 * choices and search text are turned into calls on the registered listeners. The listeners reply
 * through onParticipantsChanged, which stores the ParticipantList that the inner adapter reads.
 * The strip and the done item are then shown or hidden to match its count. The add item and the
 * search listener exist only after onCreateOptionsMenu has run.
 */
package cz.dorvezo.softphone.contact.mvxview;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.util.ViewUtil;

/**
 * Holds no selection state of its own. It forwards each user event to every listener and redraws
 * only when the listener pushes a new participant list back.
 */
public class ContactPickerViewMvxImpl
        extends BaseObservableViewMvx<ContactPickerViewMvx.Listener>
        implements
        ContactPickerViewMvx,
        ContactAdapter.OnContactClicked,
        SearchView.OnQueryTextListener {
    private final Toolbar mToolbar;
    private final RecyclerView mParticipantRecyclerView;
    private final ParticipantPickerAdapter mParticipantsAdapter;
    private final TextView mContactFilter;
    private final LayoutInflater mInflater;
    /**
     * Stays null until the first onParticipantsChanged call. Every reader therefore treats null as
     * an empty list.
     */
    private ParticipantList mParticipantsList;
    private SearchView mSearchView;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs. That is why onParticipantsChanged
     * checks the done item before using it.
     */
    private MenuItem mMenuItemDone;
    private MenuItem mMenuItemAdd;

    public ContactPickerViewMvxImpl(LayoutInflater layoutInflater, Lifecycle lifecycle, ImageLoader imageLoader, ContactLoader contactLoader) {
        mInflater = layoutInflater;
        setRootView(layoutInflater.inflate(R.layout.contact_picker, null));

        mContactFilter = findViewById(R.id.button_contact_filter);

        mToolbar = findViewById(cz.dorvezo.gui.R.id.toolbar);
        mToolbar.setTitle(cz.dorvezo.ali.AndroidUtil.getResources().getString(R.string.contact_pick));

        ContactListView contactListView = findViewById(R.id.contactListView);
        ContactAdapter contactAdapter = new ContactAdapter(getContext(),lifecycle,imageLoader,contactLoader);
        // Each change reported by the loader redraws the whole contact list through
        // notifyDataSetChanged.
        contactLoader.setListener(contactAdapter::notifyDataSetChanged);
        contactAdapter.setShowActions(false);
        contactAdapter.setOnContactClicked(this);
        contactListView.setAdapter(contactAdapter);
        ContactFilter currentContactFilter = ContactFilterHelper.getCurrentContactFilter();
        // The filter button appears only when there is more than one contact source. The click
        // handler checks this again at tap time, so no popup opens if that is no longer true.
        if (ContactFilterHelper.isMultipleContactSources()) {
            mContactFilter.setVisibility(View.VISIBLE);
            mContactFilter.setText(currentContactFilter.getLabel());
            mContactFilter.setOnClickListener(v -> {
                if (!ContactFilterHelper.isMultipleContactSources()) {
                    return;
                }
                PopupMenu menu = new PopupMenu(getContext(), v);
                ContactFilterHelper.populateMenu(menu.getMenu());
                ViewUtil.API.applyFontToMenu(menu.getMenu(), true);

                menu.setOnMenuItemClickListener(menuItem -> {
                    // Maps the chosen item id back to a filter for the listeners, then shows the
                    // item's title as the button label.
                    onContactFilterSelected(ContactFilterHelper.filterFromMenuItemId(menuItem.getItemId()));
                    mContactFilter.setText(menuItem.toString());
                    return true;
                });

                menu.show();
            });
        } else {
            mContactFilter.setVisibility(View.GONE);
        }

        mParticipantRecyclerView = findViewById(R.id.participants_list_view);
        mParticipantRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mParticipantRecyclerView.setLayoutManager(layoutManager);
        mParticipantsAdapter = new ParticipantPickerAdapter(imageLoader);
        mParticipantRecyclerView.setAdapter(mParticipantsAdapter);
        // mParticipantsList is always null at this point, so the strip starts hidden. It appears
        // after onParticipantsChanged delivers a list with at least one participant.
        mParticipantRecyclerView.setVisibility(
                mParticipantsList == null || mParticipantsList.getCount() <= 0
                        ? View.GONE :
                        View.VISIBLE);
    }

    private void onContactFilterSelected(ContactFilter contactFilter) {
        for (Listener listener : getListeners()) {
            listener.onContactFilterSelected(contactFilter);
        }
    }

    /**
     * The click type is dropped. Every tap, and the add action, reaches listeners as a plain
     * contact.
     */
    @Override
    public void onContactClicked(Contact contact, ContactAdapter.ClickType clickType) {
        for (Listener listener : getListeners()) {
            listener.onContactClicked(contact);
        }

    }

    private void onDeleteParticipantClicked(Participant participant) {
        for (Listener listener : getListeners()) {
            listener.onDeleteParticipantClicked(participant);
        }
    }

    private void onBackPressed() {
        for (Listener listener : getListeners()) {
            listener.onBackPressed();
        }
    }

    private void onDoneClicked() {
        for (Listener listener : getListeners()) {
            listener.onDoneClicked();
        }
    }

    @Nullable
    @Override
    public Toolbar getSupportActionBar() {
        return mToolbar;
    }

    @Override
    public void setTitle(String cs) {
        mToolbar.setTitle(cs);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu mMenu) {

        // Set up the search view from the inflated menu
        inflater.inflate(cz.dorvezo.gui.R.menu.search_menu, mMenu);
        MenuItem searchItem = mMenu.findItem(cz.dorvezo.gui.R.id.menu_item_search);
        // Needs the search menu item to carry an appcompat SearchView as its action view, or this
        // cast fails.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint(cz.dorvezo.ali.AndroidUtil.getResources().getString(cz.dorvezo.gui.R.string.menu_search));

        // Looks up the SearchView's inner text field to make the typed text and hint white. The
        // null check skips the styling if that view is not found.
        final TextView textView = mSearchView.findViewById(cz.dorvezo.gui.R.id.search_src_text);

        if (textView != null) {
            textView.setTextColor(Color.WHITE);
            textView.setHintTextColor(Color.WHITE);
        }

        mMenuItemDone = mMenu.findItem(R.id.menu_action_done);
        mMenuItemAdd = mMenu.findItem(R.id.menu_action_add);

        // Example: with no list yet, or a list of zero participants, the done item stays hidden.
        // It becomes visible at one participant.
        mMenuItemDone.setVisible(mParticipantsList != null && mParticipantsList.getCount() > 0 ? true : false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The toolbar's home button is handled the same as back.
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menu_action_done) {
            onDoneClicked();
        } else if (itemId == R.id.menu_action_add) {
            // Builds a contact from the raw search text and sends it through the normal click
            // path, so listeners treat it like a tapped contact. Clearing the query then fires
            // onQueryTextChange with empty text, which hides the add item again.
            onContactClicked(Contact.create(mSearchView.getQuery().toString()), ContactAdapter.ClickType.SingleTapConfirmed);
            mSearchView.setQuery("", false);
        } else {
            // Unknown ids return false so the host can handle them.
            return false;
        }
        return true;
    }

    @Override
    public void onParticipantsChanged(ParticipantList participantList) {

        // Replaces the shared list and rebinds every strip item; no per-item diff is done.
        this.mParticipantsList = participantList;
        mParticipantsAdapter.notifyDataSetChanged();

        mParticipantRecyclerView.setVisibility(mParticipantsList.getCount() > 0 ? View.VISIBLE : View.GONE);

        // This may run before the menu exists, so the done item is updated only once it has been
        // found.
        if (mMenuItemDone != null)
            mMenuItemDone.setVisible(mParticipantsList.getCount() > 0);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling. The submit button is
        // disabled anyway, so submits come only from the keyboard.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        for (Listener listener : getListeners()) {
            listener.onSearchQueryChanged(newText);
        }
        // The add item needs both a received participant list and non-empty text. Example: typing
        // "12" before any onParticipantsChanged call keeps it hidden.
        mMenuItemAdd.setVisible(mParticipantsList != null && !TextUtils.isEmpty(newText));
        return true;
    }

    /**
     * An inner class, so it can read the outer mParticipantsList and mInflater and report
     * deletions through the outer listeners.
     */
    public class ParticipantPickerAdapter extends RecyclerView.Adapter<ParticipantPickerAdapter.ViewHolder> {

        private final ImageLoader mImageLoader;

        public ParticipantPickerAdapter(ImageLoader imageLoader) {
            this.mImageLoader = imageLoader;
        }

        @NonNull
        @Override
        public ParticipantPickerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // inflate the item Layout
            View v = mInflater.inflate(R.layout.participant_picker_view, parent, false);


            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantPickerAdapter.ViewHolder holder, int position) {

            // The position indexes straight into the shared list, which stays in step only because
            // getItemCount reads the same list.
            Participant participant = mParticipantsList.getParticipant(position);

            final ContactId contactId = participant.getContact().getContactId();
            // The tag marks which contact this holder currently shows. The avatar callback
            // compares it by reference and drops the result if the holder has since been rebound
            // to another contact.
            holder.mParticipantView.setTag(contactId);
            mImageLoader.loadContactAvatar(contactId, false, bitmap -> {
                if (holder.mParticipantView.getTag() != contactId) {
                    return;
                }
                if (bitmap != null) {
                    holder.mParticipantView.setImageBitmap(bitmap);
                } else {
                    // Falls back to a generated default avatar when the loader returns no bitmap.
                    Drawable drawable = DrawableUtil.getDefaultAvatarForContact(participant.getContact());
                    holder.mParticipantView.setImageDrawable(drawable);
                }
            });


            // The listener captures the participant bound here, so a recycled holder always
            // deletes its current participant.
            holder.mDelParticipantView.setOnClickListener(view -> onDeleteParticipantClicked(participant));
            holder.mParticipantName.setText(participant.getContact().getDisplayName());
        }

        @Override
        public int getItemCount() {
            // Before the first list arrives, the strip has zero items.
            if (mParticipantsList == null)
                return 0;
            else
                return mParticipantsList.getCount();
        }


        /**
         * Caches the delete button, avatar and name views so binding does not search the layout
         * again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView mDelParticipantView;
            ImageView mParticipantView;
            TextView mParticipantName;

            public ViewHolder(View itemView) {
                super(itemView);
                mDelParticipantView = itemView.findViewById(R.id.delete_participant);
                mParticipantView = itemView.findViewById(R.id.participant_view);
                mParticipantName = itemView.findViewById(R.id.participant_name);
            }
        }
    }


}
