/*
 * Records a voice clip into a cache file and hands the saved result to listeners.
 * startVoiceRecording first obtains audio and storage permissions, calling itself again from the
 * permission callback once they are granted, then starts the recorder and stops other playback.
 * stopVoiceRecording stops the recorder, saves the temporary file and reports its Uri. The
 * mIsRecording LiveData lets observers follow the state, but both guards ask the recorder itself
 * through isVoiceRecording. A destroy event stops any recording in progress so that it is still
 * saved and reported.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.Manifest;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.app.Application;
import cz.dorvezo.camera.CameraFileNameFormatter;
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.util.ToastUtil;

import java.io.File;
import java.time.Instant;

public class VoiceRecorderPresenter extends BaseObservablePresenterMvx<VoiceRecorderPresenter.Listener> {

    private final MutableLiveData<Boolean> mIsRecording = new MutableLiveData<>(false);
    private final Permission mRecorderPermission;

    /**
     * A new file is created on every start attempt, before the recorder is asked to start;
     * stopVoiceRecording reads it only while the recorder reports it is active.
     */
    private File mTempRecordingFile;

    public VoiceRecorderPresenter(LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);

        mRecorderPermission = Permission.fromStrings(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onLifecycleEvent(LifecycleOwner source, Lifecycle.Event event) {
        // Stopping here saves and reports a clip in progress before the presenter goes away; when
        // nothing is recording, the call returns at once.
        if (event.equals(Lifecycle.Event.ON_DESTROY)) stopVoiceRecording();
    }

    public boolean isVoiceRecording() {
        return Instance.Recording.isRecording();
    }

    public LiveData<Boolean> getIsVoiceRecording() {
        return mIsRecording;
    }

    public void startVoiceRecording() {
        if (isVoiceRecording()) return;

        // Request permissions
        if (!mRecorderPermission.isGranted()) {
            // On denial the observable flag is reset and a toast is shown; on Granted, the start
            // is retried only if isGranted also holds at that moment.
            mRecorderPermission.request((permission, status) -> {
                if (status != Permission.Status.Granted) {
                    mIsRecording.setValue(false);
                    ToastUtil.longToast(R.string.missing_permission);
                    // Only take further actions if permission was granted in the previous step
                } else if (mRecorderPermission.isGranted()) {
                    startVoiceRecording();
                }
            });
            return;
        }

        // Start recording
        mTempRecordingFile = FileStorageManager.getInstance().createCacheFile(CameraFileNameFormatter.getCapturedRecordingName(Instant.now()) + ".ogg");
        mTempRecordingFile.deleteOnExit();
        if (Instance.Recording.start(mTempRecordingFile, "opus")) {
            mIsRecording.setValue(true);

            // Stop other audio that might be playing back
            Application.getService(RecordingPlayer.class).stop(false);
        } else {
            // A failed start notifies listeners with a null Uri, so they must treat null as
            // meaning that no recording was made.
            mIsRecording.setValue(false);
            for (Listener listener : getListeners()) {
                listener.onRecordingComplete(null);
            }
        }
    }

    public void stopVoiceRecording() {
        if (!isVoiceRecording()) return;
        Instance.Recording.stop(); // the file is complete only once the recorder has stopped

        final String defaultRecordingStorage = Instance.preferences.recordingStorage.get();
        // The preference string is matched by substring, and the result chooses which of two
        // location arguments save receives.
        final boolean useInternal = defaultRecordingStorage.contains("recording(internal)");

        Uri recordingUri = FileStorageManager.getInstance().save(mTempRecordingFile, 1, (useInternal) ? 2 : 0);

        mIsRecording.setValue(false);
        for (Listener listener : getListeners()) {
            listener.onRecordingComplete(recordingUri);
        }
    }

    public interface Listener {
        void onRecordingComplete(Uri uri);
    }
}
