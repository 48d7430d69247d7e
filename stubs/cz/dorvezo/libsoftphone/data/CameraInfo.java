// Stand-in for the libsoftphone engine's Java API: a camera for video calls.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

/**
 * A camera: its id and which way it faces.
 */
public final class CameraInfo {
    public enum Position {
        Unknown,
        Front,
        Back
    }

    public final String id;
    public final Position position;

    public CameraInfo(@NonNull String id, @NonNull Position position) {
        this.id = id;
        this.position = position;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CameraInfo && id.equals(((CameraInfo) other).id)
                && position == ((CameraInfo) other).position;
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + position.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return id + " (" + position + ")";
    }
}
