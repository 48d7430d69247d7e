/*
 * Binds chime_meeting_schedule_conflicts_dialog: a LinearLayout with two sections, overlap and
 * close, each a container plus its text, followed by cancel, review and confirm buttons. The
 * inflate overloads and direct bind calls all end in the same lookup sequence. That sequence
 * requires all seven children and throws at the first missing one.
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

public final class ChimeMeetingScheduleConflictsDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each section's container and its text are bound separately, so a caller can set the section's
   * visibility through the LinearLayout and its message through the TextView.
   */
  @NonNull
  public final LinearLayout meetingScheduleConflictsOverlapLayout;

  @NonNull
  public final TextView meetingScheduleConflictsOverlapContent;

  @NonNull
  public final LinearLayout meetingScheduleConflictsCloseLayout;

  @NonNull
  public final TextView meetingScheduleConflictsCloseContent;

  /**
   * cancel_button and review_button are also bound by ChimeMeetingScheduleSupportUiDialogBinding.
   * Each binding searches only its own root, so the shared IDs do not collide.
   */
  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button reviewButton;

  @NonNull
  public final Button confirmButton;

  private ChimeMeetingScheduleConflictsDialogBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout meetingScheduleConflictsOverlapLayout, @NonNull TextView meetingScheduleConflictsOverlapContent, @NonNull LinearLayout meetingScheduleConflictsCloseLayout, @NonNull TextView meetingScheduleConflictsCloseContent, @NonNull Button cancelButton, @NonNull Button reviewButton, @NonNull Button confirmButton) {
    this.rootView = rootView;
    this.meetingScheduleConflictsOverlapLayout = meetingScheduleConflictsOverlapLayout;
    this.meetingScheduleConflictsOverlapContent = meetingScheduleConflictsOverlapContent;
    this.meetingScheduleConflictsCloseLayout = meetingScheduleConflictsCloseLayout;
    this.meetingScheduleConflictsCloseContent = meetingScheduleConflictsCloseContent;
    this.cancelButton = cancelButton;
    this.reviewButton = reviewButton;
    this.confirmButton = confirmButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingScheduleConflictsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingScheduleConflictsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then adding the view keeps both paths alike, but attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.chime_meeting_schedule_conflicts_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingScheduleConflictsDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow the field order. id always holds the ID being searched, so a break hands the
    // first missing view's ID to the code after the block. If the overlap text exists but
    // meeting_schedule_conflicts_close_layout does not, the message names the close layout and no
    // button is searched.
    missingId: {
      id = R.id.meeting_schedule_conflicts_overlap_layout;
      // findChildViewById looks only below the root. A view with this ID that is not a
      // LinearLayout throws ClassCastException on assignment, not the missing-ID exception.
      LinearLayout meetingScheduleConflictsOverlapLayout = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleConflictsOverlapLayout == null) {
        break missingId;
      }

      id = R.id.meeting_schedule_conflicts_overlap_content;
      TextView meetingScheduleConflictsOverlapContent = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleConflictsOverlapContent == null) {
        break missingId;
      }

      id = R.id.meeting_schedule_conflicts_close_layout;
      LinearLayout meetingScheduleConflictsCloseLayout = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleConflictsCloseLayout == null) {
        break missingId;
      }

      id = R.id.meeting_schedule_conflicts_close_content;
      TextView meetingScheduleConflictsCloseContent = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleConflictsCloseContent == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.review_button;
      Button reviewButton = ViewBindings.findChildViewById(rootView, id);
      if (reviewButton == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      // The root is cast only after all seven children are found, so a non-LinearLayout root fails
      // here with ClassCastException.
      return new ChimeMeetingScheduleConflictsDialogBinding((LinearLayout) rootView, meetingScheduleConflictsOverlapLayout, meetingScheduleConflictsOverlapContent, meetingScheduleConflictsCloseLayout, meetingScheduleConflictsCloseContent, cancelButton, reviewButton, confirmButton);
    }
    // getResourceName supplies the entry name, for example id/confirm_button when only the last
    // lookup fails, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
