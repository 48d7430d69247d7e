// Stand-in for the libsoftphone engine's Java API: the state of the registration of an account.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

public enum RegistrationState {
    /** No such account. */
    None("No account"),
    Registering("Registering"),
    Registered("Registered"),
    NotRegistered("Not registered"),
    Error("Registration failed");

    private final String mLabel;

    RegistrationState(String label) {
        mLabel = label;
    }

    @NonNull
    public String getLabel() {
        return mLabel;
    }
}
