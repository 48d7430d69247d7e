/*
 * Shows one message attachment as a square thumbnail with rounded corners, plus an optional
 * progress bar and an overlay with an extra-item count. The constructor inflates the layout, hides
 * the overlay and count, and builds an image loader and a rounded-corner transform from a
 * dimension resource. loadThumb either passes the full content file or the network thumbnail to
 * the loader, or shows a placeholder drawable. Both paths first size the image view to THUMB_SIZE.
 * setProgress and showProgress drive the progress bar separately from image loading.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.imageloader.transform.Rounded;
import cz.dorvezo.imageloader.transform.Transform;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.softphone.util.MediaUtils;

import java.io.File;

public class AttachmentThumbView extends FrameLayout {
    private final ImageView mThumbView;
    private final ProgressBar mProgressBar;

    private final ImageLoader mImageLoader;
    private final Transform<Bitmap> mPreviewTransform;

    public AttachmentThumbView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.attachment_thumb_view, this);

        mThumbView = findViewById(R.id.thumb_view);
        mProgressBar = findViewById(R.id.thumb_progress_bar);

        // Overlay and count start hidden, and only showOverlay makes them visible; nothing here
        // hides them again.
        findViewById(R.id.thumb_overlay).setVisibility(View.GONE);
        findViewById(R.id.thumb_count).setVisibility(View.GONE);

        mImageLoader = new ImageLoader(Glide.with(context));
        int roundRadius = (int) AndroidUtil.getResources().getDimension(R.dimen.multi_media_message_bg_radius);
        mPreviewTransform = new Rounded(roundRadius, roundRadius, roundRadius, roundRadius);
    }

    public void showOverlay(int overlayCount) {
        findViewById(R.id.thumb_overlay).setVisibility(View.VISIBLE);

        TextView thumbCount = findViewById(R.id.thumb_count);
        thumbCount.setVisibility(View.VISIBLE);
        // The number shown is overlayCount minus 4, so an overlayCount of 7 formats thumb_count
        // with 3.
        thumbCount.setText(AndroidUtil.getResources().getString(R.string.thumb_count, overlayCount - 4));
    }

    public void setProgress(long total, long progress) {
        // Example: 250 of 1000 sets the bar to 25. The product is computed in long before the int
        // cast. Once progress reaches total the bar keeps its last value, except that zero of zero
        // resets it to 0.
        if (progress < total) {
            mProgressBar.setProgress((int) (progress * 100 / total));
        } else if (total == 0 && progress == 0) {
            mProgressBar.setProgress(0);
        }
    }

    public void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? VISIBLE : GONE);
    }

    public void loadThumb(EventAttachment attachment, boolean useLocalThumb) {
        loadMediaContent(attachment, mThumbView, useLocalThumb);
    }

    private void loadMediaContent(EventAttachment attachment,
                                  ImageView imageView,
                                  boolean useLocalThumb) {
        // Makes the view visible and sized before loading. The loader callback repeats this
        // whether or not the load succeeded.
        updateView(imageView, 1);

        if (attachment.isContentAvailable() && (attachment.isImage() || attachment.isVideo())) {
            // Uses the full content when local thumbnails are not requested or the media is
            // already downloaded, and otherwise uses the network thumbnail.
            File contentFile = (!useLocalThumb || MediaUtils.isDownloaded(attachment)) ?
                    attachment.getContent() :
                    attachment.getNetworkThumbnail();
            mImageLoader.loadPreview(contentFile,
                    MediaUtils.getMediaPlaceHolder(attachment.isImage()),
                    imageView,
                    new Size(MediaUtils.LOCAL_PREVIEW_DIM, MediaUtils.LOCAL_PREVIEW_DIM),
                    mPreviewTransform,
                    (view, success) -> updateView(view, 1));
        } else {
            // Clears the loader's preview for this view before the placeholder drawable is set.
            mImageLoader.clearPreview(imageView);
            imageView.setImageDrawable(getAttachmentPlaceholder(attachment, mPreviewTransform, 1));
        }
    }

    private Drawable getAttachmentPlaceholder(EventAttachment attachment, Transform<Bitmap> transform, int viewMode) {
        return MediaUtils.getAttachmentPlaceholder(attachment, transform, viewMode);
    }

    /**
     * Synchronized on this view instance, so concurrent calls on one thumb run one at a time.
     */
    private synchronized void updateView(ImageView imageView, int viewMode) {
        imageView.setVisibility(VISIBLE);
        adjustDimensions(imageView, viewMode);
    }

    private void adjustDimensions(ImageView imageView, int mode) {
        // The side is THUMB_SIZE times mode. Every call here passes 1, so both width and height
        // equal THUMB_SIZE.
        int iwh = AttachmentConstant.THUMB_SIZE * mode;
        imageView.getLayoutParams().width = iwh;
        imageView.getLayoutParams().height = iwh;
    }
}
