/*
 * Binds the chime_settings layout to eight public final fields below a FrameLayout root: two
 * ProgressBars, a LinearLayout, a TextView, two ChimeEditText views, a CheckBox and a
 * RecyclerView. Instances are made by inflate, which creates the hierarchy from
 * R.layout.chime_settings and passes it to bind, or by calling bind on an existing hierarchy. bind
 * resolves all eight ids in one ordered pass and throws on the first one missing. The private
 * constructor keeps these the only two ways to obtain an object.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import cz.dorvezo.softphone.chime.widget.ChimeEditText;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeSettingsBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the root it receives to that type; getRoot hands it
   * out under the same type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar settingsLoadingProgress;

  @NonNull
  public final LinearLayout settingsContent;

  @NonNull
  public final TextView settingsCloudUsername;

  @NonNull
  public final ChimeEditText settingsDisplayNameEdit;

  @NonNull
  public final CheckBox settingsJoinMutedCheckbox;

  @NonNull
  public final ChimeEditText settingsCalendarSelectView;

  @NonNull
  public final ProgressBar settingsCalendarProgress;

  @NonNull
  public final RecyclerView settingsCalendarsSignInList;

  /**
   * Parameters follow the order in which bind passes its arguments. settingsLoadingProgress and
   * settingsCalendarProgress share the ProgressBar type, as do the two ChimeEditText fields, so
   * swapping either pair in the argument list would compile and wire the wrong view.
   */
  private ChimeSettingsBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar settingsLoadingProgress, @NonNull LinearLayout settingsContent, @NonNull TextView settingsCloudUsername, @NonNull ChimeEditText settingsDisplayNameEdit, @NonNull CheckBox settingsJoinMutedCheckbox, @NonNull ChimeEditText settingsCalendarSelectView, @NonNull ProgressBar settingsCalendarProgress, @NonNull RecyclerView settingsCalendarsSignInList) {
    this.rootView = rootView;
    this.settingsLoadingProgress = settingsLoadingProgress;
    this.settingsContent = settingsContent;
    this.settingsCloudUsername = settingsCloudUsername;
    this.settingsDisplayNameEdit = settingsDisplayNameEdit;
    this.settingsJoinMutedCheckbox = settingsJoinMutedCheckbox;
    this.settingsCalendarSelectView = settingsCalendarSelectView;
    this.settingsCalendarProgress = settingsCalendarProgress;
    this.settingsCalendarsSignInList = settingsCalendarsSignInList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes parent to LayoutInflater only for layout params and attaches later with addView, so
   * root is always the layout's own FrameLayout. A true attachToParent with a null parent throws
   * before bind runs.
   */
  @NonNull
  public static ChimeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findChildViewById searches the descendants of rootView. If rootView is not a ViewGroup,
      // every lookup returns null, so the first id, settings_loading_progress, is the one
      // reported.
      id = R.id.settings_loading_progress;
      ProgressBar settingsLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (settingsLoadingProgress == null) {
        break missingId;
      }

      id = R.id.settings_content;
      LinearLayout settingsContent = ViewBindings.findChildViewById(rootView, id);
      if (settingsContent == null) {
        break missingId;
      }

      id = R.id.settings_cloud_username;
      TextView settingsCloudUsername = ViewBindings.findChildViewById(rootView, id);
      if (settingsCloudUsername == null) {
        break missingId;
      }

      id = R.id.settings_display_name_edit;
      ChimeEditText settingsDisplayNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (settingsDisplayNameEdit == null) {
        break missingId;
      }

      id = R.id.settings_join_muted_checkbox;
      CheckBox settingsJoinMutedCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (settingsJoinMutedCheckbox == null) {
        break missingId;
      }

      id = R.id.settings_calendar_select_view;
      ChimeEditText settingsCalendarSelectView = ViewBindings.findChildViewById(rootView, id);
      if (settingsCalendarSelectView == null) {
        break missingId;
      }

      id = R.id.settings_calendar_progress;
      ProgressBar settingsCalendarProgress = ViewBindings.findChildViewById(rootView, id);
      if (settingsCalendarProgress == null) {
        break missingId;
      }

      id = R.id.settings_calendars_sign_in_list;
      RecyclerView settingsCalendarsSignInList = ViewBindings.findChildViewById(rootView, id);
      if (settingsCalendarsSignInList == null) {
        break missingId;
      }

      return new ChimeSettingsBinding((FrameLayout) rootView, settingsLoadingProgress, settingsContent, settingsCloudUsername, settingsDisplayNameEdit, settingsJoinMutedCheckbox, settingsCalendarSelectView, settingsCalendarProgress, settingsCalendarsSignInList);
    }
    // If settings_calendar_progress is missing, six lookups succeed and the seventh breaks out.
    // The message names settings_calendar_progress, and the RecyclerView lookup after it is never
    // tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
