package cz.dorvezo.softphone.message;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * Sizes of the attachment grid of a message, in pixels.
 */
public final class AttachmentConstant {
    /** Side of one attachment thumbnail. */
    public static final int THUMB_SIZE = AndroidUtil.getDimension(R.dimen.message_item_icon_dim) * 2;
    /** Space around the thumbnails. */
    public static final int ATTACHMENT_MARGIN = AndroidUtil.getDimension(R.dimen.attach_doc_margin) / 2;

    private AttachmentConstant() {
    }
}
