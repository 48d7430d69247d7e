// Stands in for the removed CameraX VideoCapture use case: it binds to a camera like any use case but records nothing.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ImageInputConfig;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.internal.TargetConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * A video capture use case whose recordings are empty: {@link #startRecording} creates (or truncates) the output file
 * and {@link #stopRecording} reports it saved through the callback's executor.
 */
public final class VideoCapture extends UseCase {
    private static final int ERROR_RECORDING_IN_PROGRESS = 3;
    private static final int ERROR_FILE_IO = 4;
    private static final int ERROR_INVALID_CAMERA = 5;

    private OutputFileOptions mOutputFileOptions;
    private Executor mExecutor;
    private OnVideoSavedCallback mCallback;

    VideoCapture(@NonNull VideoCaptureConfig config) {
        super(config);
    }

    /**
     * Only creates or empties the output file and remembers the callback, and no frames are ever
     * encoded. CameraX's VideoCapture, by contrast, encodes the camera's video into that file.
     */
    public void startRecording(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
                               @NonNull OnVideoSavedCallback callback) {
        if (getCamera() == null) {
            executor.execute(() -> callback.onError(ERROR_INVALID_CAMERA, "Not bound to a camera", null));
            return;
        }
        synchronized (this) {
            if (mCallback != null) {
                executor.execute(() -> callback.onError(ERROR_RECORDING_IN_PROGRESS, "A recording is in progress", null));
                return;
            }
            try {
                new FileOutputStream(outputFileOptions.getFile()).close();
            } catch (IOException e) {
                executor.execute(() -> callback.onError(ERROR_FILE_IO, "Cannot write the output file: " + e.getMessage(), e));
                return;
            }
            mOutputFileOptions = outputFileOptions;
            mExecutor = executor;
            mCallback = callback;
        }
    }

    public void stopRecording() {
        final OutputFileOptions options;
        final Executor executor;
        final OnVideoSavedCallback callback;
        synchronized (this) {
            if (mCallback == null) {
                return;
            }
            options = mOutputFileOptions;
            executor = mExecutor;
            callback = mCallback;
            mOutputFileOptions = null;
            mExecutor = null;
            mCallback = null;
        }
        // Reports the file as saved straight away although it holds no video; the results carry
        // only its file Uri.
        executor.execute(() -> callback.onVideoSaved(new OutputFileResults(Uri.fromFile(options.getFile()))));
    }

    @Override
    public void onUnbind() {
        stopRecording();
        super.onUnbind();
    }

    @Nullable
    @Override
    public UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, @NonNull UseCaseConfigFactory factory) {
        Config captureConfig = factory.getConfig(UseCaseConfigFactory.CaptureType.VIDEO_CAPTURE,
                ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
        if (applyDefaultConfig) {
            captureConfig = Config.mergeConfigs(captureConfig, new Builder().getUseCaseConfig());
        }
        return captureConfig == null ? null : getUseCaseConfigBuilder(captureConfig).getUseCaseConfig();
    }

    @NonNull
    @Override
    public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(@NonNull Config config) {
        return new Builder(MutableOptionsBundle.from(config));
    }

    /**
     * Empty in this stub, unlike CameraX, whose Metadata carries a location.
     */
    public static final class Metadata {
    }

    public static final class OutputFileOptions {
        private final File mFile;
        private final Metadata mMetadata;

        OutputFileOptions(File file, Metadata metadata) {
            mFile = file;
            mMetadata = metadata;
        }

        File getFile() {
            return mFile;
        }

        public static final class Builder {
            private final File mFile;
            private Metadata mMetadata = new Metadata();

            public Builder(@NonNull File file) {
                mFile = file;
            }

            @NonNull
            public Builder setMetadata(@NonNull Metadata metadata) {
                mMetadata = metadata;
                return this;
            }

            @NonNull
            public OutputFileOptions build() {
                return new OutputFileOptions(mFile, mMetadata);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri mSavedUri;

        OutputFileResults(Uri savedUri) {
            mSavedUri = savedUri;
        }
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(@NonNull OutputFileResults outputFileResults);

        void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
    }

    /** The configuration of the use case: a private-format stream of the video capture type. */
    static final class VideoCaptureConfig implements UseCaseConfig<VideoCapture>, ImageOutputConfig {
        private final OptionsBundle mConfig;

        VideoCaptureConfig(OptionsBundle config) {
            mConfig = config;
        }

        @NonNull
        @Override
        public Config getConfig() {
            return mConfig;
        }
    }

    public static final class Builder implements UseCaseConfig.Builder<VideoCapture, VideoCaptureConfig, Builder> {
        private final MutableOptionsBundle mMutableConfig;

        public Builder() {
            this(MutableOptionsBundle.create());
        }

        Builder(MutableOptionsBundle config) {
            mMutableConfig = config;
            if (!config.containsOption(TargetConfig.OPTION_TARGET_CLASS)) {
                setTargetClass(VideoCapture.class);
            }
            if (!config.containsOption(ImageInputConfig.OPTION_INPUT_FORMAT)) {
                config.insertOption(ImageInputConfig.OPTION_INPUT_FORMAT, ImageFormat.PRIVATE);
            }
            if (!config.containsOption(UseCaseConfig.OPTION_CAPTURE_TYPE)) {
                setCaptureType(UseCaseConfigFactory.CaptureType.VIDEO_CAPTURE);
            }
        }

        @NonNull
        public Builder setTargetRotation(int rotation) {
            mMutableConfig.insertOption(ImageOutputConfig.OPTION_TARGET_ROTATION, rotation);
            return this;
        }

        @NonNull
        @Override
        public VideoCapture build() {
            return new VideoCapture(getUseCaseConfig());
        }

        @NonNull
        @Override
        public MutableConfig getMutableConfig() {
            return mMutableConfig;
        }

        @NonNull
        @Override
        public VideoCaptureConfig getUseCaseConfig() {
            return new VideoCaptureConfig(OptionsBundle.from(mMutableConfig));
        }

        @NonNull
        @Override
        public Builder setTargetClass(@NonNull Class<VideoCapture> targetClass) {
            mMutableConfig.insertOption(TargetConfig.OPTION_TARGET_CLASS, targetClass);
            if (!mMutableConfig.containsOption(TargetConfig.OPTION_TARGET_NAME)) {
                setTargetName(targetClass.getCanonicalName() + "-" + java.util.UUID.randomUUID());
            }
            return this;
        }

        @NonNull
        @Override
        public Builder setTargetName(@NonNull String targetName) {
            mMutableConfig.insertOption(TargetConfig.OPTION_TARGET_NAME, targetName);
            return this;
        }

        @NonNull
        @Override
        public Builder setDefaultSessionConfig(@NonNull SessionConfig sessionConfig) {
            mMutableConfig.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, sessionConfig);
            return this;
        }

        @NonNull
        @Override
        public Builder setDefaultCaptureConfig(@NonNull CaptureConfig captureConfig) {
            mMutableConfig.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, captureConfig);
            return this;
        }

        @NonNull
        @Override
        public Builder setSessionOptionUnpacker(@NonNull SessionConfig.OptionUnpacker optionUnpacker) {
            mMutableConfig.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, optionUnpacker);
            return this;
        }

        @NonNull
        @Override
        public Builder setCaptureOptionUnpacker(@NonNull CaptureConfig.OptionUnpacker optionUnpacker) {
            mMutableConfig.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, optionUnpacker);
            return this;
        }

        @NonNull
        @Override
        public Builder setSurfaceOccupancyPriority(int priority) {
            mMutableConfig.insertOption(UseCaseConfig.OPTION_SURFACE_OCCUPANCY_PRIORITY, priority);
            return this;
        }

        @NonNull
        @Override
        public Builder setZslDisabled(boolean disabled) {
            mMutableConfig.insertOption(UseCaseConfig.OPTION_ZSL_DISABLED, disabled);
            return this;
        }

        @NonNull
        @Override
        public Builder setHighResolutionDisabled(boolean disabled) {
            mMutableConfig.insertOption(UseCaseConfig.OPTION_HIGH_RESOLUTION_DISABLED, disabled);
            return this;
        }

        @NonNull
        @Override
        public Builder setCaptureType(@NonNull UseCaseConfigFactory.CaptureType captureType) {
            mMutableConfig.insertOption(UseCaseConfig.OPTION_CAPTURE_TYPE, captureType);
            return this;
        }

        @NonNull
        @Override
        public Builder setStreamUseCase(@NonNull StreamUseCase streamUseCase) {
            mMutableConfig.insertOption(UseCaseConfig.OPTION_STREAM_USE_CASE, streamUseCase);
            return this;
        }
    }
}
