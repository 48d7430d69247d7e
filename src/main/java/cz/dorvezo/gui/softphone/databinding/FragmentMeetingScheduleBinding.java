/*
 * Binds fragment_meeting_schedule. Its LinearLayout root holds a title, two custom edit-text
 * fields, a duration LinearLayout, a RecyclerView of durations, a duration edit field, an end-time
 * TextView, and cancel and next Buttons. inflate builds the tree, and bind walks the nine required
 * ids in a fixed order. bind builds the binding only when every lookup succeeds, and otherwise
 * throws with the name of the first absent id. The fields are final and set once, so the binding
 * stays tied to the one tree it was built from.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

public final class FragmentMeetingScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView meetingScheduleTitle;

  @NonNull
  public final ChimeEditText meetingRoomSelectView;

  @NonNull
  public final ChimeEditText eventStartDateView;

  @NonNull
  public final LinearLayout eventDurationLayout;

  @NonNull
  public final RecyclerView eventSetupDurations;

  @NonNull
  public final ChimeEditText eventDurationSetupEdit;

  @NonNull
  public final TextView eventDurationEndTimeValue;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button nextButton;

  /**
   * Takes the root plus nine views, passed in lookup order; private, so construction only happens
   * from bind.
   */
  private FragmentMeetingScheduleBinding(@NonNull LinearLayout rootView, @NonNull TextView meetingScheduleTitle, @NonNull ChimeEditText meetingRoomSelectView, @NonNull ChimeEditText eventStartDateView, @NonNull LinearLayout eventDurationLayout, @NonNull RecyclerView eventSetupDurations, @NonNull ChimeEditText eventDurationSetupEdit, @NonNull TextView eventDurationEndTimeValue, @NonNull Button cancelButton, @NonNull Button nextButton) {
    this.rootView = rootView;
    this.meetingScheduleTitle = meetingScheduleTitle;
    this.meetingRoomSelectView = meetingRoomSelectView;
    this.eventStartDateView = eventStartDateView;
    this.eventDurationLayout = eventDurationLayout;
    this.eventSetupDurations = eventSetupDurations;
    this.eventDurationSetupEdit = eventDurationSetupEdit;
    this.eventDurationEndTimeValue = eventDurationEndTimeValue;
    this.cancelButton = cancelButton;
    this.nextButton = nextButton;
  }

  /**
   * Returns the stored root typed as LinearLayout instead of View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMeetingScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMeetingScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, informs layout params only. Attachment is done by addView when
    // attachToParent is true, and a null parent in that case throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_meeting_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMeetingScheduleBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it names the view that was not found.
    int id;
    missingId: {
      id = R.id.meeting_schedule_title;
      TextView meetingScheduleTitle = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleTitle == null) {
        break missingId;
      }

      id = R.id.meeting_room_select_view;
      ChimeEditText meetingRoomSelectView = ViewBindings.findChildViewById(rootView, id);
      if (meetingRoomSelectView == null) {
        break missingId;
      }

      id = R.id.event_start_date_view;
      ChimeEditText eventStartDateView = ViewBindings.findChildViewById(rootView, id);
      if (eventStartDateView == null) {
        break missingId;
      }

      id = R.id.event_duration_layout;
      LinearLayout eventDurationLayout = ViewBindings.findChildViewById(rootView, id);
      if (eventDurationLayout == null) {
        break missingId;
      }

      // Typed as RecyclerView; a view with this id but of another class throws ClassCastException
      // at this assignment rather than counting as missing.
      id = R.id.event_setup_durations;
      RecyclerView eventSetupDurations = ViewBindings.findChildViewById(rootView, id);
      if (eventSetupDurations == null) {
        break missingId;
      }

      id = R.id.event_duration_setup_edit;
      ChimeEditText eventDurationSetupEdit = ViewBindings.findChildViewById(rootView, id);
      if (eventDurationSetupEdit == null) {
        break missingId;
      }

      id = R.id.event_duration_end_time_value;
      TextView eventDurationEndTimeValue = ViewBindings.findChildViewById(rootView, id);
      if (eventDurationEndTimeValue == null) {
        break missingId;
      }

      // cancel_button and next_button share ids with the confirm layout. Since the search is
      // limited to rootView's tree, each binding gets its own buttons.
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

      // All nine views are present here; the cast needs the layout root to be a LinearLayout.
      return new FragmentMeetingScheduleBinding((LinearLayout) rootView, meetingScheduleTitle, meetingRoomSelectView, eventStartDateView, eventDurationLayout, eventSetupDurations, eventDurationSetupEdit, eventDurationEndTimeValue, cancelButton, nextButton);
    }
    // Example: if event_setup_durations is missing, the five earlier checks pass and id is
    // R.id.event_setup_durations at the break. The three later views are never searched, and that
    // name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
