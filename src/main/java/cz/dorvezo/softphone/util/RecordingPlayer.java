/*
 * Holds one MediaPlayer at a time, together with its file and a playing flag. play resumes the
 * same file when it is paused, or else stops the current player and prepares the new file
 * synchronously. pause, seekTo and stop act on the current player. Each state change goes to the
 * listeners, and while playing a handler runnable reports the position every 200 ms. Completion
 * and service stop both release the player through stop(false).
 */
package cz.dorvezo.softphone.util;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.internal.ServiceManager;

/**
 * Plays one recording at a time (call recordings, voice messages) with {@link MediaPlayer}, and tells the
 * listeners about the state and the position while it plays.
 */
public class RecordingPlayer extends ServiceManager.RuntimeService<Application.Service> implements Application.Service {

    public interface Listener {
        void onStateChanged(File file, boolean playing);

        void onProgress(File file, int positionMs, int durationMs);
    }

    private static final Log LOG = new Log(RecordingPlayer.class);
    private static final int PROGRESS_INTERVAL_MS = 200;

    private final List<Listener> mListeners = new ArrayList<>();
    private MediaPlayer mPlayer;
    private File mFile;
    private boolean mPlaying;

    private final Runnable mProgressUpdate = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once playback pauses or stops; setPlaying and stop also remove any
            // pending run.
            if (mPlayer == null || !mPlaying) return;
            notifyProgress();
            AndroidUtil.handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    @Override
    public void onServiceCreated() {
    }

    @Override
    public void onServiceStopped() {
        stop(false);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void play(File file) {
        // Same file with a live player: a paused player resumes where it paused, and one already
        // playing is left alone.
        if (mPlayer != null && file.equals(mFile)) {
            if (!mPlaying) {
                mPlayer.start();
                setPlaying(true);
            }
            return;
        }
        // The old player is released first, so its listeners get a stopped state before the new
        // file starts; if preparing the new file then fails, nothing is left playing.
        stop(false);
        final MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
        } catch (IOException | IllegalStateException e) {
            LOG.error("Cannot play %s: %s", file, e);
            player.release();
            return;
        }
        // On completion the player is released and position 0 is reported.
        player.setOnCompletionListener(mp -> stop(false));
        mPlayer = player;
        mFile = file;
        player.start();
        setPlaying(true);
    }

    public void pause() {
        if (mPlayer != null && mPlaying) {
            mPlayer.pause();
            setPlaying(false);
        }
    }

    public void stop(boolean keepPosition) {
        if (mPlayer == null) return;
        // File, position and duration are read before release because the player cannot be queried
        // afterwards and the fields are cleared next; listeners get the captured file.
        final File file = mFile;
        final int position = keepPosition ? mPlayer.getCurrentPosition() : 0;
        final int duration = mPlayer.getDuration();
        mPlayer.release();
        mPlayer = null;
        mFile = null;
        mPlaying = false;
        AndroidUtil.handler.removeCallbacks(mProgressUpdate);
        // Iterating over a copy lets a listener remove itself from inside its callback.
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onStateChanged(file, false);
            listener.onProgress(file, position, duration);
        }
    }

    public void seekTo(int positionMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(positionMs);
            notifyProgress();
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    @Nullable
    public File getFile() {
        return mFile;
    }

    private void setPlaying(boolean playing) {
        mPlaying = playing;
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onStateChanged(mFile, playing);
        }
        // Removing the pending update before running it keeps at most one update chain scheduled.
        AndroidUtil.handler.removeCallbacks(mProgressUpdate);
        if (playing) {
            mProgressUpdate.run();
        }
    }

    private void notifyProgress() {
        for (Listener listener : new ArrayList<>(mListeners)) {
            // Both callers check mPlayer before calling, so the player is live here.
            listener.onProgress(mFile, mPlayer.getCurrentPosition(), mPlayer.getDuration());
        }
    }
}
