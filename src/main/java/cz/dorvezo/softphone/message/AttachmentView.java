/*
 * Binds one message's attachments into either a grid of image and video thumbnails or a single
 * document view, and overlays download, upload-error and progress indicators on it. showAttachment
 * resets the layout, may start an automatic download, picks the layout and then sizes the overlay
 * and positions the shared progress bar. Two LiveData observers from the MessageHandler service
 * run while the view is attached. They push overall and per-attachment progress into the bound
 * message's views, and they read the event stored by showAttachment. Download requests go out
 * through the OnDownloadStartListener set from outside.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.handler.ContentLoadingInfo;
import cz.dorvezo.softphone.message.handler.ContentProgressInfo;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View that can visualize the attachments of a message.
 * <p>
 * Each message can have multiple attachments. The view content thus adapts its grid
 * to the actual amount of content.
 * </p>
 */
public class AttachmentView extends RelativeLayout {
    /**
     * Default side of the common progress bar; showAttachment resets the bar to this size on every
     * call before the document case enlarges it, and the centering math subtracts it.
     */
    private static final int PROGRESS_SIZE = AndroidUtil.getDimension(R.dimen.attachment_progress_size);

    public GraphicAttachment mGraphicAttachment;
    public DocumentAttachmentView mDocumentAttachmentView;
    private final ProgressBar mCommonProgressBar;
    private final View mDownloadOverlayView;
    private final ImageView mDownloadView;
    private final TextView mUploadErrorView;

    /**
     * Kept in fields so observeForever and removeObserver get the very same objects; a method
     * reference evaluated anew would be a different object and could not be removed.
     */
    private final Observer<ContentProgressInfo> progressObserver;
    private final Observer<ContentLoadingInfo> loadingObserver;

    private ProgressTextView.OnDownloadStartListener mOnDownloadStartListener;

    /**
     * Stays null until showAttachment runs; both observer callbacks return early until then.
     */
    private MessageEvent mMessageEvent;
    private final MessageHandler mMessageHandler;

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.attachment_view, this);

        mGraphicAttachment = findViewById(R.id.graphic_attachment);
        mDocumentAttachmentView = findViewById(R.id.document_attachment);
        mCommonProgressBar = findViewById(R.id.circular_progress_bar);
        mDownloadOverlayView = findViewById(R.id.download_overlay);
        mDownloadView = findViewById(R.id.download_icon);
        mUploadErrorView = findViewById(R.id.upload_error);

        progressObserver = this::updateContentProgress;
        loadingObserver = this::updateProgressVisibility;

        mMessageHandler = Application.getService(MessageHandler.class);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // observeForever ignores lifecycle, so these registrations stay active until
        // onDetachedFromWindow removes them; the two methods must stay paired.
        mMessageHandler.getContentProgress().observeForever(progressObserver);
        mMessageHandler.getContentLoading().observeForever(loadingObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mMessageHandler.getContentProgress().removeObserver(progressObserver);
        mMessageHandler.getContentLoading().removeObserver(loadingObserver);
    }

    /**
     * Binds a message: chatItemPosition is only forwarded to the document view, and direction 1 is
     * passed on as the outbound flag.
     */
    public void showAttachment(MessageEvent messageEvent, int chatItemPosition) {
        mMessageEvent = messageEvent;

        boolean outbound = messageEvent.getDirection() == 1;

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCommonProgressBar.getLayoutParams();
        // The bar's params are changed in place and applied at the end; centering and size are
        // reset first so a document layout from an earlier call does not carry over.
        layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.width = PROGRESS_SIZE;
        layoutParams.height = PROGRESS_SIZE;

        mGraphicAttachment.setVisibility(VISIBLE);
        mDocumentAttachmentView.setVisibility(GONE);
        mUploadErrorView.setVisibility(GONE);

        // Runs before the state display, so a request triggered here does not change what
        // updateContentStateDisplay shows in this call.
        if (canAutoDownloadContent(messageEvent)) {
            requestAutoDownloadContent(messageEvent);
        }
        updateContentStateDisplay(messageEvent);

        EventAttachment firstAttachment = messageEvent.getAttachmentAt(0);
        int attachmentCount = messageEvent.getAttachmentCount();

        String contentType = firstAttachment.getContentType();

        // Only images and videos should be treated in a graphical attachment.
        boolean documentOnly = attachmentCount <= 1 && (contentType == null
                || !(firstAttachment.isImage() || firstAttachment.isVideo()));
        // documentOnly also picks the sizing branch below, while swapping in the document view
        // additionally needs exactly one attachment.
        boolean documentOnlyPresent = messageEvent.getAttachmentCount() == 1 && documentOnly;

        int topAdjust = 0;
        int startAdjust = 0;

        if (documentOnlyPresent) {
            mGraphicAttachment.setVisibility(GONE);
            mDocumentAttachmentView.setVisibility(VISIBLE);
            mDocumentAttachmentView.showAttachment(firstAttachment, outbound, chatItemPosition);

            // Adjust the size of progress bar for document only type attachment.
            layoutParams.height = layoutParams.width =
                    AndroidUtil.getDimension(R.dimen.attachment_doc_ext_size) * 2;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Minimal top margin for the document progress bar.
            topAdjust = 1;
        }

        mGraphicAttachment.showAttachment(messageEvent);

        if (!documentOnly) {
            // Grid math: with margin M and thumb T, one item gives wh = hh = 2M+T, two give wh =
            // 3M+2T and hh = 2M+T, three or more give 3M+2T for both; e.g. M=4, T=100, P=40 and
            // three items give wh=308, startAdjust=134, topAdjust=134.
            int widthMargin = AttachmentConstant.ATTACHMENT_MARGIN * (attachmentCount > 1 ? 3 : 2);

            int wh = widthMargin +
                    AttachmentConstant.THUMB_SIZE * (attachmentCount > 1 ? 2 : 1);

            int hh = AttachmentConstant.ATTACHMENT_MARGIN * (attachmentCount > 2 ? 3 : 2) +
                    AttachmentConstant.THUMB_SIZE * (attachmentCount > 2 ? 2 : 1);

            // Adjust the top margin to align progress in vertical center.
            topAdjust = (AttachmentConstant.THUMB_SIZE * (attachmentCount > 2 ? 2 : 1) + widthMargin
                    - PROGRESS_SIZE) / 2;
            // Adjust the left margin to align progress in horizontal center.
            startAdjust = (wh - PROGRESS_SIZE) / 2;

            adjustDimensions(wh, hh, true);
        } else if (MediaUtils.isSupportedAudioFile(contentType)) {
            addTopMargin(AndroidUtil.getDimension(R.dimen.attach_doc_padding));
        } else {
            addTopMargin(AndroidUtil.getDimension(R.dimen.attach_doc_margin));
        }

        // Only positive adjustments are written, so a zero leaves the bar's current margin as it
        // is; the single-document case writes a top margin of 1.
        if (topAdjust > 0) {
            layoutParams.topMargin = topAdjust;
        }

        if (startAdjust > 0) {
            layoutParams.setMarginStart(startAdjust);
        }

        mCommonProgressBar.setLayoutParams(layoutParams);
    }

    private void addTopMargin(int topMargin) {
        RelativeLayout.LayoutParams lp = (LayoutParams) mDownloadOverlayView.getLayoutParams();
        lp.topMargin = topMargin;
        mDownloadOverlayView.setLayoutParams(lp);
    }

    /**
     * Square convenience form that uses one value for width and height.
     */
    private void adjustDimensions(int iwh, boolean isVisible) {
        adjustDimensions(iwh, iwh, isVisible);
    }

    /**
     * Width is always set, but height only when isVisible is true, so the document path below
     * changes the overlay's width only.
     */
    private void adjustDimensions(int width, int height, boolean isVisible) {
        mDownloadOverlayView.getLayoutParams().width = width;
        if (isVisible) {
            mDownloadOverlayView.getLayoutParams().height = height;
        }
    }

    /**
     * A non-positive size skips the overlay but is still forwarded to the document view.
     */
    public void adjustDocViewDimensions(int iwh) {
        if (iwh > 0) {
            adjustDimensions(iwh, false);
        }
        mDocumentAttachmentView.adjustDocViewDimensions(iwh);
    }

    /**
     * True at the first attachment that has no content, status 0 and a download permitted by
     * Instance.Events with the flag true; false otherwise, including for a message with no
     * attachments.
     */
    private boolean canAutoDownloadContent(MessageEvent messageEvent) {
        boolean canAutoDownload = false;
        for (int i = 0; i < messageEvent.getAttachmentCount(); i++) {
            EventAttachment attachment = messageEvent.getAttachmentAt(i);
            if (attachment.getContent() == null && Instance.Events.canDownloadContent(messageEvent,
                    attachment.getId(),
                    true)
                    && attachment.getStatus() == 0) {
                return true;
            }
        }

        return canAutoDownload;
    }

    /**
     * Hides both indicators, then lets the first attachment with status 6, 7 or 9 decide and stop
     * the scan; other statuses leave both hidden.
     */
    private void updateContentStateDisplay(MessageEvent messageEvent) {
        mUploadErrorView.setVisibility(GONE);
        showDownloadView(false);

        for (int i = 0; i < messageEvent.getAttachmentCount(); i++) {
            EventAttachment attachment = messageEvent.getAttachmentAt(i);
            int status = attachment.getStatus();

            if (status == 6) {
                showUploadError(attachment);
                break;
            } else if (status == 7) {
                showDownloadView(true);
                break;
            } else if (status == 9) {
                // For status 9, zero content length offers the download icon and any other length
                // shows the upload error.
                if (attachment.getContentLength() == 0) {
                    showDownloadView(true);
                } else {
                    showUploadError(attachment);
                }
                break;
            }
        }
    }

    /**
     * Collects every content-less status-0 attachment without repeating the canDownloadContent
     * check and sends them as an automatic request; with no listener or an empty list nothing is
     * sent.
     */
    private void requestAutoDownloadContent(MessageEvent messageEvent) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < messageEvent.getAttachmentCount(); i++) {
            EventAttachment attachment = messageEvent.getAttachmentAt(i);
            if (attachment.getContent() == null && attachment.getStatus()
                    == 0) {
                ids.add(attachment.getId());
            }
        }

        if (mOnDownloadStartListener != null && !ids.isEmpty()) {
            mOnDownloadStartListener.onDownloadRequested(messageEvent.getEventId(), ids, true);
        }
    }

    private void onDownloadClicked(MessageEvent messageEvent) {
        if (mOnDownloadStartListener != null) {
            // A manual click sends null ids and the flag false, so the request names the whole
            // event rather than chosen attachments.
            mOnDownloadStartListener.onDownloadRequested(messageEvent.getEventId(), null, false);
        }
    }

    private void showDownloadView(boolean show) {
        mDownloadOverlayView.setVisibility(show ? VISIBLE : GONE);
        // The click listener is cleared when hidden, and when shown it reads mMessageEvent at
        // click time, so it acts on the event bound most recently.
        mDownloadView.setOnClickListener(show ? (view -> onDownloadClicked(mMessageEvent)) : null);
    }

    private void updateContentProgress(ContentProgressInfo progressInfo) {
        if (mMessageEvent == null) {
            return;
        }

        // A null entry means the update concerns other events, so this view ignores it.
        ContentProgressInfo.ContentProgress progress = progressInfo.getContentProgress(mMessageEvent.getEventId());
        if (progress == null) {
            return;
        }

        mCommonProgressBar.setProgress(progress.getGeneralProgress());

        // Caps per-attachment updates at the first three attachments; with five attachments only
        // slots 1 to 3 get progress, while the bar above carries the overall value.
        int difference = 3;

        for (int i = 0; i < mMessageEvent.getAttachmentCount(); i++) {
            if (i == difference) {
                break;
            }

            EventAttachment attachment = mMessageEvent.getAttachmentAt(i);
            AttachmentProgressInfo attachmentProgressInfo = progress.getAttachmentsProgress().get(attachment.getId());
            // Graphic attachment slots are addressed with an index offset by one.
            if (attachmentProgressInfo != null) {
                mGraphicAttachment.setProgress(i + 1,
                        attachmentProgressInfo.total,
                        attachmentProgressInfo.progress);
            }
        }
    }

    /**
     * Switches progress display on while the handler reports loading for the bound event, and
     * resets it otherwise.
     */
    private void updateProgressVisibility(ContentLoadingInfo contentLoading) {
        if (mMessageEvent == null) {
            return;
        }

        if (contentLoading.hasInfo(mMessageEvent.getEventId())) {
            // The common bar is shown only beyond four attachments; with four or fewer, progress
            // appears only in the graphic slots.
            mCommonProgressBar.setVisibility(mMessageEvent.getAttachmentCount() > 4 ? VISIBLE : GONE);
            mGraphicAttachment.showProgress(true);
        } else {
            // Zeroes the bar and clears slot progress so the next loading run starts from empty.
            mCommonProgressBar.setVisibility(GONE);
            mCommonProgressBar.setProgress(0);
            mGraphicAttachment.showProgress(false);
            mGraphicAttachment.clearProgress();
        }
    }

    private void showUploadError(EventAttachment attachment) {
        int status = attachment.getStatus();

        if (status == 6 || status == 9) {
            String errorCode = attachment.getAttribute("x-uploader-response-code");
            // Any code other than the string "413", including null or empty, falls back to the
            // generic upload error text.
            mUploadErrorView.setText(TextUtils.isEmpty(errorCode) || !errorCode.equals("413") ? R.string.upload_error :
                    R.string.upload_error_413);
            mUploadErrorView.setVisibility(VISIBLE);
        } else {
            mUploadErrorView.setVisibility(GONE);
        }
    }

    /**
     * Until this is set, both automatic and manual download requests are dropped.
     */
    public void setOnDownloadStartListener(ProgressTextView.OnDownloadStartListener onDownloadStartListener) {
        mOnDownloadStartListener = onDownloadStartListener;
    }
}
