/*
 * Binds the chime_upcoming_meeting_item layout, a LinearLayout root with title and time text views
 * and a join Button, into final fields. inflate builds the view tree and hands it to bind, which
 * checks the three children in a fixed order and constructs the binding only when all are present.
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

public final class ChimeUpcomingMeetingItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView timeTextView;

  @NonNull
  public final Button joinMeetingView;

  private ChimeUpcomingMeetingItemBinding(@NonNull LinearLayout rootView, @NonNull TextView titleTextView, @NonNull TextView timeTextView, @NonNull Button joinMeetingView) {
    this.rootView = rootView;
    this.titleTextView = titleTextView;
    this.timeTextView = timeTextView;
    this.joinMeetingView = joinMeetingView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeUpcomingMeetingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeUpcomingMeetingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here. addView below does the attaching, so
    // attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.chime_upcoming_meeting_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeUpcomingMeetingItemBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so the failure path can name it.
    int id;
    missingId: {
      id = R.id.chime_upcoming_title;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.chime_upcoming_time;
      TextView timeTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeTextView == null) {
        break missingId;
      }

      id = R.id.chime_upcoming_join;
      Button joinMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (joinMeetingView == null) {
        break missingId;
      }

      // A root view that is not a LinearLayout fails this cast with ClassCastException, after the
      // three lookups.
      return new ChimeUpcomingMeetingItemBinding((LinearLayout) rootView, titleTextView, timeTextView, joinMeetingView);
    }
    // Lookups run title, time, join, and the first one missing is the one reported. For example, a
    // layout lacking both chime_upcoming_time and chime_upcoming_join reports only the time view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
