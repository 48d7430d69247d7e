/*
 * Builds a fixed 2x2 grid of thumbnail views once and reuses it for every message. showAttachment
 * shows one thumbnail per attachment up to four and hides the rest, and hides the whole second row
 * when two or fewer are shown. The progress methods pass through to the matching thumbnail, or to
 * all of them.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * The pictures and videos of a message in a grid of up to 2x2 thumbnails; when there are more, the last one
 * tells how many more there are. The thumbnail slots are numbered from 1.
 */
public class GraphicAttachment extends LinearLayout {
    private static final int MAX_THUMBS = 4;

    /**
     * Filled in row-major order as row * 2 + column, so indexes 0 and 1 are the top row and 2 and
     * 3 the bottom row.
     */
    private final AttachmentThumbView[] mThumbs = new AttachmentThumbView[MAX_THUMBS];
    private final LinearLayout[] mRows = new LinearLayout[2];

    public GraphicAttachment(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < mRows.length; row++) {
            mRows[row] = new LinearLayout(context);
            mRows[row].setOrientation(HORIZONTAL);
            addView(mRows[row], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            for (int column = 0; column < 2; column++) {
                final AttachmentThumbView thumb = new AttachmentThumbView(context, null);
                final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(AttachmentConstant.ATTACHMENT_MARGIN, AttachmentConstant.ATTACHMENT_MARGIN,
                        AttachmentConstant.ATTACHMENT_MARGIN, AttachmentConstant.ATTACHMENT_MARGIN);
                mRows[row].addView(thumb, lp);
                mThumbs[row * 2 + column] = thumb;
            }
        }
    }

    public void showAttachment(MessageEvent messageEvent) {
        final int count = messageEvent.getAttachmentCount();
        // Direction value 2 is the one treated as outgoing here, and loadThumb receives the
        // opposite flag.
        final boolean outgoing = messageEvent.getDirection() == 2;
        for (int i = 0; i < MAX_THUMBS; i++) {
            final AttachmentThumbView thumb = mThumbs[i];
            if (i >= count) {
                thumb.setVisibility(GONE);
                continue;
            }
            thumb.setVisibility(VISIBLE);
            thumb.loadThumb(messageEvent.getAttachmentAt(i), !outgoing);
            // Only the fourth slot shows the overlay, and only when there are more than four
            // attachments; e.g. 7 attachments show the first four and pass the full count 7 to
            // showOverlay.
            if (i == MAX_THUMBS - 1 && count > MAX_THUMBS) {
                thumb.showOverlay(count);
            } else {
                // a reused thumbnail may still show the overlay of another message
                thumb.findViewById(R.id.thumb_overlay).setVisibility(GONE);
                thumb.findViewById(R.id.thumb_count).setVisibility(GONE);
            }
        }
        // The second row is gone for one or two attachments, so an empty row takes no space.
        mRows[1].setVisibility(count > 2 ? VISIBLE : GONE);
    }

    public void setProgress(int slot, long total, long progress) {
        // Slots outside 1..4 are ignored; slot 1 maps to mThumbs[0].
        if (slot >= 1 && slot <= MAX_THUMBS) mThumbs[slot - 1].setProgress(total, progress);
    }

    public void showProgress(boolean show) {
        for (AttachmentThumbView thumb : mThumbs) thumb.showProgress(show);
    }

    public void clearProgress() {
        // Every thumbnail gets a total and progress of 0, hidden ones included.
        for (AttachmentThumbView thumb : mThumbs) thumb.setProgress(0, 0);
    }
}
