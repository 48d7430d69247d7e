/*
 * Holds typed references to the permission form layout: a ScrollView root, ten PermissionView rows
 * and three LinearLayout groups. Both inflate overloads inflate the layout and hand it to bind.
 * bind looks up the thirteen children by ID in a fixed order and builds the binding only if all of
 * them are found. Otherwise it throws a NullPointerException naming the first missing ID.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.R;

public final class FormPermissionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final PermissionView alarm;

  @NonNull
  public final PermissionView batteryOptimization;

  @NonNull
  public final PermissionView bluetooth;

  @NonNull
  public final PermissionView camera;

  @NonNull
  public final PermissionView contacts;

  @NonNull
  public final PermissionView dnd;

  @NonNull
  public final PermissionView location;

  @NonNull
  public final PermissionView microphone;

  /**
   * One of three LinearLayout groups, found by its own ID in the same way as the PermissionView
   * rows.
   */
  @NonNull
  public final LinearLayout optionalGroup;

  @NonNull
  public final PermissionView phone;

  @NonNull
  public final LinearLayout recommendedGroup;

  @NonNull
  public final LinearLayout requiredGroup;

  @NonNull
  public final PermissionView storage;

  /**
   * The constructor is private and every field is final, so instances come only from bind, with
   * all thirteen views present.
   */
  private FormPermissionBinding(@NonNull ScrollView rootView, @NonNull PermissionView alarm,
      @NonNull PermissionView batteryOptimization, @NonNull PermissionView bluetooth,
      @NonNull PermissionView camera, @NonNull PermissionView contacts, @NonNull PermissionView dnd,
      @NonNull PermissionView location, @NonNull PermissionView microphone,
      @NonNull LinearLayout optionalGroup, @NonNull PermissionView phone,
      @NonNull LinearLayout recommendedGroup, @NonNull LinearLayout requiredGroup,
      @NonNull PermissionView storage) {
    this.rootView = rootView;
    this.alarm = alarm;
    this.batteryOptimization = batteryOptimization;
    this.bluetooth = bluetooth;
    this.camera = camera;
    this.contacts = contacts;
    this.dnd = dnd;
    this.location = location;
    this.microphone = microphone;
    this.optionalGroup = optionalGroup;
    this.phone = phone;
    this.recommendedGroup = recommendedGroup;
    this.requiredGroup = requiredGroup;
    this.storage = storage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FormPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added to parent by hand only when requested; parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.form_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormPermissionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID it is about to search for, so a break leaves id naming the view that
    // was not found.
    missingId: {
      // Lookups run alphabetically by ID, so when several views are missing, only the first in
      // that order is reported.
      id = R.id.alarm;
      PermissionView alarm = ViewBindings.findChildViewById(rootView, id);
      if (alarm == null) {
        break missingId;
      }

      id = R.id.battery_optimization;
      PermissionView batteryOptimization = ViewBindings.findChildViewById(rootView, id);
      if (batteryOptimization == null) {
        break missingId;
      }

      id = R.id.bluetooth;
      PermissionView bluetooth = ViewBindings.findChildViewById(rootView, id);
      if (bluetooth == null) {
        break missingId;
      }

      id = R.id.camera;
      PermissionView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.contacts;
      PermissionView contacts = ViewBindings.findChildViewById(rootView, id);
      if (contacts == null) {
        break missingId;
      }

      id = R.id.dnd;
      PermissionView dnd = ViewBindings.findChildViewById(rootView, id);
      if (dnd == null) {
        break missingId;
      }

      id = R.id.location;
      PermissionView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.microphone;
      PermissionView microphone = ViewBindings.findChildViewById(rootView, id);
      if (microphone == null) {
        break missingId;
      }

      // The groups are looked up in the same sequence as the rows, so a missing group also stops
      // the binding.
      id = R.id.optional_group;
      LinearLayout optionalGroup = ViewBindings.findChildViewById(rootView, id);
      if (optionalGroup == null) {
        break missingId;
      }

      id = R.id.phone;
      PermissionView phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.recommended_group;
      LinearLayout recommendedGroup = ViewBindings.findChildViewById(rootView, id);
      if (recommendedGroup == null) {
        break missingId;
      }

      id = R.id.required_group;
      LinearLayout requiredGroup = ViewBindings.findChildViewById(rootView, id);
      if (requiredGroup == null) {
        break missingId;
      }

      id = R.id.storage;
      PermissionView storage = ViewBindings.findChildViewById(rootView, id);
      if (storage == null) {
        break missingId;
      }

      // This return is reached only after all thirteen lookups succeed. The cast requires the root
      // to be a ScrollView.
      return new FormPermissionBinding((ScrollView) rootView, alarm, batteryOptimization, bluetooth,
          camera, contacts, dnd, location, microphone, optionalGroup, phone, recommendedGroup,
          requiredGroup, storage);
    }
    // getResourceName converts the stored numeric ID into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
