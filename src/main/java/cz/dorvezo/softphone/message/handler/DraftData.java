package cz.dorvezo.softphone.message.handler;

import java.util.ArrayList;

import cz.dorvezo.softphone.message.data.GalleryItem;

/**
 * A saved draft of a conversation: its text and attachments.
 */
public class DraftData {
    private final String mBody;
    private final ArrayList<GalleryItem> mAttachments;

    public DraftData(String body, ArrayList<GalleryItem> attachments) {
        mBody = body;
        mAttachments = attachments;
    }

    public String getBody() {
        return mBody;
    }
}
