package cz.dorvezo.softphone.call.dialog;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import cz.dorvezo.app.Application;

/**
 * Base of the call screen dialogs. A dialog implementing engine listener interfaces
 * ({@code Listeners.On...}) receives the engine callbacks while it exists.
 */
public class BaseDialogFragment extends AppCompatDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.listeners.register(this);
    }

    @Override
    public void onDestroy() {
        Application.listeners.unregister(this);
        super.onDestroy();
    }
}
