package cz.dorvezo.app;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.theme.ThemedActivity;

/**
 * Base of the application's fragments: gives access to the application services and has its view
 * themed together with its activity.
 */
public class Fragment extends androidx.fragment.app.Fragment {

    public <T extends Application.Service> T getService(Class<T> serviceClass) {
        return Application.getService(serviceClass);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof ThemedActivity) {
            ((ThemedActivity) getActivity()).applyTheme();
        }
    }
}
