/*
 * Binds meeting_info_attendee_item, a LinearLayout root with name and email TextViews, into two
 * final fields. inflate creates the tree and hands it to bind, which throws if either child is
 * missing.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dorvezo.gui.softphone.R;

public final class MeetingInfoAttendeeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final TextView emailView;

  /**
   * Private; bind supplies both views only after confirming each is non-null.
   */
  private MeetingInfoAttendeeItemBinding(@NonNull LinearLayout rootView, @NonNull TextView nameView, @NonNull TextView emailView) {
    this.rootView = rootView;
    this.nameView = nameView;
    this.emailView = emailView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingInfoAttendeeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeetingInfoAttendeeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes layout params here. Attaching is left to the addView call, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.meeting_info_attendee_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeetingInfoAttendeeItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // name_view is also used by the participant item binding; lookup is scoped to this rootView,
      // so the two layouts resolve independently.
      id = R.id.name_view;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.email_view;
      TextView emailView = ViewBindings.findChildViewById(rootView, id);
      if (emailView == null) {
        break missingId;
      }

      return new MeetingInfoAttendeeItemBinding((LinearLayout) rootView, nameView, emailView);
    }
    // If both views are absent the message names name_view, since it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
