/*
 * Holds typed references to the views of the chime_upcoming_meeting_info layout: a LinearLayout
 * root with two image views, title and body text, an attendee LinearLayout and a RecyclerView.
 * Both inflate overloads end in bind. bind resolves every child by id and throws on the first one
 * it cannot find. Only after that does it call the private constructor, so a returned instance
 * never carries a null field.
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

public final class ChimeUpcomingMeetingInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cancelView;

  @NonNull
  public final ImageView shareView;

  @NonNull
  public final TextView upcomingMeetingInfoTitle;

  @NonNull
  public final TextView upcomingMeetingInfoText;

  @NonNull
  public final LinearLayout upcomingMeetingInfoAttendeesLayout;

  @NonNull
  public final RecyclerView upcomingMeetingAttendeesView;

  /**
   * Private, so bind is the only way in; it stores the views bind has already checked.
   */
  private ChimeUpcomingMeetingInfoBinding(@NonNull LinearLayout rootView, @NonNull ImageView cancelView, @NonNull ImageView shareView, @NonNull TextView upcomingMeetingInfoTitle, @NonNull TextView upcomingMeetingInfoText, @NonNull LinearLayout upcomingMeetingInfoAttendeesLayout, @NonNull RecyclerView upcomingMeetingAttendeesView) {
    this.rootView = rootView;
    this.cancelView = cancelView;
    this.shareView = shareView;
    this.upcomingMeetingInfoTitle = upcomingMeetingInfoTitle;
    this.upcomingMeetingInfoText = upcomingMeetingInfoText;
    this.upcomingMeetingInfoAttendeesLayout = upcomingMeetingInfoAttendeesLayout;
    this.upcomingMeetingAttendeesView = upcomingMeetingAttendeesView;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, matching the cast done in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeUpcomingMeetingInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeUpcomingMeetingInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here, so the inflater uses parent only for layout params.
    // Attaching happens below via addView, which throws NullPointerException if attachToParent is
    // true while parent is null.
    View root = inflater.inflate(R.layout.chime_upcoming_meeting_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeUpcomingMeetingInfoBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block and set before each lookup, so a break leaves it holding
    // the id of the first view not found.
    int id;
    missingId: {
      id = R.id.cancel_view;
      ImageView cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      id = R.id.share_view;
      ImageView shareView = ViewBindings.findChildViewById(rootView, id);
      if (shareView == null) {
        break missingId;
      }

      id = R.id.upcoming_meeting_info_title;
      TextView upcomingMeetingInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingInfoTitle == null) {
        break missingId;
      }

      id = R.id.upcoming_meeting_info_text;
      TextView upcomingMeetingInfoText = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingInfoText == null) {
        break missingId;
      }

      id = R.id.upcoming_meeting_info_attendees_layout;
      LinearLayout upcomingMeetingInfoAttendeesLayout = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingInfoAttendeesLayout == null) {
        break missingId;
      }

      id = R.id.upcoming_meeting_attendees_view;
      RecyclerView upcomingMeetingAttendeesView = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingAttendeesView == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the cast requires the layout's root to be a
      // LinearLayout.
      return new ChimeUpcomingMeetingInfoBinding((LinearLayout) rootView, cancelView, shareView, upcomingMeetingInfoTitle, upcomingMeetingInfoText, upcomingMeetingInfoAttendeesLayout, upcomingMeetingAttendeesView);
    }
    // Example: if cancel_view resolves but share_view does not, id is R.id.share_view at the
    // break, and the message ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
