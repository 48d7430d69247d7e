package cz.dorvezo.softphone.message

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MessageMediaErrorDialogBinding
import cz.dorvezo.gui.softphone.databinding.MessageMediaErrorItemBinding
import cz.dorvezo.libsoftphone.internal.MediaType
import cz.dorvezo.softphone.message.data.GalleryItem
import cz.dorvezo.softphone.message.mvxview.MessageMediaPresenter
import cz.dorvezo.softphone.util.MediaUtils

/**
 * A dialog bottom sheet that shows list of files, which are too large for sending
 */
internal class MessageMediaErrorDialog : BottomSheetDialogFragment(),
    ClientFragment<MessageMediaErrorDialog.DialogInterface> {

    private lateinit var binding: MessageMediaErrorDialogBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return MessageMediaErrorDialogBinding.inflate(inflater, container, false)
            .also { binding = it }
            .apply {
                dialogItems.adapter = FilesAdapter(root.context)
                root.setOnClickListener {
                    dismiss()
                }
            }
            .root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mediaPresenter = getParentInterface()?.onShowMediaErrorDialog()

        mediaPresenter?.maxUploadSize?.takeIf { it > 0 }?.let { maxSize ->
            binding.dialogTitle.text = AndroidUtil.getResources().getString(
                R.string.message_media_error_dialog_title, MediaUtils.getSizeInMb(maxSize).toDouble())
            mediaPresenter.mediaItemsData.observe(viewLifecycleOwner, ::onMediaItemsUpdate)
        } ?: run {
            //Max upload size is not defined so there is no point showing the dialog
            dismiss()
        }
    }

    override fun getParentInterface(): DialogInterface? = getParentInterface(DialogInterface::class.java, this)

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        getParentInterface()?.onMediaErrorDialogDismiss()
    }

    private fun onMediaItemsUpdate(items: Collection<GalleryItem>) {
        (binding.dialogItems.adapter as FilesAdapter).refreshData(items)
    }

    /**
     * An interface which the [MessageMediaErrorDialog] uses to communicate with the parent container
     */
    interface DialogInterface {
        fun onShowMediaErrorDialog(): MessageMediaPresenter?
        fun onMediaErrorDialogDismiss()
    }

    private class FilesAdapter(private val context: Context) :
        RecyclerView.Adapter<FilesViewHolder>() {

        private val items = ArrayList<GalleryItem>()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilesViewHolder {
            val inflater = LayoutInflater.from(context)
            val binding = MessageMediaErrorItemBinding.inflate(inflater, parent, false)
            return FilesViewHolder(binding)
        }

        override fun onBindViewHolder(holder: FilesViewHolder, position: Int) {
            val item = items[position]

            val glideRequestManager = Glide.with(holder.itemView.context)
            glideRequestManager.clear(holder.binding.mediaPreview)

            if (item.mediaType == MediaType.IMAGE || item.mediaType == MediaType.VIDEO) {
                holder.binding.mediaPreview.visibility = View.VISIBLE
                glideRequestManager
                    .load(item.uri)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.ic_gallery_icon_error)
                    .into(holder.binding.mediaPreview)
            } else {
                holder.binding.mediaPreview.visibility = View.GONE
            }

            holder.binding.mediaTypeIcon.setImageResource(
                when (item.mediaType) {
                    MediaType.IMAGE -> R.drawable.image_file
                    MediaType.VIDEO -> R.drawable.video_file
                    MediaType.AUDIO -> R.drawable.audio_file
                    MediaType.TEXT -> R.drawable.ic_text_file
                    else -> R.drawable.ic_file
                }
            )

            holder.binding.fileName.text = item.fileName
            holder.binding.fileSize.text = AndroidUtil.getResources().getString(
                R.string.file_size_format, MediaUtils.getSizeInMb(item.fileSize).toDouble())
        }

        @SuppressLint("NotifyDataSetChanged")
        fun refreshData(data: Collection<GalleryItem>) {
            items.clear()
            val list = data
                .filter {
                    it.processState == 2
                }
            items.addAll(list)
            notifyDataSetChanged()
        }
    }

    private class FilesViewHolder(val binding: MessageMediaErrorItemBinding) : RecyclerView.ViewHolder(
        binding.root)
}
