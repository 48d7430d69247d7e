/*
 * Binds chime_meeting_info, a LinearLayout panel with a cancel image, the meeting name, two
 * ChimeInfoView entries for meeting ID and password, and a titled RecyclerView of dial-in numbers.
 * bind collects the six children in field order and builds the binding only when every one is
 * present. Both inflate overloads end in bind, so the same checks apply whichever entry point is
 * used.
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
import cz.dorvezo.softphone.chime.widget.ChimeInfoView;

public final class ChimeMeetingInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * ChimeLeaveMeetingBinding binds the same cancel_view ID as a Button, while here it is an
   * ImageView. Each binding resolves the ID only within its own root, so each field type must
   * match its own layout.
   */
  @NonNull
  public final ImageView cancelView;

  @NonNull
  public final TextView meetingNameView;

  /**
   * meetingIdView and meetingPasswordView share a class and differ only by ID, so swapping the IDs
   * in the layout would swap the fields without any error.
   */
  @NonNull
  public final ChimeInfoView meetingIdView;

  @NonNull
  public final ChimeInfoView meetingPasswordView;

  @NonNull
  public final TextView dialInNumbersTitleView;

  @NonNull
  public final RecyclerView dialInNumbersView;

  private ChimeMeetingInfoBinding(@NonNull LinearLayout rootView, @NonNull ImageView cancelView, @NonNull TextView meetingNameView, @NonNull ChimeInfoView meetingIdView, @NonNull ChimeInfoView meetingPasswordView, @NonNull TextView dialInNumbersTitleView, @NonNull RecyclerView dialInNumbersView) {
    this.rootView = rootView;
    this.cancelView = cancelView;
    this.meetingNameView = meetingNameView;
    this.meetingIdView = meetingIdView;
    this.meetingPasswordView = meetingPasswordView;
    this.dialInNumbersTitleView = dialInNumbersTitleView;
    this.dialInNumbersView = dialInNumbersView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater sees the parent only for layout params; the explicit addView below needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.chime_meeting_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingInfoBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup records its ID first, so a break leaves id on the first missing child. A layout
    // missing both the password and dial-in list reports only meeting_password_view, because the
    // search stops there.
    missingId: {
      id = R.id.cancel_view;
      ImageView cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      id = R.id.meeting_name_view;
      TextView meetingNameView = ViewBindings.findChildViewById(rootView, id);
      if (meetingNameView == null) {
        break missingId;
      }

      id = R.id.meeting_id_view;
      ChimeInfoView meetingIdView = ViewBindings.findChildViewById(rootView, id);
      if (meetingIdView == null) {
        break missingId;
      }

      id = R.id.meeting_password_view;
      ChimeInfoView meetingPasswordView = ViewBindings.findChildViewById(rootView, id);
      if (meetingPasswordView == null) {
        break missingId;
      }

      id = R.id.dial_in_numbers_title_view;
      TextView dialInNumbersTitleView = ViewBindings.findChildViewById(rootView, id);
      if (dialInNumbersTitleView == null) {
        break missingId;
      }

      id = R.id.dial_in_numbers_view;
      RecyclerView dialInNumbersView = ViewBindings.findChildViewById(rootView, id);
      if (dialInNumbersView == null) {
        break missingId;
      }

      return new ChimeMeetingInfoBinding((LinearLayout) rootView, cancelView, meetingNameView, meetingIdView, meetingPasswordView, dialInNumbersTitleView, dialInNumbersView);
    }
    // The resource name makes the failure message readable, for example ending in
    // id/dial_in_numbers_view when only the list is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
