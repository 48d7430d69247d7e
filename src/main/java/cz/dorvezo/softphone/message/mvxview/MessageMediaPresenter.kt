package cz.dorvezo.softphone.message.mvxview

import android.net.Uri
import android.text.TextUtils

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.content.GuiContext
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.libsoftphone.internal.MediaType
import cz.dorvezo.mediacompressor.ImageCompressor
import cz.dorvezo.mediacompressor.MediaCompressor
import cz.dorvezo.softphone.message.data.GalleryItem
import cz.dorvezo.util.Types

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The message media presenter takes care of processing, storing, and refreshing selected media
 * items.
 */
class MessageMediaPresenter(owner: LifecycleOwner, accountId: String?) : BaseObservablePresenterMvx<MessageMediaPresenter.Listener>(owner) {

    private val processingScope: LifecycleCoroutineScope = owner.lifecycleScope
    /**
     * Each compression batch is a child of this supervisor, so one failing batch does not cancel
     * the others, and all batches end with the owner's lifecycle.
     */
    private val compressionJob = SupervisorJob(processingScope.coroutineContext[Job])
    private val imageCompressor: MediaCompressor = ImageCompressor()

    internal val mediaMap = LinkedHashMap<Uri, GalleryItem>()
    private val mutableMediaItemsData = MutableLiveData<List<GalleryItem>>()

    // 0 means no limit
    var maxUploadSize: Int = 0
        private set

    private var imageSizeParams: ImageCompressor.Params
            = ImageCompressor.Params(0, 0)

    init {
        updateAccount(accountId)
    }

    /**
     * Observable list of the currently selected media items.
     */
    val mediaItemsData: LiveData<List<GalleryItem>>
        get() = mutableMediaItemsData

    /**
     * List of all currently selected media items.
     *
     * Use [mediaItemsData] for observing changes to this list.
     */
    val mediaItems: List<GalleryItem>
        get() = mutableMediaItemsData.value ?: emptyList()


    /**
     * Updates the upload and image size limits from the account with [accountId], falling back
     * to the global settings.
     */
    fun updateAccount(accountId: String?) {
        // Reset first so an account without a positive value does not keep the previous account's
        // limit.
        maxUploadSize = 0
        var imageSize = GuiContext.instance().mmmsgMaxImageSizeInKilobytes.get() * KILOBYTE_TO_BYTE
        var imageDimension = GuiContext.instance().mmmsgImageResolution.get()

        val account: AccountXml? = if (!TextUtils.isEmpty(accountId)) Instance.Registration.getAccount(accountId) else null
        if (account != null) {
            val maxUploadSizeStr = account.getString("mmmsgMaxUploadSizeInKilobytes")
            Types.toInt(maxUploadSizeStr)?.let { maxUploadSizeInKb ->
                if (maxUploadSizeInKb > 0) {
                    maxUploadSize = maxUploadSizeInKb * KILOBYTE_TO_BYTE
                }
            }

            val maxImageSizeStr = account.getString("mmmsgMaxImageSizeInKilobytes")
            Types.toInt(maxImageSizeStr)?.let { maxImageSizeInKb ->
                if (maxImageSizeInKb > 0) {
                    imageSize = maxImageSizeInKb * KILOBYTE_TO_BYTE
                }
            }

            val imageDimensionStr = account.getString("mmmsgImageResolution")
            Types.toInt(imageDimensionStr)?.let { imageResolution ->
                if (imageResolution > 0) {
                    imageDimension = imageResolution
                }
            }
        }

        // Without an image size limit, or with a smaller upload limit, the upload limit applies
        if (imageSize == 0 || maxUploadSize in 1 until imageSize) {
            // Example: an image limit of 500 KB (512000 bytes) and an upload limit of 300 KB
            // (307200 bytes) give an image limit of 307200 bytes.
            imageSize = maxUploadSize
        }

        imageSizeParams = ImageCompressor.Params(imageSize, imageDimension)

        // Refresh items because we may need to compress them (if we changed account)
        refreshMediaItems()
    }

    /**
     * True if [mediaItems] is not empty.
     */
    fun hasMediaItems(): Boolean {
        return !mutableMediaItemsData.value.isNullOrEmpty()
    }

    /**
     * Adds a new [GalleryItem] to [mediaItems].
     *
     * @param item The [GalleryItem] to add.
     */
    fun addMediaItem(item: GalleryItem) {
        addMediaItems(listOf(item))
    }

    /**
     * Adds multiple [GalleryItem]s to [mediaItems].
     *
     * @param items The [GalleryItem]s to add.
     */
    fun addMediaItems(items: Collection<GalleryItem>) {
        // Returning here avoids an extra LiveData emission for nothing.
        if (items.isEmpty()) {
            return
        }

        items.forEach { galleryItem ->
            val actualGalleryItem = when {
                // processState 0 means ready, 1 means being compressed and 2 means failed.
                isSizeValid(galleryItem) -> {
                    galleryItem
                }

                // Oversized images are marked for processing (compression)
                galleryItem.mediaType == MediaType.IMAGE -> {
                    galleryItem.copy(processState = 1)
                }

                // Other oversized media are marked as failed
                else -> {
                    galleryItem.copy(processState = 2)
                }
            }

            // Keyed by URI. Adding the same URI again replaces the entry but keeps its position in
            // the insertion order.
            mediaMap[actualGalleryItem.uri] = actualGalleryItem
        }

        updateMediaItemsData()

        // Compress images that can be compressed
        val imagesToCompress = mediaMap.values.filter { it.processState == 1 }
        compressMedia(imagesToCompress)
    }

    fun deleteMediaItem(item: GalleryItem) {
        // Items being processed cannot be deleted
        if (item.processState == 1) {
            return
        }

        mediaMap.entries.removeAll { entry ->
            entry.value.uri == item.uri
        }

        updateMediaItemsData()
    }

    /**
     * Removes all error items from selected media.
     */
    fun clearErrorMediaItems() {
        mediaMap.entries.removeIf { entry ->
            entry.value.processState == 2
        }

        updateMediaItemsData()
    }

    /**
     * Removes all media items from selected media.
     */
    fun clearAllMediaItems() {
        cancelCompression()
        mediaMap.clear()
        updateMediaItemsData()
    }

    /**
     * Re-add all selected media items.
     */
    private fun refreshMediaItems() {
        // Resetting to 0 makes addMediaItems check each item again against the new limits.
        val oldItems = mediaMap.values.map { item ->
            item.copy(processState = 0)
        }
        // This cancels running compressions first, so results made with the old limits cannot
        // overwrite the re-added items.
        clearAllMediaItems()
        addMediaItems(oldItems)
    }

    private fun compressMedia(items: Collection<GalleryItem>) {
        if (items.isEmpty()) {
            return
        }

        // Wait until all compressions are finished or the operation is cancelled.
        processingScope.launch(compressionJob) {
            // Results are keyed by the original URI, so putAll replaces those entries in place
            // even though the compressed item has a new URI.
            val deferredJobs = items.associate {
                it.uri to async(Dispatchers.IO) { compressMediaItem(it) }
            }
            val results = deferredJobs.mapValues { (_, task) ->
                task.await()
            }

            // If we are not active anymore, we need to stop executing. Otherwise we edit critical
            // areas from another thread. This can lead to crashes. isActive is thread safe.
            if (!isActive) {
                return@launch
            }

            // Update compressed items which may have been canceled meanwhile
            mediaMap.putAll(results)

            updateMediaItemsData()
        }
    }

    internal fun compressMediaItem(item: GalleryItem): GalleryItem {
        // On success the item points to the compressed cache copy instead of the original URI.
        val uri = compressImage(item.uri)
        return if (uri != null) {
            item.copy(uri = uri, processState = 0)
        } else {
            item.copy(processState = 2)
        }
    }

    private fun compressImage(original: Uri): Uri? {
        val fileName = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), original)
            ?: return null
        val image = FileStorageManager.getInstance().saveToCache(original, fileName)
            ?: return null

        // The cached copy is returned only when the compressor reports success. Otherwise the item
        // is marked failed.
        return if (imageCompressor.compress(image, imageSizeParams)) image else null
    }

    /**
     * Test if [item] exceeds the size limits dictated by [imageSizeParams], or [maxUploadSize].
     */
    private fun isSizeValid(item: GalleryItem): Boolean {
        when {
            // Any image is rejected while a max resolution is set, whatever its file size, so
            // every image goes through the compressor.
            item.mediaType == MediaType.IMAGE && (
                    imageSizeParams.maxResolution > 0 ||
                    (0 < imageSizeParams.maxSize && imageSizeParams.maxSize <= item.fileSize)
                    )
            -> return false

            // Non-images are checked only against the upload limit, and a file exactly at the
            // limit is also rejected.
            item.mediaType != MediaType.IMAGE && 0 < maxUploadSize && maxUploadSize <= item.fileSize
            -> return false
        }

        return true
    }

    internal fun updateMediaItemsData() {
        // LiveData.value must be set on the main thread. The compression coroutine runs on
        // lifecycleScope, which uses the main dispatcher, so it resumes there after the IO work.
        mutableMediaItemsData.value = mediaMap.values.toList()
    }

    private fun cancelCompression() {
        // Only the children are cancelled, so compressionJob stays usable for later batches.
        compressionJob.cancelChildren()
    }

    /**
     * Listeners of the media presenter.
     */
    interface Listener

    companion object {
        private const val KILOBYTE_TO_BYTE = 1024

        private val LOG = Log(MessageMediaPresenter::class.java)
    }
}
