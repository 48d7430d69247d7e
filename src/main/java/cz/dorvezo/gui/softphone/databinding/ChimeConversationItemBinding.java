/*
 * Holds typed references to the four text views of one conversation item, whose root is a
 * LinearLayout. The two inflate overloads build the view tree from the layout resource and pass
 * its root to bind. bind looks up each child by id and either returns a filled binding or throws
 * an exception that names the first view it could not find.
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

public final class ChimeConversationItemBinding implements ViewBinding {
  /**
   * The view passed to bind, narrowed to LinearLayout; getRoot returns it so a caller can add the
   * whole item to a container.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView senderView;

  @NonNull
  public final TextView timeView;

  @NonNull
  public final TextView messageView;

  @NonNull
  public final TextView statusView;

  private ChimeConversationItemBinding(@NonNull LinearLayout rootView, @NonNull TextView senderView, @NonNull TextView timeView, @NonNull TextView messageView, @NonNull TextView statusView) {
    this.rootView = rootView;
    this.senderView = senderView;
    this.timeView = timeView;
    this.messageView = messageView;
    this.statusView = statusView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeConversationItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached and has no container to resolve its
    // layout attributes against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeConversationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and passes parent only for layout params; attaching here would
    // make inflate return parent instead of the item root.
    View root = inflater.inflate(R.layout.chime_conversation_item, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeConversationItemBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it holds the id of the first view not found,
    // and the message below reports that id.
    int id;
    missingId: {
      id = R.id.sender_view;
      // findChildViewById searches beneath rootView; a view found under this id but of another
      // class fails with ClassCastException at this assignment.
      TextView senderView = ViewBindings.findChildViewById(rootView, id);
      if (senderView == null) {
        break missingId;
      }

      id = R.id.time_view;
      TextView timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }

      id = R.id.message_view;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      id = R.id.status_view;
      TextView statusView = ViewBindings.findChildViewById(rootView, id);
      if (statusView == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout; any other view type throws
      // ClassCastException here even when all four children exist.
      return new ChimeConversationItemBinding((LinearLayout) rootView, senderView, timeView, messageView, statusView);
    }
    // Turns the numeric id into its full resource name for the message, so a missing time view
    // reports the name of R.id.time_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
