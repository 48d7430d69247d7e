/*
 * Wraps the inflated chime_meeting_setup layout in an object whose public final fields point
 * straight at its 32 required child views, so callers reach them without repeated findViewById
 * calls. Callers get an instance in one of two ways: through inflate, which builds the hierarchy
 * from R.layout.chime_meeting_setup and hands it to bind, or by calling bind directly on a
 * hierarchy they already have. bind resolves every view by id in one fixed pass. It either returns
 * a fully populated binding or throws, so no instance ever exists with a missing reference. The
 * constructor is private, which leaves those two static routes as the only way in.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeDualButton;
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

/**
 * Every field is final and assigned once in the private constructor, so the references never
 * change for the life of an instance. They point into the same hierarchy that getRoot returns; the
 * constructor only stores the views and does not copy or detach them.
 */
public final class ChimeMeetingSetupBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the view it is given to that type. Keeping it private
   * means callers reach the hierarchy only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChimeEditText roomNameView;

  @NonNull
  public final ChimeEditText meetingIdView;

  @NonNull
  public final ChimeEditText hostRegionView;

  @NonNull
  public final LinearLayout securityPasswordLayout;

  @NonNull
  public final ChimeEditText securityPasswordView;

  @NonNull
  public final ImageView resetPasswordButton;

  @NonNull
  public final RadioGroup passwordChoiceRadioGroup;

  @NonNull
  public final RadioButton noPasswordRequiredRadioButton;

  @NonNull
  public final RadioButton requiredGuestsRadioButton;

  @NonNull
  public final RadioButton requiredAllRadioButton;

  @NonNull
  public final CheckBox moderatorCheckbox;

  @NonNull
  public final LinearLayout moderatorsView;

  @NonNull
  public final ChimeEditText moderatorEditText;

  @NonNull
  public final ImageView addModeratorButton;

  @NonNull
  public final RecyclerView moderatorsListView;

  @NonNull
  public final CheckBox enableHistoryCheckbox;

  @NonNull
  public final CheckBox lockScreenSharingCheckbox;

  @NonNull
  public final CheckBox enableExpiryDateCheckbox;

  @NonNull
  public final LinearLayout expiryDateLayout;

  @NonNull
  public final ChimeEditText expiryDateView;

  @NonNull
  public final TextView pstnInfoView;

  @NonNull
  public final LinearLayout pstnNumbersContainerView;

  @NonNull
  public final RecyclerView pstnNumbersView;

  @NonNull
  public final ChimeEditText dialInPinEditText;

  @NonNull
  public final Button pstnAssignPinButton;

  @NonNull
  public final Button pstnUnassignPinButton;

  @NonNull
  public final LinearLayout dialInPasswordLayout;

  @NonNull
  public final ChimeEditText dialInPasswordEditText;

  @NonNull
  public final ImageView resetDialInPasswordButton;

  @NonNull
  public final ChimeDualButton dualButtonView;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final Button cancelButton;

  /**
   * Takes the root plus all 32 child views in the exact order bind passes them. When a view is
   * added to the layout, four places must be extended together: the new field, this parameter
   * list, the assignment here and the argument list in bind. Otherwise arguments can shift into
   * the wrong fields wherever the types happen to match, for example deleteButton and
   * cancelButton, which are both Button and would compile if swapped.
   */
  private ChimeMeetingSetupBinding(@NonNull LinearLayout rootView, @NonNull ChimeEditText roomNameView, @NonNull ChimeEditText meetingIdView, @NonNull ChimeEditText hostRegionView, @NonNull LinearLayout securityPasswordLayout, @NonNull ChimeEditText securityPasswordView, @NonNull ImageView resetPasswordButton, @NonNull RadioGroup passwordChoiceRadioGroup, @NonNull RadioButton noPasswordRequiredRadioButton, @NonNull RadioButton requiredGuestsRadioButton, @NonNull RadioButton requiredAllRadioButton, @NonNull CheckBox moderatorCheckbox, @NonNull LinearLayout moderatorsView, @NonNull ChimeEditText moderatorEditText, @NonNull ImageView addModeratorButton, @NonNull RecyclerView moderatorsListView, @NonNull CheckBox enableHistoryCheckbox, @NonNull CheckBox lockScreenSharingCheckbox, @NonNull CheckBox enableExpiryDateCheckbox, @NonNull LinearLayout expiryDateLayout, @NonNull ChimeEditText expiryDateView, @NonNull TextView pstnInfoView, @NonNull LinearLayout pstnNumbersContainerView, @NonNull RecyclerView pstnNumbersView, @NonNull ChimeEditText dialInPinEditText, @NonNull Button pstnAssignPinButton, @NonNull Button pstnUnassignPinButton, @NonNull LinearLayout dialInPasswordLayout, @NonNull ChimeEditText dialInPasswordEditText, @NonNull ImageView resetDialInPasswordButton, @NonNull ChimeDualButton dualButtonView, @NonNull Button deleteButton, @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.roomNameView = roomNameView;
    this.meetingIdView = meetingIdView;
    this.hostRegionView = hostRegionView;
    this.securityPasswordLayout = securityPasswordLayout;
    this.securityPasswordView = securityPasswordView;
    this.resetPasswordButton = resetPasswordButton;
    this.passwordChoiceRadioGroup = passwordChoiceRadioGroup;
    this.noPasswordRequiredRadioButton = noPasswordRequiredRadioButton;
    this.requiredGuestsRadioButton = requiredGuestsRadioButton;
    this.requiredAllRadioButton = requiredAllRadioButton;
    this.moderatorCheckbox = moderatorCheckbox;
    this.moderatorsView = moderatorsView;
    this.moderatorEditText = moderatorEditText;
    this.addModeratorButton = addModeratorButton;
    this.moderatorsListView = moderatorsListView;
    this.enableHistoryCheckbox = enableHistoryCheckbox;
    this.lockScreenSharingCheckbox = lockScreenSharingCheckbox;
    this.enableExpiryDateCheckbox = enableExpiryDateCheckbox;
    this.expiryDateLayout = expiryDateLayout;
    this.expiryDateView = expiryDateView;
    this.pstnInfoView = pstnInfoView;
    this.pstnNumbersContainerView = pstnNumbersContainerView;
    this.pstnNumbersView = pstnNumbersView;
    this.dialInPinEditText = dialInPinEditText;
    this.pstnAssignPinButton = pstnAssignPinButton;
    this.pstnUnassignPinButton = pstnUnassignPinButton;
    this.dialInPasswordLayout = dialInPasswordLayout;
    this.dialInPasswordEditText = dialInPasswordEditText;
    this.resetDialInPasswordButton = resetDialInPasswordButton;
    this.dualButtonView = dualButtonView;
    this.deleteButton = deleteButton;
    this.cancelButton = cancelButton;
  }

  /**
   * Returns the same LinearLayout that was passed to bind. As the ViewBinding contract method, it
   * lets generic code holding only the interface still reach the root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so no layout params are built from a container
   * for the root. The caller must add getRoot to a view tree itself.
   */
  @NonNull
  public static ChimeMeetingSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always passes false as attachToRoot to LayoutInflater, so inflate returns the layout's own
   * root rather than the parent. parent is still passed so that the root's layout params are built
   * for that parent type. Attachment is then done by hand with addView, so bind receives the
   * layout root in both cases.
   */
  @NonNull
  public static ChimeMeetingSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_meeting_setup, parent, false);
    // parent may be null only when attachToParent is false; with true and a null parent, addView
    // throws a NullPointerException before bind is reached.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attachment, so if it throws for a missing view, the inflated root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Walks the ids in declaration order, storing each one in id just before its lookup. The first
   * null lookup breaks out of the labelled block with id still naming the view that was not found,
   * and the code after the block turns it into an exception. Control reaches the return inside the
   * block only when all 32 lookups succeed.
   */
  @NonNull
  public static ChimeMeetingSetupBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so its last value survives the break and can be read by
    // the error path below.
    int id;
    missingId: {
      // ViewBindings.findChildViewById searches the views beneath rootView, not rootView itself,
      // so a root view carrying one of these ids would not satisfy the lookup.
      id = R.id.room_name_view;
      ChimeEditText roomNameView = ViewBindings.findChildViewById(rootView, id);
      if (roomNameView == null) {
        break missingId;
      }

      id = R.id.meeting_id_view;
      ChimeEditText meetingIdView = ViewBindings.findChildViewById(rootView, id);
      if (meetingIdView == null) {
        break missingId;
      }

      id = R.id.host_region_view;
      ChimeEditText hostRegionView = ViewBindings.findChildViewById(rootView, id);
      if (hostRegionView == null) {
        break missingId;
      }

      id = R.id.security_password_layout;
      LinearLayout securityPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (securityPasswordLayout == null) {
        break missingId;
      }

      id = R.id.security_password_view;
      ChimeEditText securityPasswordView = ViewBindings.findChildViewById(rootView, id);
      if (securityPasswordView == null) {
        break missingId;
      }

      id = R.id.reset_password_button;
      ImageView resetPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordButton == null) {
        break missingId;
      }

      id = R.id.password_choice_radio_group;
      RadioGroup passwordChoiceRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (passwordChoiceRadioGroup == null) {
        break missingId;
      }

      id = R.id.no_password_required_radio_button;
      RadioButton noPasswordRequiredRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (noPasswordRequiredRadioButton == null) {
        break missingId;
      }

      id = R.id.required_guests_radio_button;
      RadioButton requiredGuestsRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (requiredGuestsRadioButton == null) {
        break missingId;
      }

      id = R.id.required_all_radio_button;
      RadioButton requiredAllRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (requiredAllRadioButton == null) {
        break missingId;
      }

      id = R.id.moderator_checkbox;
      CheckBox moderatorCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (moderatorCheckbox == null) {
        break missingId;
      }

      id = R.id.moderators_view;
      LinearLayout moderatorsView = ViewBindings.findChildViewById(rootView, id);
      if (moderatorsView == null) {
        break missingId;
      }

      id = R.id.moderator_edit_text;
      ChimeEditText moderatorEditText = ViewBindings.findChildViewById(rootView, id);
      if (moderatorEditText == null) {
        break missingId;
      }

      id = R.id.add_moderator_button;
      ImageView addModeratorButton = ViewBindings.findChildViewById(rootView, id);
      if (addModeratorButton == null) {
        break missingId;
      }

      id = R.id.moderators_list_view;
      RecyclerView moderatorsListView = ViewBindings.findChildViewById(rootView, id);
      if (moderatorsListView == null) {
        break missingId;
      }

      id = R.id.enable_history_checkbox;
      CheckBox enableHistoryCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (enableHistoryCheckbox == null) {
        break missingId;
      }

      id = R.id.lock_screen_sharing_checkbox;
      CheckBox lockScreenSharingCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (lockScreenSharingCheckbox == null) {
        break missingId;
      }

      id = R.id.enable_expiry_date_checkbox;
      CheckBox enableExpiryDateCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (enableExpiryDateCheckbox == null) {
        break missingId;
      }

      id = R.id.expiry_date_layout;
      LinearLayout expiryDateLayout = ViewBindings.findChildViewById(rootView, id);
      if (expiryDateLayout == null) {
        break missingId;
      }

      // expiry_date_view must be a ChimeEditText here. The recording item binding resolves the
      // same id name to a TextView, and the two do not clash because each lookup sees only the
      // tree under the root it is given.
      id = R.id.expiry_date_view;
      ChimeEditText expiryDateView = ViewBindings.findChildViewById(rootView, id);
      if (expiryDateView == null) {
        break missingId;
      }

      id = R.id.pstn_info_view;
      TextView pstnInfoView = ViewBindings.findChildViewById(rootView, id);
      if (pstnInfoView == null) {
        break missingId;
      }

      id = R.id.pstn_numbers_container_view;
      LinearLayout pstnNumbersContainerView = ViewBindings.findChildViewById(rootView, id);
      if (pstnNumbersContainerView == null) {
        break missingId;
      }

      id = R.id.pstn_numbers_view;
      RecyclerView pstnNumbersView = ViewBindings.findChildViewById(rootView, id);
      if (pstnNumbersView == null) {
        break missingId;
      }

      id = R.id.dial_in_pin_edit_text;
      ChimeEditText dialInPinEditText = ViewBindings.findChildViewById(rootView, id);
      if (dialInPinEditText == null) {
        break missingId;
      }

      id = R.id.pstn_assign_pin_button;
      Button pstnAssignPinButton = ViewBindings.findChildViewById(rootView, id);
      if (pstnAssignPinButton == null) {
        break missingId;
      }

      id = R.id.pstn_unassign_pin_button;
      Button pstnUnassignPinButton = ViewBindings.findChildViewById(rootView, id);
      if (pstnUnassignPinButton == null) {
        break missingId;
      }

      id = R.id.dial_in_password_layout;
      LinearLayout dialInPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialInPasswordLayout == null) {
        break missingId;
      }

      id = R.id.dial_in_password_edit_text;
      ChimeEditText dialInPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (dialInPasswordEditText == null) {
        break missingId;
      }

      id = R.id.reset_dial_in_password_button;
      ImageView resetDialInPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (resetDialInPasswordButton == null) {
        break missingId;
      }

      id = R.id.dual_button_view;
      // The typed local forces a cast of whatever view carries dual_button_view. If the layout
      // puts a different class there, bind fails with a ClassCastException instead of the
      // missing-view exception.
      ChimeDualButton dualButtonView = ViewBindings.findChildViewById(rootView, id);
      if (dualButtonView == null) {
        break missingId;
      }

      id = R.id.delete_button;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // cancel_button is the last lookup, so reaching the return below means none of the 32 ids
      // was missing.
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // The cast of rootView to LinearLayout happens only after every child lookup has succeeded.
      // A root of another type throws ClassCastException here rather than the missing-view error.
      return new ChimeMeetingSetupBinding((LinearLayout) rootView, roomNameView, meetingIdView, hostRegionView, securityPasswordLayout, securityPasswordView, resetPasswordButton, passwordChoiceRadioGroup, noPasswordRequiredRadioButton, requiredGuestsRadioButton, requiredAllRadioButton, moderatorCheckbox, moderatorsView, moderatorEditText, addModeratorButton, moderatorsListView, enableHistoryCheckbox, lockScreenSharingCheckbox, enableExpiryDateCheckbox, expiryDateLayout, expiryDateView, pstnInfoView, pstnNumbersContainerView, pstnNumbersView, dialInPinEditText, pstnAssignPinButton, pstnUnassignPinButton, dialInPasswordLayout, dialInPasswordEditText, resetDialInPasswordButton, dualButtonView, deleteButton, cancelButton);
    }
    // Reached only through a break. For example, if the layout lacks moderator_edit_text, the
    // first 12 lookups succeed and the 13th returns null. id still holds R.id.moderator_edit_text,
    // and getResourceName turns it into the full name, in the form package:id/moderator_edit_text,
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying the resource name, so a mismatch between layout
    // and binding surfaces at bind time with the offending id rather than later as a null field
    // access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
