/*
 * Binds the chime_meetings_list layout, which has a SwipeRefreshLayout, a RecyclerView and a
 * TextView under a FrameLayout root, to three public final fields. inflate creates the hierarchy
 * and passes it to bind. bind resolves the three ids and throws if any is missing, so a returned
 * instance never holds a null view.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeMeetingsListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The field names do not match the ids. This field is bound from chime_meetings_swipe_refresh,
   * listView from chime_meetings_list_view and emptyView from chime_meetings_empty_view, so
   * renaming an id in the layout must be mirrored in bind.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final TextView emptyView;

  private ChimeMeetingsListBinding(@NonNull FrameLayout rootView, @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull RecyclerView listView, @NonNull TextView emptyView) {
    this.rootView = rootView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.listView = listView;
    this.emptyView = emptyView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent but never attached by LayoutInflater, so root is the FrameLayout
    // itself and can go straight to bind.
    View root = inflater.inflate(R.layout.chime_meetings_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingsListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.chime_meetings_swipe_refresh;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.chime_meetings_list_view;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.chime_meetings_empty_view;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after the three lookups, so a layout whose root
      // changes type fails here with ClassCastException.
      return new ChimeMeetingsListBinding((FrameLayout) rootView, swipeRefreshLayout, listView, emptyView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
