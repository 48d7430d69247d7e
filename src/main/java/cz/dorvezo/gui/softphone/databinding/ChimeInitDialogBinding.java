/*
 * Binds an account set-up dialog whose FrameLayout root holds three LinearLayouts, an image, a
 * message, a progress bar, retry and edit buttons, and a ChimeEditText name field. The inflate
 * overloads create the dialog's own root, attach it only when asked, and pass it to bind. bind
 * looks up the nine children in a fixed order and keeps the current id, so that a failure names
 * the first one missing.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

public final class ChimeInitDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found by id and is not the root; getRoot returns the enclosing FrameLayout.
   */
  @NonNull
  public final LinearLayout initAccountDialogContent;

  @NonNull
  public final LinearLayout initAccountView;

  @NonNull
  public final ImageView initAccountImage;

  @NonNull
  public final TextView initAccountMessage;

  @NonNull
  public final ProgressBar initAccountProgress;

  @NonNull
  public final Button chimeInitializationRetryButton;

  @NonNull
  public final LinearLayout editAccountView;

  /**
   * ChimeEditText is a project widget; a plain EditText under this id would fail the lookup with
   * ClassCastException.
   */
  @NonNull
  public final ChimeEditText initAccountNameEdit;

  @NonNull
  public final Button chimeInitializationEditButton;

  private ChimeInitDialogBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout initAccountDialogContent, @NonNull LinearLayout initAccountView, @NonNull ImageView initAccountImage, @NonNull TextView initAccountMessage, @NonNull ProgressBar initAccountProgress, @NonNull Button chimeInitializationRetryButton, @NonNull LinearLayout editAccountView, @NonNull ChimeEditText initAccountNameEdit, @NonNull Button chimeInitializationEditButton) {
    this.rootView = rootView;
    this.initAccountDialogContent = initAccountDialogContent;
    this.initAccountView = initAccountView;
    this.initAccountImage = initAccountImage;
    this.initAccountMessage = initAccountMessage;
    this.initAccountProgress = initAccountProgress;
    this.chimeInitializationRetryButton = chimeInitializationRetryButton;
    this.editAccountView = editAccountView;
    this.initAccountNameEdit = initAccountNameEdit;
    this.chimeInitializationEditButton = chimeInitializationEditButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeInitDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root that the caller attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeInitDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent, if given, supplies only layout params; attaching during inflation would make inflate
    // return parent instead of the dialog root.
    View root = inflater.inflate(R.layout.chime_init_dialog, parent, false);
    // When attachToParent is true, parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeInitDialogBinding bind(@NonNull View rootView) {
    // Tracks the id being checked so the failure message can name it.
    int id;
    missingId: {
      // Checked first, so this id is reported when the layout has none of its children.
      id = R.id.init_account_dialog_content;
      LinearLayout initAccountDialogContent = ViewBindings.findChildViewById(rootView, id);
      if (initAccountDialogContent == null) {
        break missingId;
      }

      id = R.id.init_account_view;
      LinearLayout initAccountView = ViewBindings.findChildViewById(rootView, id);
      if (initAccountView == null) {
        break missingId;
      }

      id = R.id.init_account_image;
      ImageView initAccountImage = ViewBindings.findChildViewById(rootView, id);
      if (initAccountImage == null) {
        break missingId;
      }

      id = R.id.init_account_message;
      TextView initAccountMessage = ViewBindings.findChildViewById(rootView, id);
      if (initAccountMessage == null) {
        break missingId;
      }

      id = R.id.init_account_progress;
      ProgressBar initAccountProgress = ViewBindings.findChildViewById(rootView, id);
      if (initAccountProgress == null) {
        break missingId;
      }

      // The retry and edit buttons carry chime_initialization_ ids, unlike the init_account_ ids
      // around them.
      id = R.id.chime_initialization_retry_button;
      Button chimeInitializationRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (chimeInitializationRetryButton == null) {
        break missingId;
      }

      id = R.id.edit_account_view;
      LinearLayout editAccountView = ViewBindings.findChildViewById(rootView, id);
      if (editAccountView == null) {
        break missingId;
      }

      // The target type is ChimeEditText, so the view under this id must be of that class.
      id = R.id.init_account_name_edit;
      ChimeEditText initAccountNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (initAccountNameEdit == null) {
        break missingId;
      }

      id = R.id.chime_initialization_edit_button;
      Button chimeInitializationEditButton = ViewBindings.findChildViewById(rootView, id);
      if (chimeInitializationEditButton == null) {
        break missingId;
      }

      // rootView must be a FrameLayout; any other root type throws ClassCastException here even if
      // all nine children were found.
      return new ChimeInitDialogBinding((FrameLayout) rootView, initAccountDialogContent, initAccountView, initAccountImage, initAccountMessage, initAccountProgress, chimeInitializationRetryButton, editAccountView, initAccountNameEdit, chimeInitializationEditButton);
    }
    // Reached only through a break; getResourceName gives the id's full resource name, for example
    // the name of R.id.init_account_progress if that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
