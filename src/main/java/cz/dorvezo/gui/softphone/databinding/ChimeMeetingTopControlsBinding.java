/*
 * Gives typed access to the four MaterialButton children of the chime_meeting_top_controls layout,
 * whose root must be a LinearLayout. Instances come from inflate, which builds the views and
 * forwards the root to bind, or from bind on an existing hierarchy; bind either fills all four
 * fields or throws.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import cz.dorvezo.gui.softphone.R;

public final class ChimeMeetingTopControlsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton groupButton;

  @NonNull
  public final MaterialButton gridButton;

  @NonNull
  public final MaterialButton speakerViewButton;

  @NonNull
  public final MaterialButton chatButton;

  private ChimeMeetingTopControlsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton groupButton, @NonNull MaterialButton gridButton, @NonNull MaterialButton speakerViewButton, @NonNull MaterialButton chatButton) {
    this.rootView = rootView;
    this.groupButton = groupButton;
    this.gridButton = gridButton;
    this.speakerViewButton = speakerViewButton;
    this.chatButton = chatButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingTopControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaches through addView after inflating, instead of through LayoutInflater's attachToRoot, so
   * root keeps pointing at the layout's own LinearLayout. When attachToParent is true, parent must
   * be non-null.
   */
  @NonNull
  public static ChimeMeetingTopControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_meeting_top_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingTopControlsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.group_button;
      MaterialButton groupButton = ViewBindings.findChildViewById(rootView, id);
      if (groupButton == null) {
        break missingId;
      }

      id = R.id.grid_button;
      MaterialButton gridButton = ViewBindings.findChildViewById(rootView, id);
      if (gridButton == null) {
        break missingId;
      }

      id = R.id.speaker_view_button;
      MaterialButton speakerViewButton = ViewBindings.findChildViewById(rootView, id);
      if (speakerViewButton == null) {
        break missingId;
      }

      id = R.id.chat_button;
      MaterialButton chatButton = ViewBindings.findChildViewById(rootView, id);
      if (chatButton == null) {
        break missingId;
      }

      return new ChimeMeetingTopControlsBinding((LinearLayout) rootView, groupButton, gridButton, speakerViewButton, chatButton);
    }
    // If only chat_button is missing, three lookups succeed, the fourth breaks out, and the
    // message ends with the resource name for chat_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
