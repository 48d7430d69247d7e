/*
 * Builds a row of play button, seek bar, time text and menu button for one recording file, and
 * keeps it in step with the shared RecordingPlayer. While attached it listens to the player and
 * reacts only to events for its own file. setRecording, then setPlayerProgress, prepare it by
 * reading the duration from the file's metadata and resetting the position to zero. User seeks
 * reach the player only when this file is the one loaded; otherwise the bar position is kept and
 * applied when playback starts. Protecting and deleting are handed to an OnMenuListener.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import java.io.File;
import java.util.Locale;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.util.Units;

/**
 * Play/pause, seek bar, time and a menu (protect, delete) for a call recording, played by the
 * {@link RecordingPlayer} service.
 */
public class PlaybackControlsView extends LinearLayout implements RecordingPlayer.Listener {

    public interface OnMenuListener {
        void onDeleteRecording();

        void onProtectionChange();

        boolean isRecordingProtected();
    }

    private static final int MENU_PROTECT = 1;
    private static final int MENU_DELETE = 2;

    private final ImageView mPlayButton;
    private final SeekBar mSeekBar;
    private final TextView mTimeView;
    private final ImageView mMenuButton;

    private File mRecording;
    private OnMenuListener mOnMenuListener;
    /**
     * Last known length in milliseconds, shown as the total in the time text; it comes from the
     * file metadata first, then from player progress events.
     */
    private int mDurationMs;

    public PlaybackControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        final int buttonSize = Units.dp(40);
        mPlayButton = new ImageButton(context);
        mPlayButton.setScaleType(ImageView.ScaleType.CENTER);
        mPlayButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_play_arrow_24px));
        mPlayButton.setContentDescription(context.getString(R.string.chime_recordings_play));
        // Leaves room below the icon, where ImageButton draws the content description as a word.
        mPlayButton.setPadding(0, 0, 0, Units.dp(16));
        mPlayButton.setBackground(null);
        addView(mPlayButton, new LayoutParams(buttonSize, buttonSize));

        mSeekBar = new SeekBar(context);
        // Zero width with weight 1 lets the bar take whatever space the two buttons and the time
        // text leave.
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mTimeView = new TextView(context);
        addView(mTimeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mMenuButton = new ImageButton(context);
        mMenuButton.setScaleType(ImageView.ScaleType.CENTER);
        mMenuButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_meeting_more));
        mMenuButton.setContentDescription(context.getString(R.string.cd_more));
        mMenuButton.setPadding(0, 0, 0, Units.dp(16));
        mMenuButton.setBackground(null);
        addView(mMenuButton, new LayoutParams(buttonSize, buttonSize));

        mPlayButton.setOnClickListener(v -> togglePlayback());
        mMenuButton.setOnClickListener(v -> showMenu());
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code, by player events or setPlayerProgress, only refreshes
                // the text. A user drag on a recording that is not loaded in the player moves the
                // bar without seeking.
                if (fromUser && isCurrent()) {
                    getPlayer().seekTo(progress);
                }
                updateTime(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private static RecordingPlayer getPlayer() {
        return Application.getService(RecordingPlayer.class);
    }

    public void setRecording(File recording) {
        mRecording = recording;
    }

    public void setOnMenuListener(OnMenuListener listener) {
        mOnMenuListener = listener;
    }

    public void setControlsColor(@ColorInt int color) {
        DrawableUtil.setDrawableColor(mPlayButton.getDrawable(), color);
        DrawableUtil.setDrawableColor(mMenuButton.getDrawable(), color);
        DrawableUtil.setDrawableColor(mSeekBar.getProgressDrawable(), color);
        DrawableUtil.setDrawableColor(mSeekBar.getThumb(), color);
        mTimeView.setTextColor(color);
    }

    /**
     * Must follow setRecording, because it reads the duration of mRecording; a null or missing
     * file gives 0 for both max and total, shown as 0:00 / 0:00.
     */
    public void setPlayerProgress() {
        mDurationMs = readDuration(mRecording);
        mSeekBar.setMax(mDurationMs);
        mSeekBar.setProgress(0);
        updateTime(0);
        setPlayIcon(isCurrent() && getPlayer().isPlaying());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // View.setEnabled does not reach child views, so each control is switched by hand.
        super.setEnabled(enabled);
        mPlayButton.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
        mMenuButton.setEnabled(enabled);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Player callbacks arrive only between attach and detach; the matching remove runs before
        // super detaches.
        getPlayer().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getPlayer().removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onStateChanged(File file, boolean playing) {
        // The player reports on whatever file it holds; events for other files are ignored, so
        // several rows can share one player.
        if (mRecording != null && mRecording.equals(file)) {
            setPlayIcon(playing);
        }
    }

    @Override
    public void onProgress(File file, int positionMs, int durationMs) {
        if (mRecording != null && mRecording.equals(file)) {
            mDurationMs = durationMs;
            // Setting progress fires onProgressChanged with fromUser false, which updates the time
            // text without seeking back into the player.
            mSeekBar.setMax(durationMs);
            mSeekBar.setProgress(positionMs);
        }
    }

    private boolean isCurrent() {
        return mRecording != null && mRecording.equals(getPlayer().getFile());
    }

    private void togglePlayback() {
        if (mRecording == null) return;
        final RecordingPlayer player = getPlayer();
        // Pauses only if this very file is playing; in every other case playback of this file is
        // started.
        if (isCurrent() && player.isPlaying()) {
            player.pause();
        } else {
            player.play(mRecording);
            // Resumes from a position picked on the bar while another file was loaded: a bar at
            // 30000 of 90000 ms seeks to 30000, while at 0 or at the end no seek is made.
            if (mSeekBar.getProgress() > 0 && mSeekBar.getProgress() < mSeekBar.getMax()) {
                player.seekTo(mSeekBar.getProgress());
            }
        }
    }

    private void showMenu() {
        if (mOnMenuListener == null) return;
        final PopupMenu popup = new PopupMenu(getContext(), mMenuButton);
        // The protection state is asked once for the label and again for whether Delete appears;
        // protected recordings offer no Delete item.
        popup.getMenu().add(Menu.NONE, MENU_PROTECT, Menu.NONE, mOnMenuListener.isRecordingProtected()
                ? R.string.unprotect_recording : R.string.protect_recording);
        if (!mOnMenuListener.isRecordingProtected()) {
            popup.getMenu().add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
        }
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == MENU_PROTECT) {
                mOnMenuListener.onProtectionChange();
            } else if (item.getItemId() == MENU_DELETE) {
                // The player is stopped first when it holds this file, then the listener deletes
                // the recording and the row hides itself.
                if (isCurrent()) {
                    getPlayer().stop(false);
                }
                mOnMenuListener.onDeleteRecording();
                setVisibility(GONE);
            }
            return true;
        });
        popup.show();
    }

    private void setPlayIcon(boolean playing) {
        // The freshly loaded icon is tinted with the time view's color, which setControlsColor
        // gave all controls, so switching icons keeps the tint.
        final int color = mTimeView.getCurrentTextColor();
        mPlayButton.setImageDrawable(AndroidUtil.getDrawable(playing ? R.drawable.ic_pause_24dp : R.drawable.ic_play_arrow_24px));
        mPlayButton.setContentDescription(getContext().getString(playing ? R.string.cd_pause : R.string.chime_recordings_play));
        DrawableUtil.setDrawableColor(mPlayButton.getDrawable(), color);
    }

    private void updateTime(int positionMs) {
        mTimeView.setText(String.format(Locale.ROOT, "%s / %s", format(positionMs), format(mDurationMs)));
    }

    /**
     * Whole seconds, truncated: 65999 ms gives 65 s, shown as 1:05. Minutes are not wrapped into
     * hours, so 3723000 ms gives 62:03.
     */
    private static String format(int ms) {
        final int seconds = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static int readDuration(File file) {
        // Returns 0 when there is no file, no duration tag, or a RuntimeException, such as a bad
        // data source or a non-numeric tag rejected by parseInt.
        if (file == null || !file.exists()) return 0;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // release runs on every path, and its own failure is swallowed so it cannot replace
            // the result already chosen.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
