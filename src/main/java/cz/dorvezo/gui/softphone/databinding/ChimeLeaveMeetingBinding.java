/*
 * Resolves the four children of the chime_leave_meeting layout, a hint text and three buttons, and
 * keeps them in public final fields beside the LinearLayout root. Callers either inflate the
 * layout through an inflate overload, each of which ends in bind, or call bind on a root they
 * already have. Because the constructor is private, instances come only from bind.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dorvezo.gui.softphone.R;

public final class ChimeLeaveMeetingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView leaveMeetingHintView;

  @NonNull
  public final Button endMeetingForAllView;

  @NonNull
  public final Button leaveMeetingView;

  @NonNull
  public final Button cancelView;

  private ChimeLeaveMeetingBinding(@NonNull LinearLayout rootView, @NonNull TextView leaveMeetingHintView, @NonNull Button endMeetingForAllView, @NonNull Button leaveMeetingView, @NonNull Button cancelView) {
    this.rootView = rootView;
    this.leaveMeetingHintView = leaveMeetingHintView;
    this.endMeetingForAllView = endMeetingForAllView;
    this.leaveMeetingView = leaveMeetingView;
    this.cancelView = cancelView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeLeaveMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeLeaveMeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout params; addView below
    // does the attaching and fails with a null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.chime_leave_meeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeLeaveMeetingBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the lookup, so breaking out leaves id naming the first
    // missing view. For example, if the hint is found but end_meeting_for_all_view is not, the
    // message names that view and the last two lookups never run.
    missingId: {
      id = R.id.leave_meeting_hint_view;
      TextView leaveMeetingHintView = ViewBindings.findChildViewById(rootView, id);
      if (leaveMeetingHintView == null) {
        break missingId;
      }

      id = R.id.end_meeting_for_all_view;
      Button endMeetingForAllView = ViewBindings.findChildViewById(rootView, id);
      if (endMeetingForAllView == null) {
        break missingId;
      }

      id = R.id.leave_meeting_view;
      Button leaveMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (leaveMeetingView == null) {
        break missingId;
      }

      id = R.id.cancel_view;
      Button cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout, which is a
      // different failure from the missing-ID path.
      return new ChimeLeaveMeetingBinding((LinearLayout) rootView, leaveMeetingHintView, endMeetingForAllView, leaveMeetingView, cancelView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
