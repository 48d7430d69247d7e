/*
 * Binds chime_meeting_bottom_controls, a LinearLayout row of four MaterialButtons for mic, video,
 * record and more, plus a FloatingActionButton for ending the meeting. Instances come only from
 * bind, reached directly or through either inflate overload. bind requires all five IDs under the
 * root and throws at the first absent one.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.gui.softphone.R;

public final class ChimeMeetingBottomControlsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton micButton;

  @NonNull
  public final MaterialButton videoButton;

  @NonNull
  public final MaterialButton recordButton;

  @NonNull
  public final MaterialButton moreButton;

  /**
   * This is the one control of another class, so the layout must declare end_meeting_button as a
   * FloatingActionButton or a subclass, or the lookup's cast fails.
   */
  @NonNull
  public final FloatingActionButton endMeetingButton;

  private ChimeMeetingBottomControlsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton micButton, @NonNull MaterialButton videoButton, @NonNull MaterialButton recordButton, @NonNull MaterialButton moreButton, @NonNull FloatingActionButton endMeetingButton) {
    this.rootView = rootView;
    this.micButton = micButton;
    this.videoButton = videoButton;
    this.recordButton = recordButton;
    this.moreButton = moreButton;
    this.endMeetingButton = endMeetingButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingBottomControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-specific layout params, and the caller
    // must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingBottomControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it after
    // a detached inflate.
    View root = inflater.inflate(R.layout.chime_meeting_bottom_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingBottomControlsBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in field order, and a break skips the rest. If video_button is missing, id
    // still equals R.id.video_button when the exception is built, and record, more and end-meeting
    // are never searched.
    missingId: {
      id = R.id.mic_button;
      MaterialButton micButton = ViewBindings.findChildViewById(rootView, id);
      if (micButton == null) {
        break missingId;
      }

      id = R.id.video_button;
      MaterialButton videoButton = ViewBindings.findChildViewById(rootView, id);
      if (videoButton == null) {
        break missingId;
      }

      id = R.id.record_button;
      MaterialButton recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.more_button;
      MaterialButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.end_meeting_button;
      FloatingActionButton endMeetingButton = ViewBindings.findChildViewById(rootView, id);
      if (endMeetingButton == null) {
        break missingId;
      }

      // Casting the root happens last, so a ClassCastException here means all five children were
      // found but the root is not a LinearLayout.
      return new ChimeMeetingBottomControlsBinding((LinearLayout) rootView, micButton, videoButton, recordButton, moreButton, endMeetingButton);
    }
    // Turns the numeric ID into its resource name so the NullPointerException message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
