package cz.dorvezo.softphone.keypad;

/**
 * The contacts matching the digits typed on the keypad (T9 search), see {@link T9ContactListAdapter}.
 */
public interface T9ContactsControl {

    interface T9ContactsControlListener {
        /** The user picked the number of a matching contact. */
        void onNumberSelected(String number);
    }
}
