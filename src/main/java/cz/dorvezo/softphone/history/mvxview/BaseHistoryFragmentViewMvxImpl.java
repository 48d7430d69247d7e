/*
 * Shared view logic of the history lists. It binds the adapter to the list, wires the
 * scroll-to-top button, and relays the item action, info click and edit-mode callbacks of the
 * adapter to every registered listener. The filter text view comes from outside and may be null.
 * It is disabled while a load runs and dimmed in edit mode. Edit mode and the selection live in
 * the adapter, which this class only queries or ends.
 */
package cz.dorvezo.softphone.history.mvxview;

import android.widget.TextView;

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.gui.softphone.databinding.FragmentHistoryBinding;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.history.HistoryAdapter;

import java.util.List;

/**
 * Base of the call history views: the list in {@link #historyFragmentBinding} with the adapter from
 * {@link #createAdapter()} and the button back to the newest calls. Subclasses call {@link #initialize()} once
 * their own fields are set.
 */
public abstract class BaseHistoryFragmentViewMvxImpl<L extends BaseHistoryFragmentViewMvx.Listener>
        extends BaseObservableViewMvx<L> implements BaseHistoryFragmentViewMvx<L>, HistoryAdapter.Listener {

    protected final FragmentHistoryBinding historyFragmentBinding;
    protected final TextView filterTextView;
    /**
     * Null until initialize() runs, so getAdapter, refreshData, getSelectedEventPositions and
     * exitEditMode all depend on initialize having been called.
     */
    protected HistoryAdapter mHistoryAdapter;

    protected BaseHistoryFragmentViewMvxImpl(FragmentHistoryBinding binding, TextView filterTextView) {
        historyFragmentBinding = binding;
        this.filterTextView = filterTextView;
        setRootView(binding.getRoot());
    }

    protected abstract HistoryAdapter createAdapter();

    protected void initialize() {
        // createAdapter is called here, not in the constructor, because the subclass fields are
        // still unset while the base constructor runs.
        mHistoryAdapter = createAdapter();
        historyFragmentBinding.historyList.setAdapter(mHistoryAdapter);
        // The button starts hidden and hides again after each jump to the first row.
        historyFragmentBinding.fabToStartHistory.hide();
        historyFragmentBinding.fabToStartHistory.setOnClickListener(v -> {
            historyFragmentBinding.historyList.scrollToPosition(0);
            historyFragmentBinding.fabToStartHistory.hide();
        });
    }

    @Override
    public HistoryAdapter getAdapter() {
        return mHistoryAdapter;
    }

    @Override
    public void refreshData() {
        mHistoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLoadInProgress(boolean inProgress) {
        if (filterTextView != null) filterTextView.setEnabled(!inProgress);
    }

    @Override
    public List<Integer> getSelectedEventPositions() {
        return mHistoryAdapter.getSelectedEventPositions();
    }

    @Override
    public void exitEditMode() {
        mHistoryAdapter.endEditMode();
    }

    @Override
    public void onItemAction(int position, DialActionSet actionSet) {
        for (L listener : getListeners()) {
            listener.onItemAction(position, actionSet);
        }
    }

    @Override
    public void onInfoClicked(int position) {
        for (L listener : getListeners()) {
            listener.onInfoClicked(position);
        }
    }

    @Override
    public void onEditModeChanged(boolean editMode) {
        // Half alpha dims the filter while editing, but it stays enabled.
        if (filterTextView != null) filterTextView.setAlpha(editMode ? 0.5f : 1f);
        for (L listener : getListeners()) {
            listener.onEditModeChanged(editMode);
        }
    }

    @Override
    public void loadStreams() {
    }
}
