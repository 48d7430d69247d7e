/*
 * Binds the chime_select_calendra_item layout, whose LinearLayout root contains two TextViews, and
 * exposes them as calendarName and calendarEmail. inflate builds the hierarchy and calls bind;
 * bind finds both ids or throws, so no instance has a null field.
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

public final class ChimeSelectCalendraItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView calendarName;

  @NonNull
  public final TextView calendarEmail;

  private ChimeSelectCalendraItemBinding(@NonNull LinearLayout rootView, @NonNull TextView calendarName, @NonNull TextView calendarEmail) {
    this.rootView = rootView;
    this.calendarName = calendarName;
    this.calendarEmail = calendarEmail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeSelectCalendraItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeSelectCalendraItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false, so the returned View is the item's own root. When
    // attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.chime_select_calendra_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeSelectCalendraItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.calendar_name;
      TextView calendarName = ViewBindings.findChildViewById(rootView, id);
      if (calendarName == null) {
        break missingId;
      }

      id = R.id.calendar_email;
      TextView calendarEmail = ViewBindings.findChildViewById(rootView, id);
      if (calendarEmail == null) {
        break missingId;
      }

      return new ChimeSelectCalendraItemBinding((LinearLayout) rootView, calendarName, calendarEmail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
