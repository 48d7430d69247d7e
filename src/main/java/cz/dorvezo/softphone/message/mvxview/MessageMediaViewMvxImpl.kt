/*
 * Shows a message's media attachments in a RecyclerView and passes taps on them to the registered
 * listeners. The layout is inflated into the given container. The adapter installed in init
 * forwards item taps and delete taps to every listener, unless the view is disabled.
 * showMediaItems replaces the adapter's contents. setDisabled dims the root and blocks forwarding.
 * The adapter has no disabled state of its own, so its click handlers still run and the taps are
 * dropped in the callbacks.
 */
package cz.dorvezo.softphone.message.mvxview

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MessageMediaItemViewBinding
import cz.dorvezo.gui.softphone.databinding.MessageMediaPreviewViewBinding
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.libsoftphone.internal.MediaType
import cz.dorvezo.softphone.message.data.GalleryItem
import cz.dorvezo.softphone.util.MediaUtils
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.util.Units

class MessageMediaViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup
) : BaseObservableViewMvx<MessageMediaViewMvx.Listener>(), MessageMediaViewMvx {

    /**
     * attachToRoot is true, so the inflated root is already added to the container when this
     * object is built.
     */
    private val viewBinding = MessageMediaPreviewViewBinding.inflate(inflater, container, true)
    /**
     * The adapter callbacks read this flag at tap time, so toggling it takes effect at once
     * without rebinding any rows.
     */
    private var isDisabled = false

    init {
        rootView = viewBinding.root

        viewBinding.messageAttachmentsList.adapter =
            MessageMediaAdapter(
                context = rootView.context,
                listener = object : MessageMediaAdapter.Listener {
                    override fun onItemClick(item: GalleryItem) {
                        if (!isDisabled) {
                            listeners.forEach { it.onMediaItemClick(item) }
                        }
                    }

                    override fun onItemDeleteClick(item: GalleryItem) {
                        if (!isDisabled) {
                            listeners.forEach { it.onMediaItemDeleteClick(item) }
                        }
                    }
                }
            )
    }

    override fun showMediaItems(items: Collection<GalleryItem>) {
        // The cast relies on the adapter set in init still being the list's adapter.
        val adapter = viewBinding.messageAttachmentsList.adapter as MessageMediaAdapter
        adapter.refreshData(items)
    }

    override fun setDisabled(disabled: Boolean) {
        isDisabled = disabled
        // The dimming is only visual; the rows still take clicks, which the checks in init then
        // drop.
        viewBinding.root.alpha = if (disabled) 0.5f else 1f
    }

    internal class MessageMediaAdapter constructor(
        private val context: Context,
        private val listener: Listener
    ) :
        RecyclerView.Adapter<MessageMediaViewHolder>() {

        private val items = mutableListOf<GalleryItem>()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MessageMediaViewHolder {
            val binding =
                MessageMediaItemViewBinding.inflate(LayoutInflater.from(context), parent, false)
            val holder = MessageMediaViewHolder(binding)
            // Click listeners are attached once per holder, and the item is looked up from the
            // holder's current position on each tap. When the position is NO_POSITION (-1),
            // getOrNull returns null and the tap is ignored.
            binding.previewContainer.setOnClickListener {
                items.getOrNull(holder.adapterPosition)?.let { listener.onItemClick(it) }
            }
            binding.previewDelete.setOnClickListener {
                items.getOrNull(holder.adapterPosition)?.let { listener.onItemDeleteClick(it) }
            }
            return holder
        }

        override fun onBindViewHolder(holder: MessageMediaViewHolder, position: Int) {
            val item = items[position]
            val context = holder.itemView.context
            // A recycled holder may still have a load in flight. Clearing it stops an old image
            // from landing in this row, including rows that now show a document and start no new
            // load.
            Glide.with(context).clear(holder.binding.thumbnail)
            with(holder.binding) {
                when (item.mediaType) {
                    MediaType.IMAGE, MediaType.VIDEO -> {
                        mediaPreview.visibility = View.VISIBLE
                        documentPreview.visibility = View.GONE
                        videoIcon.visibility =
                            if (item.mediaType == MediaType.VIDEO) View.VISIBLE else View.GONE

                        // Glide decodes the image to a square of this size rather than the full
                        // source size.
                        val size = Units.dp(
                            AndroidUtil.getDimension(R.dimen.attachment_preview_size)
                        )

                        Glide.with(context)
                            .load(item.uri)
                            .error(R.drawable.ic_gallery_icon_error)
                            .placeholder(MediaUtils.getMediaPlaceHolder(item.mediaType == MediaType.IMAGE))
                            .override(size, size)
                            .into(holder.binding.thumbnail)
                    }

                    else -> {
                        documentPreview.visibility = View.VISIBLE
                        mediaPreview.visibility = View.GONE
                        // The virtual-file extension lookup is used only on API 24 and above.
                        // Older devices always fall back to the generic URI extension.
                        val extension =
                            if (Build.VERSION.SDK_INT >= 24 && FileUtil.isVirtualFile(item.uri)) {
                                FileUtil.getVirtualFileExtension(item.uri)
                            } else {
                                MediaUtils.getFileExtension(item.uri)
                            }
                        // Every dot is removed before upper-casing. For example, ".pdf" becomes
                        // "PDF" and "tar.gz" becomes "TARGZ".
                        extView.text =
                            Utils.toUpperCase(extension.replace(".", ""))
                    }
                }

                // Only states 1 and 2 change the row; any other value renders as a normal,
                // deletable item.
                val processing = item.processState == 1
                val error = item.processState == 2

                previewContainer.alpha = if (processing || error) {
                    0.5f
                } else {
                    1f
                }

                // The delete button is hidden only while processing, so an item in the error state
                // can still be removed.
                previewDelete.visibility = if (processing) View.GONE else View.VISIBLE
                previewProgress.visibility = if (processing) View.VISIBLE else View.GONE
                previewError.visibility = if (error) View.VISIBLE else View.GONE
            }

        }

        fun refreshData(data: Collection<GalleryItem>) {
            items.clear()
            items.addAll(data)
            // Reversing shows the collection's last element first: [a, b, c] is listed as c, b, a.
            items.reverse()
            // Every row is rebound on each refresh, since there is no diffing between the old and
            // new lists.
            notifyDataSetChanged()
        }


        interface Listener {
            fun onItemClick(item: GalleryItem)
            fun onItemDeleteClick(item: GalleryItem)
        }
    }

    internal class MessageMediaViewHolder(val binding: MessageMediaItemViewBinding) :
        RecyclerView.ViewHolder(binding.root)

}
