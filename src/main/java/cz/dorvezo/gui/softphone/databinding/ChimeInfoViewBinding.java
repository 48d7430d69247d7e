/*
 * Binds a main text, a secondary text and an icon, which are inflated into an existing parent
 * container. inflate adds the layout's views to parent and binds on parent, so the parent is the
 * root that getRoot returns. bind checks the three ids in order and throws an exception naming the
 * first one that is absent.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeInfoViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView mainTextView;

  @NonNull
  public final TextView secondaryTextView;

  @NonNull
  public final ImageView iconView;

  private ChimeInfoViewBinding(@NonNull View rootView, @NonNull TextView mainTextView, @NonNull TextView secondaryTextView, @NonNull ImageView iconView) {
    this.rootView = rootView;
    this.mainTextView = mainTextView;
    this.secondaryTextView = secondaryTextView;
    this.iconView = iconView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeInfoViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Explicit check, because the parent both receives the views and becomes the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaching form of inflate; its result is dropped because parent is already in hand.
    inflater.inflate(R.layout.chime_info_view, parent);
    return bind(parent);
  }

  @NonNull
  public static ChimeInfoViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.main_text_view;
      TextView mainTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainTextView == null) {
        break missingId;
      }

      id = R.id.secondary_text_view;
      TextView secondaryTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryTextView == null) {
        break missingId;
      }

      // The edit view binding looks up the same icon_view id; each binding searches only beneath
      // its own root.
      id = R.id.icon_view;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      // rootView is not cast, so any View that holds these three children is accepted.
      return new ChimeInfoViewBinding(rootView, mainTextView, secondaryTextView, iconView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
