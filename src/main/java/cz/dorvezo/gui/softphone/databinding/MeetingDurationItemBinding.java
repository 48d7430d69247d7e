/*
 * Binds meeting_duration_item, a FrameLayout root holding a single TextView for the duration
 * value. bind checks that the one child exists and wraps it, and inflate produces the tree and
 * calls bind.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class MeetingDurationItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView durationValue;

  private MeetingDurationItemBinding(@NonNull FrameLayout rootView, @NonNull TextView durationValue) {
    this.rootView = rootView;
    this.durationValue = durationValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingDurationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeetingDurationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; addView attaches it only when attachToParent is true, which then
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.meeting_duration_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeetingDurationItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With only one lookup, any failure names duration_value.
      id = R.id.duration_value;
      TextView durationValue = ViewBindings.findChildViewById(rootView, id);
      if (durationValue == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout, unlike the LinearLayout root most of
      // these bindings use.
      return new MeetingDurationItemBinding((FrameLayout) rootView, durationValue);
    }
    // getResourceName gives the full resource name used in the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
