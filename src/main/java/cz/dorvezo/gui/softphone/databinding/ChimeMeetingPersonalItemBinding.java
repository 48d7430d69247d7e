/*
 * Binds chime_meeting_personal_item, a LinearLayout row with a title text and four ImageView
 * actions for join, setup, schedule and share. bind looks up the five children in that order and
 * throws at the first absent one. A successful bind returns a binding holding them in public final
 * fields.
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

public final class ChimeMeetingPersonalItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleTextView;

  /**
   * All four action fields are ImageView, so IDs swapped in the layout would bind the wrong icon
   * silently. Only a missing ID or a non-ImageView class is detected.
   */
  @NonNull
  public final ImageView joinMeetingView;

  @NonNull
  public final ImageView setupMeetingView;

  @NonNull
  public final ImageView scheduleMeetingView;

  @NonNull
  public final ImageView shareMeetingView;

  private ChimeMeetingPersonalItemBinding(@NonNull LinearLayout rootView, @NonNull TextView titleTextView, @NonNull ImageView joinMeetingView, @NonNull ImageView setupMeetingView, @NonNull ImageView scheduleMeetingView, @NonNull ImageView shareMeetingView) {
    this.rootView = rootView;
    this.titleTextView = titleTextView;
    this.joinMeetingView = joinMeetingView;
    this.setupMeetingView = setupMeetingView;
    this.scheduleMeetingView = scheduleMeetingView;
    this.shareMeetingView = shareMeetingView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingPersonalItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the caller must attach getRoot itself; as a list row, the root
    // gets no layout params from a container this way.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingPersonalItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // addView below requires a non-null parent when attachToParent is true, because the inflate
    // call itself never attaches.
    View root = inflater.inflate(R.layout.chime_meeting_personal_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingPersonalItemBinding bind(@NonNull View rootView) {
    int id;
    // Each ID is stored before its lookup, so on a break the exception code knows which child
    // failed. If schedule_meeting_view is missing, share_meeting_view is never looked up and the
    // message names schedule_meeting_view.
    missingId: {
      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.join_meeting_view;
      ImageView joinMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (joinMeetingView == null) {
        break missingId;
      }

      id = R.id.setup_meeting_view;
      ImageView setupMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (setupMeetingView == null) {
        break missingId;
      }

      id = R.id.schedule_meeting_view;
      ImageView scheduleMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleMeetingView == null) {
        break missingId;
      }

      id = R.id.share_meeting_view;
      ImageView shareMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (shareMeetingView == null) {
        break missingId;
      }

      // Casting to LinearLayout happens after all children are found and throws ClassCastException
      // for any other root class.
      return new ChimeMeetingPersonalItemBinding((LinearLayout) rootView, titleTextView, joinMeetingView, setupMeetingView, scheduleMeetingView, shareMeetingView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
