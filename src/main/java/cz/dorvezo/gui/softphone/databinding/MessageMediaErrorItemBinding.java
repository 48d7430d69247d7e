/*
 * Binds one media error list item: a LinearLayoutCompat root with two text views for the file name
 * and size and two image views for a preview and a type icon. The inflate overloads create the
 * tree and pass its root to bind. bind looks up the four ids in order and returns a binding only
 * if all are found. Otherwise it throws a NullPointerException naming the first missing id.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class MessageMediaErrorItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final ImageView mediaPreview;

  @NonNull
  public final ImageView mediaTypeIcon;

  private MessageMediaErrorItemBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull TextView fileName, @NonNull TextView fileSize, @NonNull ImageView mediaPreview,
      @NonNull ImageView mediaTypeIcon) {
    this.rootView = rootView;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.mediaPreview = mediaPreview;
    this.mediaTypeIcon = mediaTypeIcon;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageMediaErrorItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached item. With a null parent, the root's layout attributes are not resolved,
    // so a list adapter would usually pass its parent through the three-argument form instead.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageMediaErrorItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so bind gets the item's own root. addView runs only on
    // request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.message_media_error_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageMediaErrorItemBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so after a break it names the view that was not found. For
    // example, if only media_type_icon is absent, the message ends with id/media_type_icon.
    missingId: {
      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.file_size;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
        break missingId;
      }

      id = R.id.media_preview;
      ImageView mediaPreview = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreview == null) {
        break missingId;
      }

      id = R.id.media_type_icon;
      ImageView mediaTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (mediaTypeIcon == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed. A root of another class then throws
      // a ClassCastException here.
      return new MessageMediaErrorItemBinding((LinearLayoutCompat) rootView, fileName, fileSize,
          mediaPreview, mediaTypeIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
