package cz.dorvezo.softphone.message.mvxview;

import java.util.List;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.util.InternalLiveData;

/**
 * Entry of the recipients of a message or an invitation: typed addresses and picked contacts shown as bubbles.
 */
public interface AddressViewMvx extends ObservableViewMvx<AddressViewMvx.Listener> {

    interface Listener {
        void onRecipientViewsChanged();

        void onBackClick();
    }

    void addNumberToRecipientsList(String number);

    InternalLiveData<List<String>> getRecipientsList();

    void showContactList(boolean show);
}
