/*
 * Groups static helpers for media. MIME types come from the content resolver for content URIs and
 * from the file extension otherwise, and getFileExtension falls back from the MIME type to the
 * file name. Bitmaps are decoded from a URI and turned upright by their EXIF rotation. File names
 * are built from a media type prefix and extension with a time stamp or a random suffix.
 * Attachment placeholders are icons chosen by media type, optionally drawn into a square bitmap
 * and transformed.
 */
package cz.dorvezo.softphone.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.imageloader.transform.Transform;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;

/**
 * Helpers for media files: MIME types, file names, bitmaps and the placeholders of message attachments.
 */
public final class MediaUtils {

    /** The width and height of the local previews of images and videos, in pixels. */
    public static final int LOCAL_PREVIEW_DIM = 512;

    private MediaUtils() {
    }

    @Nullable
    public static String getMimeType(@NonNull File file) {
        // Going through a file URI lets getFileExtensionFromUrl take the text after the last dot
        // of the name; it is lowercased next, so "Photo.JPG" looks up "jpg".
        return mimeTypeForExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
    }

    @Nullable
    public static String getMimeType(@NonNull Uri uri) {
        // For content URIs the provider reports the type; other schemes fall back to the extension
        // in the URI text.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return AndroidUtil.getContext().getContentResolver().getType(uri);
        }
        return mimeTypeForExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    private static String mimeTypeForExtension(String extension) {
        // An empty or null extension gives null without a lookup.
        if (TextUtils.isEmpty(extension)) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    @NonNull
    public static String getFileExtension(@NonNull Uri uri) {
        // For example, a URI typed image/png gives ".png"; with an unknown type and a file name
        // "notes.v2.txt" the text after the last dot gives ".txt"; with neither, the result is ""
        // rather than null.
        final String mimeType = getMimeType(uri);
        String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (TextUtils.isEmpty(extension)) {
            final String name = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), uri);
            final int dot = name == null ? -1 : name.lastIndexOf('.');
            extension = dot >= 0 ? name.substring(dot + 1) : null;
        }
        return TextUtils.isEmpty(extension) ? "" : "." + extension;
    }

    public static boolean isSupportedAudioFile(@Nullable String contentType) {
        return MediaType.fromMimeType(contentType) == MediaType.AUDIO;
    }

    public static String generateFileName(MediaType mediaType) {
        // IMAGE gives "IMG_" plus a yyyyMMdd_HHmmss stamp plus ".jpg"; types without an entry get
        // "FILE_" and no extension. Locale.ROOT keeps the stamp digits ASCII whatever the device
        // language.
        final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        return generateFileName(mediaType, prefix(mediaType) + stamp);
    }

    public static String generateFileName(MediaType mediaType, String fileNameWithoutExtension) {
        return fileNameWithoutExtension + extension(mediaType);
    }

    public static String generateRandomFileName(String fileNameWithoutExtension) {
        // The first 8 characters of a random UUID string are hex digits, so "voice" becomes
        // "voice_" followed by 8 hex digits.
        return fileNameWithoutExtension + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String prefix(MediaType mediaType) {
        switch (mediaType) {
            case IMAGE:
                return "IMG_";
            case VIDEO:
                return "VID_";
            case AUDIO:
                return "AUD_";
            default:
                return "FILE_";
        }
    }

    private static String extension(MediaType mediaType) {
        switch (mediaType) {
            case IMAGE:
                return ".jpg";
            case VIDEO:
                return ".mp4";
            case AUDIO:
                return ".ogg";
            default:
                return "";
        }
    }

    public static double getSizeInMb(Number bytes) {
        // One MB here is 1048576 bytes, so 1572864 bytes gives 1.5.
        return bytes.doubleValue() / (1024.0 * 1024.0);
    }

    @Nullable
    public static Bitmap getBitmap(@NonNull Uri uri) {
        // The URI is opened twice, here to decode and again in getRotatedBitmap to read EXIF,
        // since decoding consumes this stream. Open failures and data that does not decode both
        // give null.
        try (InputStream stream = AndroidUtil.getContext().getContentResolver().openInputStream(uri)) {
            final Bitmap bitmap = BitmapFactory.decodeStream(stream);
            return bitmap == null ? null : getRotatedBitmap(uri, bitmap);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * If EXIF cannot be read the bitmap is returned unrotated; a rotation of 0 returns the same
     * instance, any other angle a new filtered bitmap.
     */
    public static Bitmap getRotatedBitmap(@NonNull Uri uri, @NonNull Bitmap bitmap) {
        int degrees = 0;
        try (InputStream stream = AndroidUtil.getContext().getContentResolver().openInputStream(uri)) {
            if (stream != null) {
                degrees = new ExifInterface(stream).getRotationDegrees();
            }
        } catch (IOException | SecurityException e) {
            return bitmap;
        }
        if (degrees == 0) return bitmap;
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating by 90 or 270 degrees swaps width and height in the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Drawable getMediaPlaceHolder(boolean isImage) {
        return AndroidUtil.getDrawable(isImage ? R.drawable.image_placeholder : R.drawable.video_file);
    }

    public static boolean isDownloaded(@NonNull EventAttachment attachment) {
        final File content = attachment.getContent();
        // An existing but empty file counts as not downloaded.
        return content != null && content.exists() && content.length() > 0;
    }

    public static Drawable getAttachmentPlaceholder(@NonNull EventAttachment attachment, @Nullable Transform<Bitmap> transform,
                                                    int viewMode) {
        final int icon;
        switch (MediaType.fromMimeType(attachment.getContentType())) {
            case IMAGE:
                icon = R.drawable.image_file;
                break;
            case VIDEO:
                icon = R.drawable.video_file;
                break;
            case AUDIO:
                icon = R.drawable.audio_file;
                break;
            case TEXT:
                icon = R.drawable.ic_text_file;
                break;
            default:
                icon = R.drawable.ic_file;
                break;
        }
        final Drawable drawable = AndroidUtil.getDrawable(icon);
        // Without a transform the drawable is returned as loaded; with one it is first drawn into
        // a new ARGB square bitmap.
        if (drawable == null || transform == null) return drawable;
        // Modes 0 and 1 both give 256 px because of the max; mode 2 gives 512 and mode 3 gives
        // 768.
        final int size = LOCAL_PREVIEW_DIM * Math.max(1, viewMode) / 2;
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return ImageLoader.applyTransform(new BitmapDrawable(AndroidUtil.getResources(), bitmap), transform);
    }
}
