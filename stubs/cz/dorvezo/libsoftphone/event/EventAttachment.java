// Stand-in for the libsoftphone engine's Java API: an attachment of a message.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileStorageNative;

/**
 * A file attached to a message: its content (null until downloaded), thumbnails and transfer status.
 * Status: 0 not transferred yet, 1 uploading, 2 uploaded, 3 downloading, 4 downloaded, 5 waiting for upload,
 * 6 upload failed, 7 download failed, 8 waiting for download, 9 failed (see the content length).
 */
public class EventAttachment {
    private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());

    private final long mId;
    private final String mContentType;
    private File mContent;
    private File mLocalThumbnail;
    private File mNetworkThumbnail;
    private String mOriginalFilename;
    private long mContentLength = -1;
    private int mStatus;
    private final Map<String, String> mAttributes = new HashMap<>();

    public EventAttachment(@NonNull String contentType, @NonNull String fileName) {
        mId = sNextId.incrementAndGet();
        mContentType = contentType;
        mContent = new File(uploadsDirectory(), fileName);
    }

    private EventAttachment(EventAttachment original) {
        mId = sNextId.incrementAndGet();
        mContentType = original.mContentType;
        mContent = original.mContent;
        mLocalThumbnail = original.mLocalThumbnail;
        mNetworkThumbnail = original.mNetworkThumbnail;
        mOriginalFilename = original.mOriginalFilename;
        mContentLength = original.mContentLength;
        mAttributes.putAll(original.mAttributes);
    }

    @NonNull
    public EventAttachment copyAsNew() {
        return new EventAttachment(this);
    }

    public long getId() {
        return mId;
    }

    @NonNull
    public String getContentType() {
        return mContentType;
    }

    public boolean isImage() {
        return mContentType.toLowerCase(Locale.ROOT).startsWith("image/");
    }

    public boolean isVideo() {
        return mContentType.toLowerCase(Locale.ROOT).startsWith("video/");
    }

    @Nullable
    public File getContent() {
        return mContent;
    }

    public void setContent(@Nullable File content) {
        mContent = content;
    }

    public boolean isContentAvailable() {
        return mContent != null && mContent.exists();
    }

    public long getContentLength() {
        if (mContent != null && mContent.exists()) return mContent.length();
        return Math.max(mContentLength, 0);
    }

    public void setContentLength(long contentLength) {
        mContentLength = contentLength;
    }

    @Nullable
    public String getOriginalFilename() {
        return mOriginalFilename;
    }

    public void setOriginalFilename(@Nullable String originalFilename) {
        mOriginalFilename = originalFilename;
    }

    @Nullable
    public File createLocalThumbnail(@NonNull String fileName) {
        mLocalThumbnail = thumbnailFile("local", fileName);
        return mLocalThumbnail;
    }

    @Nullable
    public File createNetworkThumbnail(@NonNull String fileName) {
        mNetworkThumbnail = thumbnailFile("network", fileName);
        return mNetworkThumbnail;
    }

    @Nullable
    public File getLocalThumbnail() {
        return mLocalThumbnail;
    }

    @Nullable
    public File getNetworkThumbnail() {
        return mNetworkThumbnail;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    @Nullable
    public String getAttribute(@NonNull String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) mAttributes.remove(name);
        else mAttributes.put(name, value);
    }

    private File thumbnailFile(String kind, String fileName) {
        final File directory = mContent != null ? mContent.getParentFile() : uploadsDirectory();
        return directory == null ? null : new File(new File(directory, "thumbnails_" + kind), fileName);
    }

    /** The engine's folder of files to upload, asked through the app's file storage callbacks. */
    private static File uploadsDirectory() {
        return new File(((FileStorageNative) FileStorageManager.getInstance()).getUploadsDirectory());
    }
}
