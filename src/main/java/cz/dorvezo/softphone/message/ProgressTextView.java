/*
 * Lays out one message bubble as a vertical stack built in code: an attachment view, hidden until
 * an attachment is shown, above a text view. Callers either call showAttachment (with
 * adjustDocViewDimensions for its width) or adjustTextViewDimensions. The second hides the
 * attachment view again and caps the text width, so a reused bubble drops the previous message's
 * attachment.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * Content of a message bubble: the attachments of the message (with their transfer progress) above its text.
 */
public class ProgressTextView extends LinearLayout {

    public interface OnDownloadStartListener {
        void onDownloadRequested(long localId, List<Long> fileIds, boolean returnOnResponse);
    }

    private final AttachmentView mAttachmentView;
    private final TextView mTextView;

    public ProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mAttachmentView = new AttachmentView(context, null);
        mAttachmentView.setVisibility(GONE);
        mTextView = new TextView(context);
        // Web addresses, e-mail addresses and phone numbers in the text become tappable links,
        // drawn in the color given to setLinkColor.
        mTextView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        mTextView.setTextIsSelectable(false);
        addView(mAttachmentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text) {
        mTextView.setText(text);
        // Null or empty text hides the text view, so an attachment-only message shows no empty
        // line under the attachment.
        mTextView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setLinkColor(int color) {
        mTextView.setLinkTextColor(color);
    }

    public void showAttachment(MessageEvent messageEvent, int chatItemPosition) {
        mAttachmentView.setVisibility(VISIBLE);
        mAttachmentView.showAttachment(messageEvent, chatItemPosition);
    }

    public void adjustDocViewDimensions(int width) {
        mAttachmentView.adjustDocViewDimensions(width);
    }

    public void adjustTextViewDimensions(int maxWidth) {
        mAttachmentView.setVisibility(GONE);
        mTextView.setMaxWidth(maxWidth);
    }
}
