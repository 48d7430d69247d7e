/*
 * Previews content shared into the app through an intent (an image, a video or plain text) and
 * sends it as a message to the event streams built from the contact numbers and stream ids passed
 * as extras. onCreate binds a MessageMediaPresenter and observes its media list before
 * initControls reads the intent. For content with a URI, shareContent hands the item to the
 * presenter, and the actual send happens later in onMediaContentUpdate once the first item reports
 * processed. Text-only content is sent at once. The activity finishes with RESULT_OK after
 * sending, after a processing failure, or when the intent lacks extras or a type.
 */
package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.message.mvxview.MessageMediaPresenter;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class PreviewActivity extends SoftphoneActivity {
    public static final Log LOG = new Log(PreviewActivity.class);
    public static final String SELECTED_CONTACT_LIST = "SELECTED_CONTACT_LIST";
    public static final String SELECTED_STREAM_LIST = "SELECTED_STREAM_LIST";

    private Uri mContentUri;
    private VideoView mPreviewVideoView;
    private ImageView mPreviewImageView;
    private FloatingActionButton mSendButton;
    private boolean mIsVideo = false;
    /**
     * Starts as the default messaging account and is replaced by the dialog choice in sendMessage.
     * doShareContent always reads this field rather than a parameter.
     */
    private String mAccountId = MessageUtil.getDefaultMessagingAccountId();
    private EditText mMessageView;

    /**
     * Filled in place by Utils.setupEventStreams during initControls. doShareContent sends one
     * message per entry.
     */
    ArrayList<EventStream> mEventStreams = new ArrayList<>();
    private ArrayList<String> mMessageStreams;
    private ArrayList<String> mContactNumbers;
    private MediaController mMediaController;
    private MediaType mMediaType = MediaType.UNKNOWN;
    private MessageMediaPresenter messageMediaPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_layout);
        messageMediaPresenter = new MessageMediaPresenter(this, MessageUtil.getDefaultMessagingAccountId());
        // Registered before initControls so that results from addMediaItem reach
        // onMediaContentUpdate; the observer is bound to this activity's lifecycle.
        messageMediaPresenter.getMediaItemsData().observe(this, this::onMediaContentUpdate);
        initControls();
    }

    private void initControls () {
        mPreviewImageView = findViewById(R.id.image_view);
        mPreviewVideoView = findViewById(R.id.video_view);
        mSendButton = findViewById(R.id.send_button);
        mMessageView = findViewById(R.id.edit_message_view);
        mSendButton.setOnClickListener(view -> sendMessage());
        // finish() inside loadIntentMedia does not return from initControls, so the stream lists
        // below are still read even when the intent is rejected.
        loadIntentMedia();
        mContactNumbers = getIntent().getStringArrayListExtra(SELECTED_CONTACT_LIST);
        mMessageStreams = getIntent().getStringArrayListExtra(SELECTED_STREAM_LIST);
        Utils.setupEventStreams(mEventStreams, mContactNumbers, mMessageStreams, Instance.Registration.getDefaultAccountId());
    }

    private void loadIntentMedia() {
        final Intent intent = getIntent();
        if (intent == null) {
            LOG.warning("Null intent obtained.");
            finishActivity();
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null) {
            LOG.warning("Intent does not contain extras!");
            finishActivity();
            return;
        }

        final String type = intent.getType();
        if (TextUtils.isEmpty(type)) {
            LOG.warning("Intent does not contain type!");
            finishActivity();
            return;
        }


        // EXTRA_STREAM may be absent, which leaves mContentUri null. The show methods then display
        // nothing, and sendMessage refuses image, video or audio sends.
        final Uri extraStream = (Uri) extras.get(Intent.EXTRA_STREAM);
        final String extraText = extras.getString(Intent.EXTRA_TEXT, null);
        mMediaType = MediaType.fromMimeType(type);
        mContentUri = extraStream;

        switch (mMediaType) {
            case IMAGE:
                showImage();
                break;
            case VIDEO:
                showVideo();
                break;
            case TEXT:
                mPreviewVideoView.setVisibility(View.GONE);
                mPreviewImageView.setVisibility(View.GONE);
                mMessageView.setText(extraText);
                break;
            default:
                LOG.fail("Invalid type of media passed: " + intent.getType());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mIsVideo is set only by showVideo when a URI exists, so image and text previews skip the
        // playback stop.
        if (mIsVideo && mPreviewVideoView != null && mPreviewVideoView.isPlaying()) {
            mPreviewVideoView.stopPlayback();
        }
    }

    private void showVideo() {
        if (null != mContentUri) {
            mPreviewVideoView.setVisibility(View.VISIBLE);
            mPreviewImageView.setVisibility(View.GONE);
            mMediaController = new MediaController(this);
            mMediaController.setAnchorView(mPreviewVideoView);

            mPreviewVideoView.setVideoURI(mContentUri);
            mPreviewVideoView.requestFocus();
            mPreviewVideoView.setMediaController(mMediaController);
            mMediaController.setVisibility(View.VISIBLE);
            mPreviewVideoView.setZOrderOnTop(true);
            mIsVideo = true;
            // Playback setup continues asynchronously. onPrepared rewinds to the start, and later
            // size changes re-anchor the controller.
            mPreviewVideoView.setOnPreparedListener(this::onPrepared);
        }
    }

    private void showImage() {
        if (null != mContentUri) {
            Bitmap bitmap = MediaUtils.getBitmap(mContentUri);

            if (bitmap != null) {
                mPreviewImageView.setImageBitmap(bitmap);
                // The send button is enabled only when the bitmap decodes; a null bitmap disables
                // it and leaves the previous views as they are.
                mSendButton.setEnabled(true);
                mPreviewVideoView.setVisibility(View.GONE);
                mIsVideo = false;
            } else {
                mSendButton.setEnabled(false);
            }
        }
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        mPreviewVideoView.seekTo(0);
        mediaPlayer.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
    }

    private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // The controller is attached and anchored again after every size change so that it stays
        // positioned on the resized video view.
        mPreviewVideoView.setMediaController(mMediaController);
        mMediaController.setAnchorView(mPreviewVideoView);

    }

    private String getMessage() {
        // Returns "" instead of null for an empty field, so callers can pass the result straight
        // to the send call.
        return TextUtils.isEmpty(mMessageView.getText()) ? "" : mMessageView.getText().toString();
    }

    private void sendMessage() {
        // Returns silently when there are no streams, the type is unknown, a media type has no
        // URI, or a text share has an empty message. For example, TEXT with "" returns here.
        if (mEventStreams == null || mEventStreams.isEmpty() || mMediaType == MediaType.UNKNOWN || ((isMultiMediaType() && mContentUri == null)) || (mMediaType == MediaType.TEXT && TextUtils.isEmpty(getMessage())))
            return;
        // With more than one ready account, the user picks one. The callback stores the choice in
        // mAccountId because doShareContent reads the field.
        if (MessageUtil.getAccountIdsReadyForMessaging().length > 1) {
            MessageUtil.getMessagingAccountSelectionDialog(stringId -> {
                mAccountId = stringId;
                shareContent(stringId);
            }, this, getLayoutInflater(), null).show();
        } else {
            shareContent(mAccountId);
        }
    }

    private void finishActivity() {
        // RESULT_OK is returned on every exit path, including rejected intents and failed
        // processing.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void shareContent(String accountId) {
        // With a URI, the item goes through the presenter, and the send waits for the processed
        // state in onMediaContentUpdate. Without one, the text is sent and the activity closes
        // immediately.
        if (this.mContentUri != null) {
            messageMediaPresenter.updateAccount(accountId);
            messageMediaPresenter.addMediaItem(new GalleryItem(mContentUri, FileUtil.getMimeType(mContentUri)));
        } else {
            doShareContent(getMessage(), null);
            finishActivity();
        }
    }

    private void onMediaContentUpdate(Collection<GalleryItem> items) {
        if (items.isEmpty()) {
            return;
        }
        // Only the first item of the collection decides the outcome.
        GalleryItem item = items.stream().findFirst().get();
        // 0 = processed, 1 = in progress, 2 = failed
        switch (item.getProcessState()) {
            case 0:
                doShareContent(getMessage(), item);
                finishActivity();
                break;
            case 2:
                ToastUtil.longToast(R.string.message_attachment_compress_error);
                finishActivity();
                break;
            // While processing, the button is made unclickable to prevent a second submission. It
            // is never re-enabled here, because the processed and failed states both finish the
            // activity.
            case 1:
                mSendButton.setClickable(false);
                break;
        }
    }

    private void doShareContent(String message, GalleryItem item) {
        for (EventStream eventStream : mEventStreams) {
            // A null entry ends the whole loop, so streams after it receive nothing.
            if (eventStream == null) return;
            // Every stream gets the same text and the same single-item attachment list; the list
            // is null for a text-only send.
            getService(MessageHandler.class).sendMessage(
                    message,
                    eventStream.key,
                    mAccountId,
                    null,
                    (item != null ? Collections.singletonList(item) : null),
                    null);
        }
    }

    private boolean isMultiMediaType() {
        // These types need mContentUri, as checked in sendMessage.
        return mMediaType == MediaType.IMAGE || mMediaType == MediaType.VIDEO || mMediaType == MediaType.AUDIO;
    }
}
