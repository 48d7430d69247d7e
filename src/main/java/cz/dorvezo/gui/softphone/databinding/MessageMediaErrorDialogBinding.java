/*
 * Inflates or wraps the message_media_error_dialog layout: a LinearLayout root with a title
 * TextView and a RecyclerView for the dialog's items. Each inflate path ends in bind, which looks
 * up both children in a fixed order. It returns a binding only when both are found, so every
 * public field of an instance is non-null.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class MessageMediaErrorDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final RecyclerView dialogItems;

  private MessageMediaErrorDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView dialogTitle, @NonNull RecyclerView dialogItems) {
    this.rootView = rootView;
    this.dialogTitle = dialogTitle;
    this.dialogItems = dialogItems;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageMediaErrorDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageMediaErrorDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout params come from parent, but the root is attached only below. Passing
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.message_media_error_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageMediaErrorDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run title first, then items. If both are missing, the exception names dialog_title,
    // because the first failure breaks out at once.
    missingId: {
      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // The same id variable is reused for each lookup, so after a break it always holds the ID
      // that was not found.
      id = R.id.dialog_items;
      RecyclerView dialogItems = ViewBindings.findChildViewById(rootView, id);
      if (dialogItems == null) {
        break missingId;
      }

      // The cast assumes the view given to bind is the LinearLayout root of this layout; any other
      // root type throws ClassCastException.
      return new MessageMediaErrorDialogBinding((LinearLayout) rootView, dialogTitle, dialogItems);
    }
    // Turns the numeric ID into its resource name, in the form package:id/name, so the message
    // says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
