/*
 * Binds chime_meeting_participants: a LinearLayout with a cancel image, a title, a mute-all text
 * and the participant RecyclerView. Callers reach bind directly or through an inflate overload.
 * bind requires all four children, stops at the first missing one, and otherwise stores them in
 * public final fields for the caller to fill and wire.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dorvezo.gui.softphone.R;

public final class ChimeMeetingParticipantsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cancelView;

  @NonNull
  public final TextView participantsTitleView;

  /**
   * A TextView, not a Button; the binding sets no listener on it, so any click handling comes from
   * the caller.
   */
  @NonNull
  public final TextView muteAllView;

  @NonNull
  public final RecyclerView participantsListView;

  private ChimeMeetingParticipantsBinding(@NonNull LinearLayout rootView, @NonNull ImageView cancelView, @NonNull TextView participantsTitleView, @NonNull TextView muteAllView, @NonNull RecyclerView participantsListView) {
    this.rootView = rootView;
    this.cancelView = cancelView;
    this.participantsTitleView = participantsTitleView;
    this.muteAllView = muteAllView;
    this.participantsListView = participantsListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingParticipantsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingParticipantsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true, since the view is inflated detached and
    // then added with addView.
    View root = inflater.inflate(R.layout.chime_meeting_participants, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingParticipantsBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break reports the view that was not found. If
    // participants_title_view is absent, mute_all_view and participants_list_view are never
    // searched.
    missingId: {
      id = R.id.cancel_view;
      ImageView cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      id = R.id.participants_title_view;
      TextView participantsTitleView = ViewBindings.findChildViewById(rootView, id);
      if (participantsTitleView == null) {
        break missingId;
      }

      id = R.id.mute_all_view;
      TextView muteAllView = ViewBindings.findChildViewById(rootView, id);
      if (muteAllView == null) {
        break missingId;
      }

      id = R.id.participants_list_view;
      RecyclerView participantsListView = ViewBindings.findChildViewById(rootView, id);
      if (participantsListView == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the layout's top element is not a
      // LinearLayout.
      return new ChimeMeetingParticipantsBinding((LinearLayout) rootView, cancelView, participantsTitleView, muteAllView, participantsListView);
    }
    // Converts the failed ID into its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
