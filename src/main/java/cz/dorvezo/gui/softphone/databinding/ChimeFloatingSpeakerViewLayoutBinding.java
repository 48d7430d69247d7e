/*
 * Gathers the views of a floating speaker overlay: a FrameLayout container, a VideoStreamView for
 * video, a shadow view and a name label. inflate places the layout's views into a required parent
 * and binds on that parent. The root is therefore the caller's container, and floatingSpeakerRoot
 * is a separate child found beneath it. bind checks the four ids in a fixed order and stops at the
 * first one that is absent.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.data.VideoStreamView;

public final class ChimeFloatingSpeakerViewLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Found by id beneath rootView, so it is a different object from the root that getRoot returns.
   */
  @NonNull
  public final FrameLayout floatingSpeakerRoot;

  /**
   * VideoStreamView is a project widget type; the lookup fails with ClassCastException if the view
   * under this id is of another class.
   */
  @NonNull
  public final VideoStreamView floatingSpeakerVideoView;

  @NonNull
  public final View floatingSpeakerVideoShadow;

  @NonNull
  public final TextView floatingSpeakerNameView;

  private ChimeFloatingSpeakerViewLayoutBinding(@NonNull View rootView, @NonNull FrameLayout floatingSpeakerRoot, @NonNull VideoStreamView floatingSpeakerVideoView, @NonNull View floatingSpeakerVideoShadow, @NonNull TextView floatingSpeakerNameView) {
    this.rootView = rootView;
    this.floatingSpeakerRoot = floatingSpeakerRoot;
    this.floatingSpeakerVideoView = floatingSpeakerVideoView;
    this.floatingSpeakerVideoShadow = floatingSpeakerVideoShadow;
    this.floatingSpeakerNameView = floatingSpeakerNameView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeFloatingSpeakerViewLayoutBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // A null parent is rejected before inflation, because parent becomes the binding's root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.chime_floating_speaker_view_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static ChimeFloatingSpeakerViewLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.floating_speaker_root;
      FrameLayout floatingSpeakerRoot = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerRoot == null) {
        break missingId;
      }

      // The video view is checked second; if the container is also absent, the container's id is
      // reported instead.
      id = R.id.floating_speaker_video_view;
      VideoStreamView floatingSpeakerVideoView = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerVideoView == null) {
        break missingId;
      }

      id = R.id.floating_speaker_video_shadow;
      // Typed only as View, so a view of any class under this id satisfies the lookup.
      View floatingSpeakerVideoShadow = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerVideoShadow == null) {
        break missingId;
      }

      id = R.id.floating_speaker_name_view;
      TextView floatingSpeakerNameView = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerNameView == null) {
        break missingId;
      }

      return new ChimeFloatingSpeakerViewLayoutBinding(rootView, floatingSpeakerRoot, floatingSpeakerVideoView, floatingSpeakerVideoShadow, floatingSpeakerNameView);
    }
    // Reached only through a break, with id naming the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
