/*
 * Builds its preview in code. A URI whose MIME type starts with video/ gets a looping VideoView;
 * anything else gets an image loaded by Glide. A bottom row of two equal buttons sits over the
 * preview. Retry and send report to the activity through MediaProvider.getInterface, so the host
 * activity must be a MediaProviderInterface. onResume and onPause start and pause the video and do
 * nothing for a photo.
 */
package cz.dorvezo.softphone.media.camera;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.media.MediaProvider;
import cz.dorvezo.softphone.message.data.GalleryItem;

/**
 * Shows the photo or the video just taken by the camera (argument {@code mediaUri}) and lets the user use it,
 * take it again or discard it. A photo goes to cropping first when the activity was asked to crop.
 */
public class CameraResultFragment extends Fragment implements MediaProvider {
    private Uri mMediaUri;
    private String mMimeType;
    private VideoView mVideoView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final String uri = getArguments() != null ? getArguments().getString("mediaUri") : null;
        // Without the argument the activity is told to discard, and the fragment shows no view.
        if (uri == null) {
            getInterface().onDiscard();
            return null;
        }
        mMediaUri = Uri.parse(uri);
        // A null MIME type makes the item count as an image for both the preview and accept.
        mMimeType = FileUtil.getMimeType(mMediaUri);

        final FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        final FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        if (isVideo()) {
            mVideoView = new VideoView(inflater.getContext());
            mVideoView.setVideoURI(mMediaUri);
            // Loops the clip by setting the flag on the player handed over once it is prepared.
            mVideoView.setOnPreparedListener(player -> player.setLooping(true));
            root.addView(mVideoView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            final ImageView image = new ImageView(inflater.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Glide is bound to this fragment, so the load follows its lifecycle.
            Glide.with(this).load(mMediaUri).into(image);
            root.addView(image, fill);
        }

        final LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 on both buttons splits the row into two equal halves.
        buttons.addView(createButton(inflater, R.string.retry, v -> getInterface().onRetryProvider()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(createButton(inflater, R.string.send, v -> accept()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private Button createButton(LayoutInflater inflater, int text, View.OnClickListener listener) {
        final Button button = new Button(inflater.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private boolean isVideo() {
        return mMimeType != null && mMimeType.startsWith("video/");
    }

    private void accept() {
        final boolean cropAfter = requireActivity().getIntent().getBooleanExtra(MediaActivity.EXTRA_CROP_AFTER, false);
        // Only photos go to cropping; a video is always provided as is, even when cropping was
        // asked for.
        if (cropAfter && !isVideo()) {
            getInterface().onCropRequested(mMediaUri);
        } else {
            // The MIME type found at creation travels with the item, null included.
            getInterface().onProvideMedia(new GalleryItem(mMediaUri, mMimeType));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mVideoView stays null for a photo, so these lifecycle calls only affect video.
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        // Playback stops whenever the fragment leaves the foreground and restarts from onResume.
        if (mVideoView != null) {
            mVideoView.pause();
        }
        super.onPause();
    }
}
