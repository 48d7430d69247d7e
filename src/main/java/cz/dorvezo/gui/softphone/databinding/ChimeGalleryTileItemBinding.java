/*
 * Binds one video gallery tile. Its FrameLayout root contains a tile container, a video stream
 * view, highlight and shadow overlays, the attendee name, two mic icons and a signal indicator.
 * The inflate overloads produce the tile's own root, attach it to a parent only on request, and
 * pass it to bind. bind looks up nine children in a fixed order, with id always naming the one
 * being checked. It either builds the binding or throws a NullPointerException naming the first
 * missing child.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.data.VideoStreamView;
import cz.dorvezo.softphone.chime.widget.SignalIndicatorView;

public final class ChimeGalleryTileItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout galleryTileContainerView;

  /**
   * VideoStreamView comes from the project's own package; a view of another class under this id
   * fails the lookup with ClassCastException.
   */
  @NonNull
  public final VideoStreamView galleryVideoTileView;

  /**
   * Fields typed as plain View accept any view class, so bind checks only that these views are
   * present.
   */
  @NonNull
  public final View galleryActiveStateHighlight;

  @NonNull
  public final View galleryTileTopShadow;

  @NonNull
  public final View galleryTileBottomShadow;

  @NonNull
  public final TextView galleryAttendeeNameView;

  /**
   * Two separate mic icons are required, one under gallery_mic_view_video and one under
   * gallery_mic_view_audio; bind fails if either is missing.
   */
  @NonNull
  public final ImageView galleryMicViewVideo;

  @NonNull
  public final ImageView galleryMicViewAudio;

  /**
   * SignalIndicatorView is a project widget and is looked up last, so it is reported only when all
   * eight earlier children exist.
   */
  @NonNull
  public final SignalIndicatorView gallerySignalIndicatorView;

  private ChimeGalleryTileItemBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout galleryTileContainerView, @NonNull VideoStreamView galleryVideoTileView, @NonNull View galleryActiveStateHighlight, @NonNull View galleryTileTopShadow, @NonNull View galleryTileBottomShadow, @NonNull TextView galleryAttendeeNameView, @NonNull ImageView galleryMicViewVideo, @NonNull ImageView galleryMicViewAudio, @NonNull SignalIndicatorView gallerySignalIndicatorView) {
    this.rootView = rootView;
    this.galleryTileContainerView = galleryTileContainerView;
    this.galleryVideoTileView = galleryVideoTileView;
    this.galleryActiveStateHighlight = galleryActiveStateHighlight;
    this.galleryTileTopShadow = galleryTileTopShadow;
    this.galleryTileBottomShadow = galleryTileBottomShadow;
    this.galleryAttendeeNameView = galleryAttendeeNameView;
    this.galleryMicViewVideo = galleryMicViewVideo;
    this.galleryMicViewAudio = galleryMicViewAudio;
    this.gallerySignalIndicatorView = gallerySignalIndicatorView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeGalleryTileItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload that returns a detached tile for the caller to attach itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeGalleryTileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only for layout params; attaching here would make inflate return parent
    // instead of the tile root.
    View root = inflater.inflate(R.layout.chime_gallery_tile_item, parent, false);
    // attachToParent true with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeGalleryTileItemBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so that after a break the error message can name the
    // view that was missing.
    int id;
    missingId: {
      // Example: if gallery_tile_container_view exists but gallery_video_tile_view does not, the
      // second check breaks with id set to the video tile id, and the exception text ends in that
      // id's resource name.
      id = R.id.gallery_tile_container_view;
      FrameLayout galleryTileContainerView = ViewBindings.findChildViewById(rootView, id);
      if (galleryTileContainerView == null) {
        break missingId;
      }

      id = R.id.gallery_video_tile_view;
      VideoStreamView galleryVideoTileView = ViewBindings.findChildViewById(rootView, id);
      if (galleryVideoTileView == null) {
        break missingId;
      }

      id = R.id.gallery_active_state_highlight;
      View galleryActiveStateHighlight = ViewBindings.findChildViewById(rootView, id);
      if (galleryActiveStateHighlight == null) {
        break missingId;
      }

      id = R.id.gallery_tile_top_shadow;
      View galleryTileTopShadow = ViewBindings.findChildViewById(rootView, id);
      if (galleryTileTopShadow == null) {
        break missingId;
      }

      id = R.id.gallery_tile_bottom_shadow;
      View galleryTileBottomShadow = ViewBindings.findChildViewById(rootView, id);
      if (galleryTileBottomShadow == null) {
        break missingId;
      }

      id = R.id.gallery_attendee_name_view;
      TextView galleryAttendeeNameView = ViewBindings.findChildViewById(rootView, id);
      if (galleryAttendeeNameView == null) {
        break missingId;
      }

      id = R.id.gallery_mic_view_video;
      ImageView galleryMicViewVideo = ViewBindings.findChildViewById(rootView, id);
      if (galleryMicViewVideo == null) {
        break missingId;
      }

      id = R.id.gallery_mic_view_audio;
      ImageView galleryMicViewAudio = ViewBindings.findChildViewById(rootView, id);
      if (galleryMicViewAudio == null) {
        break missingId;
      }

      id = R.id.gallery_signal_indicator_view;
      SignalIndicatorView gallerySignalIndicatorView = ViewBindings.findChildViewById(rootView, id);
      if (gallerySignalIndicatorView == null) {
        break missingId;
      }

      // rootView must itself be a FrameLayout for this cast to succeed; the nine children are
      // found beneath it.
      return new ChimeGalleryTileItemBinding((FrameLayout) rootView, galleryTileContainerView, galleryVideoTileView, galleryActiveStateHighlight, galleryTileTopShadow, galleryTileBottomShadow, galleryAttendeeNameView, galleryMicViewVideo, galleryMicViewAudio, gallerySignalIndicatorView);
    }
    // getResourceName gives the full package:type/entry form of the id for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
