/*
 * Binds the chime_recording_item layout, a LinearLayout root with four TextViews, two ImageViews
 * and a CircularProgressIndicator below it, to seven public final fields. inflate creates the
 * hierarchy and defers to bind. bind resolves every id in a fixed order and throws on the first
 * one missing, so callers never see a partly filled instance. The three-argument inflate lets a
 * caller inflate against a parent without attaching to it.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import cz.dorvezo.gui.softphone.R;

public final class ChimeRecordingItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mainTextView;

  @NonNull
  public final TextView secondaryTextView;

  @NonNull
  public final TextView expiryDateView;

  @NonNull
  public final TextView downloadView;

  @NonNull
  public final ImageView downloadRecordingView;

  /**
   * Must be a CircularProgressIndicator or a subclass of it; a plain ProgressBar under
   * download_progress would fail the cast in bind with ClassCastException.
   */
  @NonNull
  public final CircularProgressIndicator downloadProgress;

  @NonNull
  public final ImageView playRecordingView;

  private ChimeRecordingItemBinding(@NonNull LinearLayout rootView, @NonNull TextView mainTextView, @NonNull TextView secondaryTextView, @NonNull TextView expiryDateView, @NonNull TextView downloadView, @NonNull ImageView downloadRecordingView, @NonNull CircularProgressIndicator downloadProgress, @NonNull ImageView playRecordingView) {
    this.rootView = rootView;
    this.mainTextView = mainTextView;
    this.secondaryTextView = secondaryTextView;
    this.expiryDateView = expiryDateView;
    this.downloadView = downloadView;
    this.downloadRecordingView = downloadRecordingView;
    this.downloadProgress = downloadProgress;
    this.playRecordingView = playRecordingView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeRecordingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false, parent is used only to build the root's layout params. With true,
   * the root is also added through addView, which needs parent to be non-null.
   */
  @NonNull
  public static ChimeRecordingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_recording_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeRecordingItemBinding bind(@NonNull View rootView) {
    // id keeps the most recent id tried, so the error path after the labelled block can name the
    // view whose lookup returned null.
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

      id = R.id.expiry_date_view;
      TextView expiryDateView = ViewBindings.findChildViewById(rootView, id);
      if (expiryDateView == null) {
        break missingId;
      }

      id = R.id.download_view;
      TextView downloadView = ViewBindings.findChildViewById(rootView, id);
      if (downloadView == null) {
        break missingId;
      }

      id = R.id.download_recording_view;
      ImageView downloadRecordingView = ViewBindings.findChildViewById(rootView, id);
      if (downloadRecordingView == null) {
        break missingId;
      }

      id = R.id.download_progress;
      CircularProgressIndicator downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.play_recording_view;
      ImageView playRecordingView = ViewBindings.findChildViewById(rootView, id);
      if (playRecordingView == null) {
        break missingId;
      }

      // Reached after all seven lookups succeed. The root cast to LinearLayout comes last and
      // throws ClassCastException if the layout's root is another type.
      return new ChimeRecordingItemBinding((LinearLayout) rootView, mainTextView, secondaryTextView, expiryDateView, downloadView, downloadRecordingView, downloadProgress, playRecordingView);
    }
    // If download_progress is absent, five lookups succeed and the sixth breaks out.
    // getResourceName then turns R.id.download_progress into its full package:id/download_progress
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
