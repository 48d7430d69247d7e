/*
 * Shrinks an image file in place. It first downscales it to a resolution bound, then lowers JPEG
 * quality until the encoded bytes fall below a size limit, and finally writes the result back to
 * the same Uri. compress checks the MIME type and turns every failure into false.
 * compressImageFile runs the steps in order, passing an immutable CompressImageData whose copies
 * carry the working bitmap and encoded bytes. Each step closes the previous data before returning
 * a new copy, and saveCompression writes the bytes only if some step produced them.
 */
package cz.dorvezo.mediacompressor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.libsoftphone.internal.MediaType
import cz.dorvezo.softphone.util.MediaUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

class ImageCompressor : MediaCompressor {

    /**
     * Non-image MIME types return false without touching the file. params must be
     * ImageCompressor.Params, and any failure, including a failed cast or the size loop giving up,
     * yields false.
     */
    override fun compress(
        uri: Uri,
        params: MediaCompressor.Params,
    ): Boolean {
        val mediaType = MediaType.fromMimeType(FileUtil.getMimeType(uri))
        val isSupportedMediaType = mediaType == MediaType.IMAGE
        if (!isSupportedMediaType) {
            return false
        }

        return try {
            compressImageFile(uri, params as Params)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun compressImageFile(imageUri: Uri, params: Params) {
        // Starts as the stored file size. After a downscale it becomes the byte count of the
        // re-encoded JPEG, so the size check below judges the resized image.
        var initialImageSize = FileStorageManager.getInstance().getFileSize(imageUri)
        var compressImageData = CompressImageData(
            imageUri = imageUri,
            params = params,
        )

        try {
            if (params.maxResolution > 0) {
                compressImageData = compressImageResolution(compressImageData)
                initialImageSize = compressImageData.imageStream?.size()?.toLong() ?: initialImageSize
            }

            // Runs only for a positive maxSize below the current size. A maxSize of 0, or one at
            // or above the size, skips this step.
            if (params.maxSize in (1L until initialImageSize)) {
                compressImageData = compressImageFileSize(compressImageData)
            }

            saveCompression(compressImageData)
        } finally {
            compressImageData.close()
        }
    }

    private fun compressImageResolution(compressImageData: CompressImageData): CompressImageData {
        val imageUri = compressImageData.imageUri
        val params = compressImageData.params

        val imageStream = checkNotNull(FileStorageManager.getInstance().getInputStream(imageUri))

        val options = BitmapFactory.Options()
        val originalImage = checkNotNull(BitmapFactory.decodeStream(imageStream, null, options))

        val maxDimension = max(options.outWidth, options.outHeight).toDouble()
        val minDimension = min(options.outWidth, options.outHeight).toDouble()

        val originalImageRatio = maxDimension.div(minDimension)

        // With maxResolution 1000 and baseRatio 1.5, an image stays untouched if its long side is
        // at most 1500 and its short side at most 1000. In that case no stream is produced.
        val notCompressImage = (maxDimension <= params.maxResolution * params.baseRatio &&
                minDimension <= params.maxResolution)

        if (notCompressImage) {
            return compressImageData
        }

        // A 4000x3000 image has ratio 1.33, below 1.5, so its long side targets 1000: ratio 4,
        // result 1000x750. A 6000x2000 image has ratio 3, so its long side targets 1500: ratio 4,
        // result 1500x500.
        val ratio = maxDimension.div(
            if (originalImageRatio < params.baseRatio) {
                params.maxResolution.toDouble()
            } else {
                params.maxResolution * params.baseRatio
            }
        )

        val resample: Bitmap = Bitmap.createScaledBitmap(originalImage,
                                                         (options.outWidth / ratio).toInt(),
                                                         (options.outHeight / ratio).toInt(),
                                                         true)

        // Releases the old data before the copy replaces its bitmap and stream. The returned copy
        // holds the rotated bitmap encoded at JPEG quality 100.
        compressImageData.close()
        return compressImageData.copy(
            imageBitmap = MediaUtils.getRotatedBitmap(imageUri, resample),
            imageStream = ByteArrayOutputStream()
        ).apply {
            imageBitmap?.compress(Bitmap.CompressFormat.JPEG,
                                  100,
                                  this.imageStream!!)
        }
    }

    private fun compressImageFileSize(compressImageData: CompressImageData): CompressImageData {
        val imageUri = compressImageData.imageUri
        // A mutable copy is taken because close below recycles the original bitmap. Without a
        // bitmap from the resize step, the file is decoded and rotated instead.
        var imageBitmap = compressImageData.imageBitmap?.copy(compressImageData.imageBitmap.config!!,
                                                              true)
        val desiredSize = compressImageData.params.maxSize

        if (imageBitmap == null) {
            FileStorageManager.getInstance().getInputStream(imageUri).use {
                imageBitmap = MediaUtils.getRotatedBitmap(imageUri, BitmapFactory.decodeStream(it))
            }
        }

        compressImageData.close()

        val compressImageData = compressImageData.copy(
            imageBitmap = imageBitmap,
            imageStream = ByteArrayOutputStream()
        )

        // fileSize starts equal to desiredSize so the loop runs at least once. Quality starts at
        // 105 so the first pass encodes at 100.
        var fileSize = desiredSize
        var compression = 105
        while (fileSize >= desiredSize) {
            // The stream is emptied each pass so fileSize measures only the current encoding.
            compressImageData.imageStream!!.flush()
            compressImageData.imageStream.reset()
            compression -= 5 // compression step
            compressImageData.imageBitmap!!.compress(Bitmap.CompressFormat.JPEG,
                                                     compression,
                                                     compressImageData.imageStream) // iteration compression
            fileSize =
                compressImageData.imageStream.toByteArray().size // after iteration gets size of compressed image

            // Only qualities 100, 95, down to 55 can end the loop. Once quality reaches 50 the
            // method throws, and compress turns that into false.
            if (compression <= 50) {
                throw IOException("Unsupported file size")
            }
        }

        return compressImageData
    }

    private fun saveCompression(compressImageData: CompressImageData) {
        // Nothing is written when no stream was produced, so an image that needed neither step
        // keeps its original file. Otherwise the JPEG bytes overwrite the content at the same Uri.
        compressImageData.imageStream?.use { imageStream ->
            FileStorageManager.getInstance().getOutputStream(compressImageData.imageUri)!!.use {
                it.write(imageStream.toByteArray())
            }
        }
        compressImageData.close()
    }

    data class Params(
        override val maxSize: Int,
        val maxResolution: Int,
        val baseRatio: Double = 1.5, // default base ratio to check dimension of an image
    ) : MediaCompressor.Params

    /**
     * copy shares the bitmap and stream with the instance it came from, so closing either releases
     * both. The methods above close the old instance only after taking what they still need from
     * it.
     */
    private data class CompressImageData(
        val imageUri: Uri,
        val params: Params,
        val imageBitmap: Bitmap? = null,
        val imageStream: ByteArrayOutputStream? = null
    ) : AutoCloseable {

        override fun close() {
            imageBitmap?.recycle()
            imageStream?.close()
        }
    }
}
