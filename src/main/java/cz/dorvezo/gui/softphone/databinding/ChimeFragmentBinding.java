/*
 * Binds a screen whose FrameLayout root holds a content area, a bottom navigation bar, a fragment
 * container and a progress overlay. inflate builds the tree from the layout, adds it to a parent
 * if asked, and passes the inflated root to bind. bind finds the four children by id and returns a
 * binding, or throws an exception naming the first one that is absent.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentView;

  /**
   * Looked up under chime_bottom_navigation, so the field name and the id differ; search by the id
   * when changing the layout.
   */
  @NonNull
  public final BottomNavigationView bottomNavigationView;

  @NonNull
  public final FrameLayout fragmentView;

  @NonNull
  public final FrameLayout progressView;

  private ChimeFragmentBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout contentView, @NonNull BottomNavigationView bottomNavigationView, @NonNull FrameLayout fragmentView, @NonNull FrameLayout progressView) {
    this.rootView = rootView;
    this.contentView = contentView;
    this.bottomNavigationView = bottomNavigationView;
    this.fragmentView = fragmentView;
    this.progressView = progressView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the returned root is detached and the caller adds it wherever it is
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached even when a parent is given; parent only supplies layout params, and any
    // attachment is done by addView so that the root stays the inflated view.
    View root = inflater.inflate(R.layout.chime_fragment, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.content_view;
      FrameLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.chime_bottom_navigation;
      BottomNavigationView bottomNavigationView = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigationView == null) {
        break missingId;
      }

      id = R.id.fragment_view;
      FrameLayout fragmentView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentView == null) {
        break missingId;
      }

      // The progress overlay's id carries a chime_ prefix that the field name drops.
      id = R.id.chime_progress_view;
      FrameLayout progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new ChimeFragmentBinding((FrameLayout) rootView, contentView, bottomNavigationView, fragmentView, progressView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
