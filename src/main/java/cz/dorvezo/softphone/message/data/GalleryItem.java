package cz.dorvezo.softphone.message.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Objects;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;

/**
 * A media file picked for a message (or an attachment of a saved draft, which has its attachment id).
 * The process state: 0 ready, 1 being processed (an oversized image being compressed), 2 failed (too large).
 */
public class GalleryItem implements Parcelable {
    private final Long mAttachmentId;
    private final Uri mUri;
    private final String mMimeType;
    private final int mProcessState;
    private MediaType mMediaType;
    private String mFileName;
    private boolean mFileNameRead;
    private long mFileSize = -1;

    public GalleryItem(@Nullable Long attachmentId, @NonNull Uri uri, @Nullable String mimeType, int processState) {
        mAttachmentId = attachmentId;
        mUri = uri;
        mMimeType = mimeType;
        mProcessState = processState;
    }

    public GalleryItem(@Nullable Long attachmentId, @NonNull Uri uri, @Nullable String mimeType) {
        this(attachmentId, uri, mimeType, 0);
    }

    public GalleryItem(@NonNull Uri uri, @Nullable String mimeType) {
        this(null, uri, mimeType);
    }

    @Nullable
    public Long getAttachmentId() {
        return mAttachmentId;
    }

    @NonNull
    public Uri getUri() {
        return mUri;
    }

    @Nullable
    public String getMimeType() {
        return mMimeType;
    }

    public int getProcessState() {
        return mProcessState;
    }

    @NonNull
    public MediaType getMediaType() {
        if (mMediaType == null) mMediaType = MediaType.fromMimeType(mMimeType);
        return mMediaType;
    }

    @Nullable
    public String getFileName() {
        if (!mFileNameRead) {
            mFileName = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), mUri);
            mFileNameRead = true;
        }
        return mFileName;
    }

    /** @return size of the file in bytes, 0 when unknown */
    public long getFileSize() {
        if (mFileSize < 0) mFileSize = readFileSize();
        return mFileSize;
    }

    private long readFileSize() {
        if ("file".equals(mUri.getScheme())) {
            return mUri.getPath() == null ? 0 : new File(mUri.getPath()).length();
        }
        try (Cursor cursor = AndroidUtil.getContext().getContentResolver()
                .query(mUri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GalleryItem)) return false;
        final GalleryItem item = (GalleryItem) o;
        return mProcessState == item.mProcessState && Objects.equals(mAttachmentId, item.mAttachmentId)
                && mUri.equals(item.mUri) && Objects.equals(mMimeType, item.mMimeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAttachmentId, mUri, mMimeType, mProcessState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeValue(mAttachmentId);
        dest.writeParcelable(mUri, flags);
        dest.writeString(mMimeType);
        dest.writeInt(mProcessState);
    }

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem((Long) in.readValue(Long.class.getClassLoader()),
                    in.readParcelable(Uri.class.getClassLoader()), in.readString(), in.readInt());
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
