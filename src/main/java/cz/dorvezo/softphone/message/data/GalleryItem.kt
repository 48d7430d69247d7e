package cz.dorvezo.softphone.message.data

import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.libsoftphone.internal.MediaType
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import java.io.File

/**
 * A media file picked for a message (or an attachment of a saved draft, which has its [attachmentId]).
 *
 * [processState]: 0 ready, 1 being processed (an oversized image being compressed), 2 failed (too large).
 */
@Parcelize
data class GalleryItem @JvmOverloads constructor(
    val attachmentId: Long?,
    val uri: Uri,
    val mimeType: String?,
    val processState: Int = 0
) : Parcelable {

    constructor(uri: Uri, mimeType: String?) : this(null, uri, mimeType)

    @IgnoredOnParcel
    val mediaType: MediaType by lazy { MediaType.fromMimeType(mimeType) }

    @IgnoredOnParcel
    val fileName: String? by lazy { FileUtil.getFileNameFromUri(AndroidUtil.getContext(), uri) }

    /** Size of the file in bytes, 0 when unknown. */
    @IgnoredOnParcel
    val fileSize: Long by lazy {
        if (uri.scheme == "file") {
            uri.path?.let { File(it).length() } ?: 0L
        } else {
            try {
                AndroidUtil.getContext().contentResolver
                    .query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L
                    } ?: 0L
            } catch (e: Exception) {
                0L
            }
        }
    }
}
