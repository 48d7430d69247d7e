/*
 * Binds the home screen, a ScrollView holding a meeting id field, five action buttons, an
 * upcoming-meetings list and a label for when that list is empty. Both inflate overloads create
 * the screen's own root, attach it to a parent only when asked, and pass it to bind. bind looks up
 * the eight children by their chime_ ids in order. It either returns the filled binding or throws
 * an exception naming the first absent child.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Found under chime_meeting_id_edit_text; every child id in this layout carries a chime_ prefix
   * that the field names leave out.
   */
  @NonNull
  public final EditText meetingIdEditText;

  @NonNull
  public final Button joinMeetingButton;

  @NonNull
  public final Button personalMeetingButton;

  @NonNull
  public final Button sharePersonalMeetingButton;

  @NonNull
  public final Button newMeetingButton;

  @NonNull
  public final Button scheduleMeetingButton;

  /**
   * The RecyclerView comes from AndroidX; its adapter and layout manager are not set here, so the
   * caller must supply them.
   */
  @NonNull
  public final RecyclerView upcomingMeetingsListView;

  /**
   * Lives alongside the list, and bind requires both to be present whichever one is visible.
   */
  @NonNull
  public final TextView noUpcomingMeetingsView;

  private ChimeHomeBinding(@NonNull ScrollView rootView, @NonNull EditText meetingIdEditText, @NonNull Button joinMeetingButton, @NonNull Button personalMeetingButton, @NonNull Button sharePersonalMeetingButton, @NonNull Button newMeetingButton, @NonNull Button scheduleMeetingButton, @NonNull RecyclerView upcomingMeetingsListView, @NonNull TextView noUpcomingMeetingsView) {
    this.rootView = rootView;
    this.meetingIdEditText = meetingIdEditText;
    this.joinMeetingButton = joinMeetingButton;
    this.personalMeetingButton = personalMeetingButton;
    this.sharePersonalMeetingButton = sharePersonalMeetingButton;
    this.newMeetingButton = newMeetingButton;
    this.scheduleMeetingButton = scheduleMeetingButton;
    this.upcomingMeetingsListView = upcomingMeetingsListView;
    this.noUpcomingMeetingsView = noUpcomingMeetingsView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root with no layout params taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the returned view is the ScrollView root and not parent.
    View root = inflater.inflate(R.layout.chime_home, parent, false);
    // When this is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeHomeBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the error below can name the missing view.
    int id;
    missingId: {
      id = R.id.chime_meeting_id_edit_text;
      EditText meetingIdEditText = ViewBindings.findChildViewById(rootView, id);
      if (meetingIdEditText == null) {
        break missingId;
      }

      // The buttons are checked in field order (join, personal, share personal, new, schedule),
      // and the first one missing ends the search.
      id = R.id.chime_join_meeting_button;
      Button joinMeetingButton = ViewBindings.findChildViewById(rootView, id);
      if (joinMeetingButton == null) {
        break missingId;
      }

      id = R.id.chime_personal_meeting_button;
      Button personalMeetingButton = ViewBindings.findChildViewById(rootView, id);
      if (personalMeetingButton == null) {
        break missingId;
      }

      id = R.id.chime_share_personal_meeting_button;
      Button sharePersonalMeetingButton = ViewBindings.findChildViewById(rootView, id);
      if (sharePersonalMeetingButton == null) {
        break missingId;
      }

      id = R.id.chime_new_meeting_button;
      Button newMeetingButton = ViewBindings.findChildViewById(rootView, id);
      if (newMeetingButton == null) {
        break missingId;
      }

      id = R.id.chime_schedule_meeting_button;
      Button scheduleMeetingButton = ViewBindings.findChildViewById(rootView, id);
      if (scheduleMeetingButton == null) {
        break missingId;
      }

      // The RecyclerView is matched by id like any other view; a view of a different class under
      // this id causes ClassCastException.
      id = R.id.chime_upcoming_meetings_list;
      RecyclerView upcomingMeetingsListView = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingsListView == null) {
        break missingId;
      }

      id = R.id.chime_no_upcoming_meetings;
      TextView noUpcomingMeetingsView = ViewBindings.findChildViewById(rootView, id);
      if (noUpcomingMeetingsView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView.
      return new ChimeHomeBinding((ScrollView) rootView, meetingIdEditText, joinMeetingButton, personalMeetingButton, sharePersonalMeetingButton, newMeetingButton, scheduleMeetingButton, upcomingMeetingsListView, noUpcomingMeetingsView);
    }
    // For example, a layout lacking only chime_no_upcoming_meetings passes seven checks, then
    // breaks with id set to that id, and the message shows its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
