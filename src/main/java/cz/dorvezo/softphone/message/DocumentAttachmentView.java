/*
 * Builds its layout in code: an icon on the left and a vertical column holding the name and size
 * texts, with one padding dimension used both around the view and between the icon and the texts.
 * showAttachment fills the icon and texts again on every call, so one view can be rebound to
 * different attachments. adjustDocViewDimensions can later resize the icon square in place.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.theme.Theme;

/**
 * An attachment that is not a picture or a video (a document, a recording): its type icon, file name and size.
 */
public class DocumentAttachmentView extends LinearLayout {
    private final ImageView mIconView;
    private final TextView mNameView;
    private final TextView mSizeView;

    public DocumentAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        final int padding = AndroidUtil.getDimension(R.dimen.attach_doc_padding);
        setPadding(padding, padding, padding, padding);

        final int iconSize = AndroidUtil.getDimension(R.dimen.attachment_preview_size);
        mIconView = new ImageView(context);
        // The icon starts as a square of the preview dimension; adjustDocViewDimensions later
        // changes these same layout params rather than replacing them.
        addView(mIconView, new LayoutParams(iconSize, iconSize));

        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPaddingRelative(padding, 0, 0, 0);
        mNameView = new TextView(context);
        mNameView.setMaxLines(2);
        // Names longer than two lines are cut in the middle, so both the start and the end of the
        // name stay visible.
        mNameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        mSizeView = new TextView(context);
        texts.addView(mNameView);
        texts.addView(mSizeView);
        addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void showAttachment(EventAttachment attachment, boolean outbound, int position) {
        // The position is stored as the view tag, replacing whatever tag an earlier call left.
        setTag(position);
        mIconView.setImageDrawable(MediaUtils.getAttachmentPlaceholder(attachment, null, 1));
        final String name = attachment.getOriginalFilename();
        // Name fallback order is the original file name, then the content file's name when content
        // exists, then the content type; e.g. an empty original name with null content shows the
        // content type.
        mNameView.setText(TextUtils.isEmpty(name)
                ? (attachment.getContent() != null ? attachment.getContent().getName() : attachment.getContentType()) : name);
        // Size fallback is the declared content length when positive, then the content file's
        // length, then 0; a result of 0 hides the size line instead of showing zero bytes.
        final long length = attachment.getContentLength() > 0 ? attachment.getContentLength()
                : attachment.getContent() != null ? attachment.getContent().length() : 0;
        mSizeView.setText(length > 0 ? Formatter.formatShortFileSize(getContext(), length) : "");
        mSizeView.setVisibility(length > 0 ? VISIBLE : GONE);
        // A null theme colour leaves both text colours as they were.
        final Integer color = Theme.getColor(outbound ? "@message_sent_text2" : "@message_received_text");
        if (color != null) {
            mNameView.setTextColor(color);
            mSizeView.setTextColor(color);
        }
    }

    public void adjustDocViewDimensions(int iwh) {
        // Zero or negative sizes are ignored, so the icon keeps its current size.
        if (iwh <= 0) return;
        mIconView.getLayoutParams().width = iwh;
        mIconView.getLayoutParams().height = iwh;
        mIconView.requestLayout();
    }
}
