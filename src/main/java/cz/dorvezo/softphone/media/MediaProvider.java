package cz.dorvezo.softphone.media;

import androidx.fragment.app.FragmentActivity;

/**
 * A fragment that provides media to its activity, a {@link MediaProviderInterface}.
 */
public interface MediaProvider {

    FragmentActivity requireActivity();

    default MediaProviderInterface getInterface() {
        return (MediaProviderInterface) requireActivity();
    }
}
