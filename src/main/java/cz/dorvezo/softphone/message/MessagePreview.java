/*
 * Shows a preview of a message: its body text and up to four attachment thumbnails, whose views
 * are found by tags ending in an index from 0 to 3. setUpPreview stores content URIs in order. For
 * the attachment at the same index, showPreview uses the stored URI in place of the stored file's
 * URI, and clearPreview drops the URIs. Each showPreview call first hides all four thumbnail
 * containers and then shows one per attachment, so thumbnails from an earlier message never
 * remain.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessagePreview extends RelativeLayout {

    /**
     * Number of thumbnail slots; the layout must contain containers and image views tagged with
     * every index below this value.
     */
    private final int mAttachmentsDisplay = 4;
    private final ImageLoader mImageLoader;
    private final List<Uri> mPreviewUris = new ArrayList<>();

    public MessagePreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.message_preview, this);
        findViewById(R.id.preview_layout).setBackgroundColor(Theme.getColor("@message_bottom_container_background"));
        mImageLoader = new ImageLoader(Glide.with(context));
    }

    private void resetVisibility() {
        for (int i = 0; i < mAttachmentsDisplay; i++) {
            ((CardView) findViewWithTag("message_preview_attachment_container" + i)).setVisibility(View.GONE);
        }
    }

    public void showProgress(boolean show) {
        findViewById(R.id.message_preview_progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showPreview(MessageEvent event) {
        resetVisibility();
        ((TextView) findViewById(R.id.message_preview_text)).setText(event.getBody());

        int attachmentCount = event.getAttachmentCount();
        for (int i = 0; i < attachmentCount; i++) {
            EventAttachment eventAttachment = event.getAttachmentAt(i);
            // A stored URI is used only when one exists at this index; otherwise null makes
            // loadMediaContent fall back to the file storage URI.
            Uri previewUri = !mPreviewUris.isEmpty() && i < mPreviewUris.size() ? mPreviewUris.get(i) : null;
            ImageView attachmentView = (ImageView) findViewWithTag("message_preview_attachment" + i);
            CardView containerView = (CardView) findViewWithTag("message_preview_attachment_container" + i);
            loadMediaContent(eventAttachment, previewUri, attachmentView);
            containerView.setVisibility(View.VISIBLE);
            // Stops after the fourth slot, so further attachments get no thumbnail and tag lookups
            // never go past index 3.
            if (i == mAttachmentsDisplay - 1) {
                break;
            }
        }
    }

    public void setUpPreview(Collection<GalleryItem> items) {
        // Replaces the list rather than appending, so URIs from an earlier selection cannot shift
        // onto this message's attachments.
        clearPreview();
        for (GalleryItem item : items) {
            mPreviewUris.add(item.getUri());
        }
    }

    public void clearPreview() {
        mPreviewUris.clear();
    }

    private void loadMediaContent(EventAttachment eventAttachment, Uri previewUri, ImageView attachmentView) {
        // When content is not available or is not an image or video, any pending load into the
        // view is cleared and a placeholder is shown instead.
        if (!eventAttachment.isContentAvailable() || !(eventAttachment.isImage() || eventAttachment.isVideo())) {
            mImageLoader.clearPreview(attachmentView);
            attachmentView.setImageDrawable(MediaUtils.getAttachmentPlaceholder(eventAttachment, null, 1));
        } else {
            // Images and videos load as square thumbnails with LOCAL_PREVIEW_DIM on each side.
            Uri contentUri = previewUri == null ? FileStorageManager.getInstance().getUri(eventAttachment.getContent()) : previewUri;
            Size previewSize = new Size(MediaUtils.LOCAL_PREVIEW_DIM, MediaUtils.LOCAL_PREVIEW_DIM);
            mImageLoader.loadPreview(contentUri, MediaUtils.getMediaPlaceHolder(eventAttachment.isImage()), attachmentView, previewSize, null, (resource, model) -> { });
        }
    }
}
