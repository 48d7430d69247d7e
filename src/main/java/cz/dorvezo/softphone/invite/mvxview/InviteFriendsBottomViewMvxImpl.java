/*
 * Inflates the invite bottom layout into the given root and keeps its message field. A click on
 * the invite button is passed to every registered listener, and the message is read back on
 * demand.
 */
package cz.dorvezo.softphone.invite.mvxview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.gui.softphone.R;

public class InviteFriendsBottomViewMvxImpl extends BaseObservableViewMvx<InviteFriendsBottomViewMvx.Listener>
        implements InviteFriendsBottomViewMvx {
    private final EditText mTextInput;

    public InviteFriendsBottomViewMvxImpl(Context context, ViewGroup root) {
        // With attachToRoot true, inflate returns the container itself, so the root view and the
        // findViewById lookups start from the container.
        setRootView(LayoutInflater.from(context).inflate(R.layout.invite_friends_bottom, root, true));
        mTextInput = findViewById(R.id.invite_message_text);
        findViewById(R.id.invite_button).setOnClickListener(v -> {
            for (Listener listener : getListeners()) {
                listener.onInviteButtonClicked();
            }
        });
    }

    @Override
    public void setTextInputVisibility(int visibility) {
        mTextInput.setVisibility(visibility);
    }

    @Override
    public String getTextInputText() {
        // The text is trimmed, so input made only of whitespace comes back empty.
        return mTextInput.getText().toString().trim();
    }
}
