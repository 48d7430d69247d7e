package cz.dorvezo.util.systemUIcontroller;

import androidx.fragment.app.FragmentActivity;

/**
 * A fragment that controls the system bars through its activity, a {@link SystemUIControlDelegate}.
 */
public interface SystemUIControlFragment {

    FragmentActivity requireActivity();

    default SystemUIController getSystemUIController() {
        return ((SystemUIControlDelegate) requireActivity()).getSystemUIController();
    }
}
