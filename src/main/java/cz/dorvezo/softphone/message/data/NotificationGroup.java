/*
 * Holds one conversation's notification. The inbox style, title, stream and party stay fixed,
 * while a counter of unread messages starts at 1 for the message that created the group and grows
 * with incrementCount. getText turns that counter into the line that is shown.
 */
package cz.dorvezo.softphone.message.data;

import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * The unread messages of one conversation gathered into one notification of a notification group.
 */
public class NotificationGroup {
    private final NotificationCompat.InboxStyle mStyle;
    private final String mTitle;
    private final String mText;
    private final String mStreamKey;
    private final StreamParty mStreamParty;
    private int mCount = 1;

    public NotificationGroup(NotificationCompat.InboxStyle style, String title, String text, String streamKey,
                             StreamParty streamParty) {
        mStyle = style;
        mTitle = title;
        mText = text;
        mStreamKey = streamKey;
        mStreamParty = streamParty;
    }

    public void incrementCount() {
        mCount++;
    }

    public NotificationCompat.InboxStyle getStyle() {
        return mStyle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        // A single message shows its own text; more than one shows the plural count string
        // instead. For example, two incrementCount calls give a count of 3, which picks the
        // quantity form for 3 and passes 3 as its argument.
        return mCount == 1 ? mText
                : AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, mCount, mCount);
    }

    public String getStreamKey() {
        return mStreamKey;
    }

    public StreamParty getStreamParty() {
        return mStreamParty;
    }
}
