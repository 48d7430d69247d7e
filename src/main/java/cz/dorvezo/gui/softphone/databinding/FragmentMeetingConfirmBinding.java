/*
 * Binds fragment_meeting_confirm: a LinearLayout root with three TextViews, two custom edit-text
 * inputs, and cancel and next Buttons. Both inflate overloads produce the view tree and pass it to
 * bind. bind resolves the seven children in declaration order and constructs the binding only if
 * every one is present; otherwise it throws with the missing id's name.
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
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

public final class FragmentMeetingConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView meetingScheduleTitle;

  @NonNull
  public final TextView meetingRoomName;

  @NonNull
  public final TextView eventTitle;

  @NonNull
  public final ChimeEditText eventTitleEdit;

  @NonNull
  public final ChimeEditText eventDescriptionEdit;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button nextButton;

  /**
   * Private; only bind calls it, after each argument has been checked non-null.
   */
  private FragmentMeetingConfirmBinding(@NonNull LinearLayout rootView, @NonNull TextView meetingScheduleTitle, @NonNull TextView meetingRoomName, @NonNull TextView eventTitle, @NonNull ChimeEditText eventTitleEdit, @NonNull ChimeEditText eventDescriptionEdit, @NonNull Button cancelButton, @NonNull Button nextButton) {
    this.rootView = rootView;
    this.meetingScheduleTitle = meetingScheduleTitle;
    this.meetingRoomName = meetingRoomName;
    this.eventTitle = eventTitle;
    this.eventTitleEdit = eventTitleEdit;
    this.eventDescriptionEdit = eventDescriptionEdit;
    this.cancelButton = cancelButton;
    this.nextButton = nextButton;
  }

  /**
   * Exposes the root with its concrete LinearLayout type, the same object cast in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMeetingConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, so no parent layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMeetingConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is hard-wired false, so the inflater never adds the root itself. The addView
    // below does it only when attachToParent is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_meeting_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMeetingConfirmBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The ids meeting_schedule_title, cancel_button and next_button also appear in the schedule
      // binding. Lookup is scoped to rootView, so these shared ids resolve to this layout's own
      // views.
      id = R.id.meeting_schedule_title;
      TextView meetingScheduleTitle = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleTitle == null) {
        break missingId;
      }

      id = R.id.meeting_room_name;
      TextView meetingRoomName = ViewBindings.findChildViewById(rootView, id);
      if (meetingRoomName == null) {
        break missingId;
      }

      id = R.id.event_title;
      TextView eventTitle = ViewBindings.findChildViewById(rootView, id);
      if (eventTitle == null) {
        break missingId;
      }

      id = R.id.event_title_edit;
      // If a view with this id exists but is not the custom edit-text type, the implicit cast
      // throws ClassCastException instead of breaking out.
      ChimeEditText eventTitleEdit = ViewBindings.findChildViewById(rootView, id);
      if (eventTitleEdit == null) {
        break missingId;
      }

      id = R.id.event_description_edit;
      ChimeEditText eventDescriptionEdit = ViewBindings.findChildViewById(rootView, id);
      if (eventDescriptionEdit == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      return new FragmentMeetingConfirmBinding((LinearLayout) rootView, meetingScheduleTitle, meetingRoomName, eventTitle, eventTitleEdit, eventDescriptionEdit, cancelButton, nextButton);
    }
    // Example: with the first five views present and cancel_button absent, id equals
    // R.id.cancel_button and the message gives that entry's full name; next_button is never looked
    // up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
