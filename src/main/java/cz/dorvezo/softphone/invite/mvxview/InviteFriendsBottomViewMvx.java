package cz.dorvezo.softphone.invite.mvxview;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;

/**
 * The bottom of the invite screen: the invitation message and the button sending it.
 */
public interface InviteFriendsBottomViewMvx extends ObservableViewMvx<InviteFriendsBottomViewMvx.Listener> {
    interface Listener {
        void onInviteButtonClicked();
    }

    void setTextInputVisibility(int visibility);

    String getTextInputText();
}
