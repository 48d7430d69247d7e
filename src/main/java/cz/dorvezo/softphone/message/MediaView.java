/*
 * Shows one media URI either as a zoomable image or as a video with a MediaController and a play
 * button. updateView picks the mode from the URI's MIME type. Images go through the ImageLoader
 * set from outside, sized to fit the screen. Videos may start on their own once prepared, or wait
 * for the play button. pausePlayer, isPaused, getPosition and the availability flag let the caller
 * track and control each view.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.CropableImageView;

import java.io.IOException;
import java.io.InputStream;

public class MediaView extends RelativeLayout {
    public static final String EXTRA_MEDIA_URI = "extra_media_uri";
    private static final Log LOG = new Log(MediaView.class);

    private final ImageView mPlayButton;
    private final VideoView mVideoView;
    private final CropableImageView mImageView;
    private final View mVideoViewContainer;

    private MediaController mMediaController;
    private boolean mPaused;
    /**
     * Read both when binding, to hide the play button, and in onPrepared to decide whether
     * playback starts by itself.
     */
    private boolean mVideoAutoRun;
    private MediaType mMediaType;
    private ImageLoader mImageLoader;

    private int mPosition;
    /**
     * True after construction and false after every updateView; only setViewAvailable turns it
     * back on.
     */
    private boolean mViewAvailable;

    public MediaView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater.from(context).inflate(R.layout.media_view, this);

        mPlayButton = findViewById(R.id.play_view);
        mVideoView = findViewById(R.id.video_view);
        mImageView = findViewById(R.id.image_view);
        mVideoViewContainer = findViewById(R.id.video_container);

        mImageView.setMaxZoom(5.0f);
        mImageView.setMinZoom(1.0f);

        mPlayButton.setOnClickListener((view -> onPlayClicked()));
        mViewAvailable = true;
    }

    public void updateView(Uri uri, boolean videoAutoRun, int position) {
        setViewAvailable(false);
        mPosition = position;
        mVideoAutoRun = videoAutoRun;
        // Any type other than VIDEO, including an unknown MIME type, takes the image path.
        mMediaType = MediaType.fromMimeType(MediaUtils.getMimeType(uri));

        updateMediaView(uri);
    }

    public boolean isTypeVideo() {
        return mMediaType == MediaType.VIDEO;
    }

    public void pausePlayer() {
        // Acts only for video that is not already paused; the play button is shown again so the
        // user can resume.
        if (isTypeVideo() && !mPaused) {
            if (mPlayButton != null) {
                mPlayButton.setVisibility(VISIBLE);
            }
            if (mMediaController != null) {
                mMediaController.setVisibility(GONE);
            }
            // mPaused is set only when the video was actually playing, so a video that was never
            // started stays unpaused.
            if (mVideoView != null && mVideoView.isPlaying()) {
                mPaused = true;
                mVideoView.pause();
            }
        }
    }

    private void stopPlayer() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }

    /**
     * Rewinds to the start, hooks size changes to re-bind the controller, and starts playback only
     * in auto-run mode.
     */
    private void onPrepared(MediaPlayer mediaPlayer) {
        mVideoView.seekTo(0);
        mediaPlayer.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
        if (mVideoAutoRun) {
            mVideoView.start();
        }
    }

    private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        mVideoView.setMediaController(mMediaController);
        mMediaController.setAnchorView(mVideoView);
    }

    /**
     * Relies on the video branch of updateMediaView having created mMediaController.
     */
    private void onPlayClicked() {
        mPaused = false;
        mMediaController.setVisibility(VISIBLE);
        mPlayButton.setVisibility(GONE);
        mVideoView.start();
    }

    private void updateMediaView(Uri uri) {
        if (mMediaType == MediaType.VIDEO) {
            mImageView.setVisibility(GONE);
            mPlayButton.setVisibility(mVideoAutoRun ? GONE : VISIBLE);

            mVideoViewContainer.setVisibility(VISIBLE);

            // A new controller is built for each video bind and anchored to the video view.
            mMediaController = new MediaController(getContext());
            mMediaController.setAnchorView(mVideoView);
            mMediaController.setMediaPlayer(mVideoView);

            mVideoView.setMediaController(mMediaController);
            mVideoView.setVideoURI(uri);
            mVideoView.requestFocus();

            mMediaController.setVisibility(VISIBLE);

            mVideoView.setOnPreparedListener(this::onPrepared);
        } else {
            // Stops a playing video before switching this view to an image.
            stopPlayer();

            mImageView.setVisibility(VISIBLE);
            mVideoViewContainer.setVisibility(GONE);

            // Without an ImageLoader set beforehand, images show only the error icon.
            if (mImageLoader == null) {
                mImageView.setImageResource(R.drawable.ic_gallery_icon_error);
            } else {
                mImageLoader.loadPreview(uri,
                        null,
                        mImageView,
                        getBitmapDimensions(uri),
                        null,
                        (view, success) -> {
                            if (!success) {
                                view.setImageResource(R.drawable.ic_gallery_icon_error);
                            }
                        });
            }
        }
    }

    /**
     * Reads only the image bounds and scales them to fit the screen; e.g. 4000x3000 on a 1080x2340
     * screen exceeds both sides, the wider side wins, scale 0.27, result 1080x810.
     */
    private Size getBitmapDimensions(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int width = 0;
        int height = 0;
        try (final InputStream input = AndroidUtil.getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
            int screenWidth = AndroidUtil.getScreenWidth();
            int screenHeight = AndroidUtil.getScreenHeight();

            float scale = 1;

            if (options.outWidth > screenWidth && options.outHeight > screenHeight) {
                // When both sides are too large, the longer image side is scaled to the matching
                // screen side, keeping the aspect ratio.
                scale = ((float) ((options.outWidth > options.outHeight) ? screenWidth : screenHeight) /
                        (float) ((options.outWidth > options.outHeight) ? options.outWidth : options.outHeight));
            }
            else if (options.outWidth > screenWidth) {
                scale = (float) screenWidth / (float) options.outWidth;
            }
            else if (options.outHeight > screenHeight) {
                scale = (float) screenHeight / (float) options.outHeight;
            }

            width = (int) (options.outWidth * scale);
            height = (int) (options.outHeight * scale);
        } catch (IOException e) {
            LOG.warning("Failed to read \u201c%s\u201d: %s", uri, e);
        }

        return new Size(width, height);
    }

    public boolean isPaused() {
        return mPaused;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isViewAvailable() {
        return mViewAvailable;
    }

    public void setViewAvailable(boolean viewAvailable) {
        mViewAvailable = viewAvailable;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }
}
