package cz.dorvezo.softphone.contact.mvxview;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.softphone.message.data.Participant;

/**
 * Picking the participants of a conversation from the contacts, with a search and the picked ones shown in a row.
 */
public interface ContactPickerViewMvx extends ObservableViewMvx<ContactPickerViewMvx.Listener> {
    interface Listener {
        void onContactFilterSelected(ContactFilter contactFilter);

        void onContactClicked(Contact contact);

        void onDeleteParticipantClicked(Participant participant);

        void onBackPressed();

        void onDoneClicked();

        void onSearchQueryChanged(String query);
    }

    /** The participants picked so far. */
    interface ParticipantList {
        int getCount();

        Participant getParticipant(int position);
    }

    @Nullable
    Toolbar getSupportActionBar();

    void setTitle(String title);

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu);

    boolean onOptionsItemSelected(MenuItem item);

    void onParticipantsChanged(ParticipantList participantList);
}
