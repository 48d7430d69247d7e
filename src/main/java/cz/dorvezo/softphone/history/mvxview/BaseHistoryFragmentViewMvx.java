package cz.dorvezo.softphone.history.mvxview;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.history.HistoryAdapter;

import java.util.List;

/**
 * The call history list with its filter button, common to the local and the BroadSoft history.
 */
public interface BaseHistoryFragmentViewMvx<L extends BaseHistoryFragmentViewMvx.Listener> extends ObservableViewMvx<L> {
    interface Listener {
        /** @param filter id of the chosen filter menu item */
        void onFilterChanged(int filter);

        void onItemAction(int position, DialActionSet actionSet);

        void onInfoClicked(int position);

        void onEditModeChanged(boolean editMode);
    }

    HistoryAdapter getAdapter();

    /** The rows of the model changed. */
    void refreshData();

    void showLoadInProgress(boolean inProgress);

    List<Integer> getSelectedEventPositions();

    void exitEditMode();
}
