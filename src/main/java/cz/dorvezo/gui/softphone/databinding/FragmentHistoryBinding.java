/*
 * Binds fragment_history, whose FrameLayout root contains a SwipeRefreshLayout, a HistoryListView
 * and a FloatingActionButton. inflate creates the tree and delegates to bind. bind requires all
 * three children and throws naming the first one missing, so the fields can be used without null
 * checks.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.history.HistoryListView;

public final class FragmentHistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final HistoryListView historyList;

  @NonNull
  public final FloatingActionButton fabToStartHistory;

  private FragmentHistoryBinding(@NonNull FrameLayout rootView, @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull HistoryListView historyList, @NonNull FloatingActionButton fabToStartHistory) {
    this.rootView = rootView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.historyList = historyList;
    this.fabToStartHistory = fabToStartHistory;
  }

  /**
   * Returns the same FrameLayout that bind cast and stored.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params, with attaching off. Attaching, if requested, goes
    // through addView on the next lines and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHistoryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.history_list;
      // The generic lookup is assigned to HistoryListView, so a view with this id but of another
      // class raises ClassCastException here rather than returning null.
      HistoryListView historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.fab_to_start_history;
      FloatingActionButton fabToStartHistory = ViewBindings.findChildViewById(rootView, id);
      if (fabToStartHistory == null) {
        break missingId;
      }

      // The cast requires fragment_history's root element to be a FrameLayout.
      return new FragmentHistoryBinding((FrameLayout) rootView, swipeRefreshLayout, historyList, fabToStartHistory);
    }
    // Reached only via break; id then names whichever of the three lookups returned null first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
