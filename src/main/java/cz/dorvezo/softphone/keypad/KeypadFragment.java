/*
 * Builds the keypad tab from its layout and ties three flows together through the number field.
 * Every edit of the field feeds the whole text to the T9 list adapter as its query, whether it
 * comes from a digit, a picked contact or a clear. The call button reads the trimmed field. It
 * then either hands the number to a pending transfer or dials it, and clears the field. The
 * adapter reports a picked contact back through onNumberSelected, which replaces the field text.
 */
package cz.dorvezo.softphone.keypad;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.widget.KeypadView;
import cz.dorvezo.softphone.util.Utils;

/**
 * The keypad tab: the typed number is called from the default account, or gets the call of a blind transfer; the
 * contacts matching it (T9 search) are listed above the keypad, and picking one puts its number in.
 */
public class KeypadFragment extends HomeFragment implements T9ContactsControl.T9ContactsControlListener {

    /**
     * Set in onCreateView and shared by the keypad callbacks, the call button and
     * onNumberSelected.
     */
    private EditText mNumberView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.keypad_fragment, container, false);
        final T9ContactListAdapter adapter = new T9ContactListAdapter();
        adapter.setListener(this);
        adapter.setImageLoader(new ImageLoader(Glide.with(this)));
        final RecyclerView list = view.findViewById(R.id.t9_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);

        mNumberView = view.findViewById(R.id.number);
        mNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, the setText calls below included, so clearing the field
                // also resets the list query to an empty string.
                adapter.setContactQuery(s.toString());
            }
        });
        final KeypadView keypad = view.findViewById(R.id.keypad);
        // Each digit view carries its character as a String tag, which is appended at the end of
        // the field.
        keypad.setOnDigitsClickListener(v -> mNumberView.append((String) v.getTag()));
        keypad.setOnDismissClickedListener(v -> mNumberView.setText(""));
        view.findViewById(R.id.button_call).setOnClickListener(v -> {
            final String number = mNumberView.getText().toString().trim();
            // A blank field such as "  " trims to empty, does nothing and keeps its text.
            if (number.isEmpty()) {
                return;
            }
            final GuiCallHandler callHandler = Application.getService(GuiCallHandler.class);
            // In transfer mode the number goes to the transfer and the redirect is finished; in
            // any other mode it is dialed with the single-tap action set, tagged "keypad".
            if (callHandler.getRedirectMode() == GuiCallHandler.REDIRECT_TRANSFER) {
                // the call held for the transfer goes to the number
                Instance.Calls.Conferences.transfer(callHandler.getRedirectState().getRedirectEvent(), number);
                callHandler.finishRedirect();
            } else {
                Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "keypad", null);
            }
            mNumberView.setText("");
        });
        return view;
    }

    @Override
    public void onNumberSelected(String number) {
        mNumberView.setText(number);
        // Puts the cursor after the inserted number.
        mNumberView.setSelection(number.length());
    }
}
