/*
 * Runs the contacts tab of the home screen. It builds a contact list whose adapter reads a lazily
 * created ContactLoader, and it refreshes the adapter whenever the loader reports a change. Search
 * text, voice search results, the filter popup of the home action bar and contact-change events
 * all end in either a full reload or a search of the same loader. Taps on a contact open its
 * detail or call it with the action set for the tap type, and a dialog asks which number to call
 * when there are several.
 */
package cz.dorvezo.softphone.contact;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import cz.dorvezo.app.Application;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.softphone.widget.SearchView;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;

/**
 * The contacts tab: the contacts of the filter chosen in the home action bar, searched from its search view;
 * tapping a contact calls it (choosing the number first when it has more), tapping its avatar shows its detail.
 */
public class ContactsFragment extends HomeFragment implements SearchView.Listener, ContactAdapter.OnContactClicked,
        Listeners.OnContactsChanged {

    /**
     * Created on first use by getContactLoader, not in onCreate.
     */
    private ContactLoader mContactLoader;
    private ContactAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onContactsChanged is called only
        // during that span.
        Application.listeners.register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is built in code and fills its parent.
        final ContactListView listView = new ContactListView(inflater.getContext());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter gets this fragment's lifecycle, so avatar images that arrive late are not
        // applied once the fragment falls below CREATED.
        mAdapter = new ContactAdapter(inflater.getContext(), getLifecycle(), new ImageLoader(Glide.with(this)), getContactLoader());
        mAdapter.setOnContactClicked(this);
        // The loader's change events redraw the adapter; onDestroy clears this listener so the
        // loader stops calling the old adapter.
        getContactLoader().setListener(mAdapter::notifyDataSetChanged);
        listView.setAdapter(mAdapter);
        return listView;
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        // The action bar's filter view is rewired on each selection of the tab.
        setUpContactFilter();
    }

    @Override
    public void onDestroy() {
        Application.listeners.unregister(this);
        // Drops the loader's reference to the adapter before the fragment goes away.
        getContactLoader().setListener(null);
        super.onDestroy();
    }

    // the tab may be selected before the fragment is created
    private ContactLoader getContactLoader() {
        if (mContactLoader == null) {
            mContactLoader = new ContactLoader(false, ContactFilterHelper.getCurrentContactFilter());
        }
        return mContactLoader;
    }

    private HomeActionBarAdapter getHomeActionBarAdapter() {
        // Throws ClassCastException if the hosting activity does not implement
        // HomeActionBarActivity.
        return ((HomeActionBarAdapter.HomeActionBarActivity) requireActivity()).getHomeActionBarAdapter();
    }

    private void setUpContactFilter() {
        final TextView filterView = getHomeActionBarAdapter().getContactFilter();
        // Without a filter view in the action bar, no filter label or popup is set up.
        if (filterView == null) return;
        // Shows the current filter's label, or an empty label when the loader has no filter.
        filterView.setText(getContactLoader().getGuiFilter() != null ? getContactLoader().getGuiFilter().getLabel() : "");
        filterView.setOnClickListener(view -> {
            // With a single contact source the tap does nothing and no popup opens.
            if (!ContactFilterHelper.isMultipleContactSources()) return;
            final PopupMenu menu = new PopupMenu(requireContext(), view);
            ContactFilterHelper.populateMenu(menu.getMenu());
            ViewUtil.API.applyFontToMenu(menu.getMenu(), true);
            menu.setOnMenuItemClickListener(menuItem -> {
                getContactLoader().setGuiFilter(ContactFilterHelper.filterFromMenuItemId(menuItem.getItemId()));
                // After a filter change, a non-empty query is searched again so the results follow
                // the new filter.
                final String query = getContactLoader().getSearchString();
                if (!TextUtils.isEmpty(query)) getContactLoader().searchContacts(query, null);
                // The label becomes the chosen menu item's title.
                filterView.setText(menuItem.toString());
                return true;
            });
            menu.show();
        });
    }

    @Override
    public void updateQueryString(String query) {
        // An empty or null query shows the whole list again; any other text searches the loader.
        if (TextUtils.isEmpty(query)) {
            getContactLoader().reloadContacts();
        } else {
            getContactLoader().searchContacts(query, null);
        }
    }

    @Override
    public void startVoiceSearch() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            // Without an installed speech recognizer the start throws, and a toast explains
            // instead.
            startActivityForResult(intent, SearchView.REQUEST_CODE_SPEECH_RECOGNITION);
        } catch (ActivityNotFoundException e) {
            ToastUtil.longToast(R.string.voice_search_unavailable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == SearchView.REQUEST_CODE_SPEECH_RECOGNITION) {
            // The result intent can be null, for example when recognition is cancelled.
            final ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (resultCode == Activity.RESULT_OK && results != null && !results.isEmpty()) {
                // Only the first recognized phrase is put into the search view.
                getHomeActionBarAdapter().getSearchView().setText(results.get(0));
            }
            return;
        }
        // Results of other requests go to the base fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onContactClicked(Contact contact, ContactAdapter.ClickType clickType) {
        // An avatar tap opens the detail, but only for a contact with an id; it never places a
        // call.
        if (clickType == ContactAdapter.ClickType.Avatar) {
            if (contact.getContactId() != null) startActivity(ContactDetailActivity.createIntent(requireContext(), contact.getContactId()));
            return;
        }
        // Taps on a contact without phone numbers are ignored.
        if (contact.getPhones().isEmpty()) return;
        final DialActionSet actionSet;
        // Double tap and long press choose their own action sets; single tap and the Call button
        // both fall through to the single-tap set.
        switch (clickType) {
            case DoubleTap:
                actionSet = DialActionSet.dialActionSetForDoubleTap();
                break;
            case LongPress:
                actionSet = DialActionSet.dialActionSetForLongPress();
                break;
            default:
                actionSet = DialActionSet.dialActionSetForSingleTap();
                break;
        }
        // With exactly one number, the call starts without a dialog.
        if (contact.getPhones().size() == 1) {
            Utils.performCallAction(contact.getPhones().get(0).uri, actionSet, "contacts", null);
            return;
        }

        final View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.contact_select, null);
        final TextView nameView = dialogView.findViewById(R.id.contact_name);
        nameView.setText(contact.getDisplayName());
        final ListView phoneList = dialogView.findViewById(R.id.phone_list);
        phoneList.setAdapter(new PhoneNumberAdapter(requireContext(), contact));
        final AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(dialogView).create();
        // The tapped position indexes contact.getPhones() directly, and the dialog closes before
        // the call starts.
        phoneList.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            Utils.performCallAction(contact.getPhones().get(position).uri, actionSet, "contacts", null);
        });
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @Override
    public void onContactsChanged(ContactSource source) {
        final String query = getContactLoader().getSearchString();
        if (TextUtils.isEmpty(query)) {
            getContactLoader().reloadContacts();
        } else {
            getContactLoader().searchContacts(query, null);
        }
    }
}
