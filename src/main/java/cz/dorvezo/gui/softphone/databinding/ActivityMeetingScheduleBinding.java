/*
 * Binds the activity_meeting_schedule layout: a FrameLayout root holding a
 * meetingScheduleContainer frame, a chimeScheduleMeetingCompleteLayout linear layout, and confirm
 * and review buttons. inflate creates the view tree, and bind resolves the four children in a
 * fixed order. A binding is returned only when every child is present.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ActivityMeetingScheduleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout meetingScheduleContainer;

  @NonNull
  public final LinearLayout chimeScheduleMeetingCompleteLayout;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final Button reviewButton;

  private ActivityMeetingScheduleBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout meetingScheduleContainer, @NonNull LinearLayout chimeScheduleMeetingCompleteLayout, @NonNull Button confirmButton, @NonNull Button reviewButton) {
    this.rootView = rootView;
    this.meetingScheduleContainer = meetingScheduleContainer;
    this.chimeScheduleMeetingCompleteLayout = chimeScheduleMeetingCompleteLayout;
    this.confirmButton = confirmButton;
    this.reviewButton = reviewButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeetingScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no parent layout parameters are applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeetingScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false for the inflater; when attachToParent is true the root is added by
    // hand afterwards, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_meeting_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeetingScheduleBinding bind(@NonNull View rootView) {
    int id;
    // The four lookups run in field order, with id updated before each, so the first null breaks
    // out carrying its own id. A layout that has the container and complete layout but no
    // confirm_button breaks with id set to R.id.confirm_button, and review_button is never
    // searched.
    missingId: {
      id = R.id.meeting_schedule_container;
      FrameLayout meetingScheduleContainer = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleContainer == null) {
        break missingId;
      }

      id = R.id.chime_schedule_meeting_complete_layout;
      LinearLayout chimeScheduleMeetingCompleteLayout = ViewBindings.findChildViewById(rootView, id);
      if (chimeScheduleMeetingCompleteLayout == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.review_button;
      Button reviewButton = ViewBindings.findChildViewById(rootView, id);
      if (reviewButton == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new ActivityMeetingScheduleBinding((FrameLayout) rootView, meetingScheduleContainer, chimeScheduleMeetingCompleteLayout, confirmButton, reviewButton);
    }
    // getResourceName resolves the recorded id to a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
