package cz.dorvezo.mediacompressor

import android.net.Uri

interface MediaCompressor {

    /**
     * Compress the media represented by the provided URI.
     * @param uri the URI representing the media to compress.
     * @param params the processing parameters to apply during compression.
     */
    fun compress(uri: Uri, params: Params): Boolean

    interface Params {
        val maxSize: Int
    }
}
