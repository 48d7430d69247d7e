/*
 * Binds a layout whose root is a FrameLayout and exposes no child views. Its only role is to
 * create that root through inflate and return it from getRoot.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.gui.softphone.R;

public final class TogetherFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private TogetherFragmentBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TogetherFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TogetherFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout's own root. If attachToParent is true, parent must
    // be non-null for addView.
    View root = inflater.inflate(R.layout.together_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TogetherFragmentBinding bind(@NonNull View rootView) {
    // With no ids to look up, the only checks are this null check and the FrameLayout cast below.
    // That cast throws a ClassCastException for any other root type.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new TogetherFragmentBinding((FrameLayout) rootView);
  }
}
