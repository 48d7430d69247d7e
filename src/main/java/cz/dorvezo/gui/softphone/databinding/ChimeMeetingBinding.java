/*
 * Binds the chime_meeting screen: a ConstraintLayout root holding the active speaker view, an
 * attendee RecyclerView, a floating speaker view, two shadow views, and the top, bottom and info
 * containers. inflate builds the layout and always passes it to bind, which looks up all eight
 * children by ID and stops at the first absent one. The resulting object only exposes those views
 * as public final fields and adds no behaviour of its own, so screen code wires listeners and data
 * onto them.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ActiveSpeakerView;
import cz.dorvezo.softphone.chime.widget.ChimeFloatingSpeakerView;
import cz.dorvezo.softphone.chime.widget.MeetingBottomControls;
import cz.dorvezo.softphone.chime.widget.MeetingTopControls;

public final class ChimeMeetingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ActiveSpeakerView activeSpeakerView;

  @NonNull
  public final RecyclerView attendeesView;

  @NonNull
  public final ChimeFloatingSpeakerView floatingSpeakerView;

  /**
   * Declared as plain View, so this lookup accepts any view class under top_controls_shadow; the
   * same holds for bottomControlsShadow.
   */
  @NonNull
  public final View topControlsShadow;

  @NonNull
  public final View bottomControlsShadow;

  @NonNull
  public final MeetingTopControls meetingTopControlsView;

  @NonNull
  public final MeetingBottomControls meetingBottomControlsView;

  @NonNull
  public final FrameLayout meetingInfoView;

  private ChimeMeetingBinding(@NonNull ConstraintLayout rootView, @NonNull ActiveSpeakerView activeSpeakerView, @NonNull RecyclerView attendeesView, @NonNull ChimeFloatingSpeakerView floatingSpeakerView, @NonNull View topControlsShadow, @NonNull View bottomControlsShadow, @NonNull MeetingTopControls meetingTopControlsView, @NonNull MeetingBottomControls meetingBottomControlsView, @NonNull FrameLayout meetingInfoView) {
    this.rootView = rootView;
    this.activeSpeakerView = activeSpeakerView;
    this.attendeesView = attendeesView;
    this.floatingSpeakerView = floatingSpeakerView;
    this.topControlsShadow = topControlsShadow;
    this.bottomControlsShadow = bottomControlsShadow;
    this.meetingTopControlsView = meetingTopControlsView;
    this.meetingBottomControlsView = meetingBottomControlsView;
    this.meetingInfoView = meetingInfoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, because addView is called on it directly
    // after inflating detached.
    View root = inflater.inflate(R.layout.chime_meeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so after a break it holds the ID of the failed view
    // and the code after the block can report it. A successful pass returns from inside the block
    // and never reaches the throw.
    missingId: {
      id = R.id.active_speaker_view;
      // findChildViewById searches the root's descendants, not the root itself. A view found under
      // the right ID but of another class fails the cast on this assignment with
      // ClassCastException, not through the missing-ID path.
      ActiveSpeakerView activeSpeakerView = ViewBindings.findChildViewById(rootView, id);
      if (activeSpeakerView == null) {
        break missingId;
      }

      id = R.id.attendees_view;
      RecyclerView attendeesView = ViewBindings.findChildViewById(rootView, id);
      if (attendeesView == null) {
        break missingId;
      }

      id = R.id.floating_speaker_view;
      ChimeFloatingSpeakerView floatingSpeakerView = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerView == null) {
        break missingId;
      }

      id = R.id.top_controls_shadow;
      View topControlsShadow = ViewBindings.findChildViewById(rootView, id);
      if (topControlsShadow == null) {
        break missingId;
      }

      id = R.id.bottom_controls_shadow;
      View bottomControlsShadow = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsShadow == null) {
        break missingId;
      }

      id = R.id.meeting_top_controls_view;
      MeetingTopControls meetingTopControlsView = ViewBindings.findChildViewById(rootView, id);
      if (meetingTopControlsView == null) {
        break missingId;
      }

      id = R.id.meeting_bottom_controls_view;
      MeetingBottomControls meetingBottomControlsView = ViewBindings.findChildViewById(rootView, id);
      if (meetingBottomControlsView == null) {
        break missingId;
      }

      id = R.id.meeting_info_view;
      FrameLayout meetingInfoView = ViewBindings.findChildViewById(rootView, id);
      if (meetingInfoView == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after every child is found, so a wrong root type
      // surfaces only when the layout is otherwise complete.
      return new ChimeMeetingBinding((ConstraintLayout) rootView, activeSpeakerView, attendeesView, floatingSpeakerView, topControlsShadow, bottomControlsShadow, meetingTopControlsView, meetingBottomControlsView, meetingInfoView);
    }
    // getResourceName gives the package:type/entry form. If only the last lookup fails, the
    // message ends in id/meeting_info_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
