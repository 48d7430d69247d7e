/*
 * Binds one tile of the chime_attendee_tile_item layout under a FrameLayout root. The tile holds a
 * VideoStreamView, a highlight view, top and bottom shadow views, a name label, a mic icon and a
 * SignalIndicatorView. bind resolves these seven children in a fixed order and builds the binding
 * only when all are present; otherwise it throws, naming the first absent view. Callers then reach
 * each child directly through the public final fields.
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

public final class ChimeAttendeeTileItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final VideoStreamView videoTileView;

  /**
   * Typed as plain View, so any view class placed under this id is accepted.
   */
  @NonNull
  public final View activeStateHighlight;

  @NonNull
  public final View attendeeTileTopShadow;

  @NonNull
  public final View attendeeTileBottomShadow;

  @NonNull
  public final TextView attendeeNameView;

  @NonNull
  public final ImageView micView;

  @NonNull
  public final SignalIndicatorView signalIndicatorView;

  private ChimeAttendeeTileItemBinding(@NonNull FrameLayout rootView, @NonNull VideoStreamView videoTileView, @NonNull View activeStateHighlight, @NonNull View attendeeTileTopShadow, @NonNull View attendeeTileBottomShadow, @NonNull TextView attendeeNameView, @NonNull ImageView micView, @NonNull SignalIndicatorView signalIndicatorView) {
    this.rootView = rootView;
    this.videoTileView = videoTileView;
    this.activeStateHighlight = activeStateHighlight;
    this.attendeeTileTopShadow = attendeeTileTopShadow;
    this.attendeeTileBottomShadow = attendeeTileBottomShadow;
    this.attendeeNameView = attendeeNameView;
    this.micView = micView;
    this.signalIndicatorView = signalIndicatorView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeAttendeeTileItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the tile is inflated without parent layout parameters and left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeAttendeeTileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here lets the inflater apply its layout parameters; attaching is left to the
    // addView below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.chime_attendee_tile_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeAttendeeTileItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, each storing its id first, and the first absent child ends the
    // block with a break that leaves id on that child. A tile missing only mic_view stops at the
    // sixth lookup, so signal_indicator_view is not searched.
    missingId: {
      id = R.id.video_tile_view;
      // The found view is cast to the declared type, so a view of another class under this id
      // fails with ClassCastException rather than the missing-view error.
      VideoStreamView videoTileView = ViewBindings.findChildViewById(rootView, id);
      if (videoTileView == null) {
        break missingId;
      }

      id = R.id.active_state_highlight;
      View activeStateHighlight = ViewBindings.findChildViewById(rootView, id);
      if (activeStateHighlight == null) {
        break missingId;
      }

      id = R.id.attendee_tile_top_shadow;
      View attendeeTileTopShadow = ViewBindings.findChildViewById(rootView, id);
      if (attendeeTileTopShadow == null) {
        break missingId;
      }

      id = R.id.attendee_tile_bottom_shadow;
      View attendeeTileBottomShadow = ViewBindings.findChildViewById(rootView, id);
      if (attendeeTileBottomShadow == null) {
        break missingId;
      }

      id = R.id.attendee_name_view;
      TextView attendeeNameView = ViewBindings.findChildViewById(rootView, id);
      if (attendeeNameView == null) {
        break missingId;
      }

      id = R.id.mic_view;
      ImageView micView = ViewBindings.findChildViewById(rootView, id);
      if (micView == null) {
        break missingId;
      }

      id = R.id.signal_indicator_view;
      SignalIndicatorView signalIndicatorView = ViewBindings.findChildViewById(rootView, id);
      if (signalIndicatorView == null) {
        break missingId;
      }

      // Reached only with all seven views non-null; the root cast requires a FrameLayout.
      return new ChimeAttendeeTileItemBinding((FrameLayout) rootView, videoTileView, activeStateHighlight, attendeeTileTopShadow, attendeeTileBottomShadow, attendeeNameView, micView, signalIndicatorView);
    }
    // The error gives the id's resource name rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
