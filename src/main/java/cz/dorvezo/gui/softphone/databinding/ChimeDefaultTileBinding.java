/*
 * Binds the tile icon container and its image inside a parent that the tile layout is inflated
 * straight into. inflate adds the layout's views to parent and then calls bind on parent itself,
 * so the binding's root is that parent rather than a new view. bind throws a message naming the
 * first required child it cannot find.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeDefaultTileBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout tileIconLayout;

  @NonNull
  public final ImageView tileIconView;

  private ChimeDefaultTileBinding(@NonNull View rootView, @NonNull FrameLayout tileIconLayout, @NonNull ImageView tileIconView) {
    this.rootView = rootView;
    this.tileIconLayout = tileIconLayout;
    this.tileIconView = tileIconView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeDefaultTileBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Explicit null check despite @NonNull: without a parent the inflated views would have no
    // container, and bind would have no root to search.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This form of inflate attaches the inflated views to parent; its return value is not needed
    // because parent is the root handed to bind.
    inflater.inflate(R.layout.chime_default_tile, parent);
    return bind(parent);
  }

  @NonNull
  public static ChimeDefaultTileBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tile_icon_layout;
      FrameLayout tileIconLayout = ViewBindings.findChildViewById(rootView, id);
      if (tileIconLayout == null) {
        break missingId;
      }

      id = R.id.tile_icon_view;
      ImageView tileIconView = ViewBindings.findChildViewById(rootView, id);
      if (tileIconView == null) {
        break missingId;
      }

      // No cast is made here, unlike bindings with a typed root, so any View that contains both
      // children can serve as root.
      return new ChimeDefaultTileBinding(rootView, tileIconLayout, tileIconView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
