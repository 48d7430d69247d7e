/*
 * Holds typed references into the chime_moderator_presence_required layout: an ImageView, a
 * TextView, a ProgressBar and a CheckBox below a LinearLayout root. Callers either inflate the
 * layout through this class, which then binds it, or bind a view they already have. In both cases
 * the four views are looked up once and kept in final fields for the life of the instance.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dorvezo.gui.softphone.R;

public final class ChimeModeratorPresenceRequiredBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cancelView;

  @NonNull
  public final TextView waitingMessageView;

  @NonNull
  public final ProgressBar waitingProgressView;

  @NonNull
  public final CheckBox joinMutedView;

  private ChimeModeratorPresenceRequiredBinding(@NonNull LinearLayout rootView, @NonNull ImageView cancelView, @NonNull TextView waitingMessageView, @NonNull ProgressBar waitingProgressView, @NonNull CheckBox joinMutedView) {
    this.rootView = rootView;
    this.cancelView = cancelView;
    this.waitingMessageView = waitingMessageView;
    this.waitingProgressView = waitingProgressView;
    this.joinMutedView = joinMutedView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeModeratorPresenceRequiredBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so no layout params are built from a container, and
    // the caller decides where getRoot is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeModeratorPresenceRequiredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_moderator_presence_required, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up cancel_view, waiting_message_view, waiting_progress_view and join_muted_view in that
   * order. The first null result skips the remaining lookups and leaves id on the missing view,
   * which the code after the block reports.
   */
  @NonNull
  public static ChimeModeratorPresenceRequiredBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cancel_view;
      ImageView cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      id = R.id.waiting_message_view;
      TextView waitingMessageView = ViewBindings.findChildViewById(rootView, id);
      if (waitingMessageView == null) {
        break missingId;
      }

      id = R.id.waiting_progress_view;
      ProgressBar waitingProgressView = ViewBindings.findChildViewById(rootView, id);
      if (waitingProgressView == null) {
        break missingId;
      }

      id = R.id.join_muted_view;
      CheckBox joinMutedView = ViewBindings.findChildViewById(rootView, id);
      if (joinMutedView == null) {
        break missingId;
      }

      return new ChimeModeratorPresenceRequiredBinding((LinearLayout) rootView, cancelView, waitingMessageView, waitingProgressView, joinMutedView);
    }
    // For instance, a layout without waiting_progress_view yields a message naming that id after
    // two successful lookups, and the final lookup is never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
