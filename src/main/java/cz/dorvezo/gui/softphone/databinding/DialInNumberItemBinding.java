/*
 * Resolves the number and description TextViews of the dial_in_number_item layout from a
 * LinearLayout root and keeps them as final fields. bind is the single place views are looked up,
 * and both inflate overloads end there.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class DialInNumberItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView numberView;

  @NonNull
  public final TextView descriptionView;

  private DialInNumberItemBinding(@NonNull LinearLayout rootView, @NonNull TextView numberView, @NonNull TextView descriptionView) {
    this.rootView = rootView;
    this.numberView = numberView;
    this.descriptionView = descriptionView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialInNumberItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialInNumberItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root to parent only when asked, so a null parent
    // works only with attachToParent false.
    View root = inflater.inflate(R.layout.dial_in_number_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialInNumberItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // number_view is checked before description_view, so if both are absent the exception names
      // number_view.
      id = R.id.number_view;
      TextView numberView = ViewBindings.findChildViewById(rootView, id);
      if (numberView == null) {
        break missingId;
      }

      id = R.id.description_view;
      TextView descriptionView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionView == null) {
        break missingId;
      }

      return new DialInNumberItemBinding((LinearLayout) rootView, numberView, descriptionView);
    }
    // getResourceName turns the integer id into a readable resource name for the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
