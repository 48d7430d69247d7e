/*
 * Binds meeting_participant_item: a LinearLayout root with name and role TextViews, two
 * FloatActionButton views for mic and video, and a more ImageView. bind resolves the five children
 * in that order and throws with the first missing id's name. Only when all five are found does it
 * construct the binding; inflate builds the view tree and defers to bind.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.FloatActionButton;

public final class MeetingParticipantItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final TextView roleView;

  @NonNull
  public final FloatActionButton micView;

  @NonNull
  public final FloatActionButton videoView;

  @NonNull
  public final ImageView moreView;

  /**
   * Private, so bind, after all its checks, is the only caller.
   */
  private MeetingParticipantItemBinding(@NonNull LinearLayout rootView, @NonNull TextView nameView, @NonNull TextView roleView, @NonNull FloatActionButton micView, @NonNull FloatActionButton videoView, @NonNull ImageView moreView) {
    this.rootView = rootView;
    this.nameView = nameView;
    this.roleView = roleView;
    this.micView = micView;
    this.videoView = videoView;
    this.moreView = moreView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingParticipantItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeetingParticipantItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. The addView below does, and only when attachToParent is true,
    // which then requires a non-null parent.
    View root = inflater.inflate(R.layout.meeting_participant_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeetingParticipantItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.name_view;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.role_view;
      TextView roleView = ViewBindings.findChildViewById(rootView, id);
      if (roleView == null) {
        break missingId;
      }

      id = R.id.mic_view;
      // Assigned as FloatActionButton; a view with this id but of another class throws
      // ClassCastException here rather than taking the missing-view path.
      FloatActionButton micView = ViewBindings.findChildViewById(rootView, id);
      if (micView == null) {
        break missingId;
      }

      id = R.id.video_view;
      FloatActionButton videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.more_view;
      ImageView moreView = ViewBindings.findChildViewById(rootView, id);
      if (moreView == null) {
        break missingId;
      }

      // All five views are found here; the cast requires the layout root to be a LinearLayout.
      return new MeetingParticipantItemBinding((LinearLayout) rootView, nameView, roleView, micView, videoView, moreView);
    }
    // Example: if mic_view and video_view are both absent, the block exits at mic_view, so only
    // that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
