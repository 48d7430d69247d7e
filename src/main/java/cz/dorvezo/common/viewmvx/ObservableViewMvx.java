package cz.dorvezo.common.viewmvx;

import android.view.View;

/**
 * The view part of an MVX screen: owns a view hierarchy and reports user interaction to its listeners.
 *
 * @param <L> the listener type
 */
public interface ObservableViewMvx<L> {
    /**
     * The root of the view hierarchy this view owns.
     */
    View getRootView();

    /**
     * Registered listeners are told about user interaction.
     */
    void registerListener(L listener);

    void unregisterListener(L listener);
}
