/*
 * Shows a confirmation dialog for one of three delete operations: deleting a set of messages,
 * deleting one attachment, or deleting a whole stream. The operation arrives as a Parcelable
 * argument under DELETE_OPERATION. Its subtype picks the title and description text, and its
 * deleteForAllEnabled flag decides whether the confirmation checkbox is shown. Pressing the
 * positive button passes the same operation and the checkbox state to the parent's
 * DialogInterface, then closes the dialog. Each operation class writes its fields to a Parcel and
 * reads them back in the same fixed order.
 */
package cz.dorvezo.softphone.message

import android.app.Dialog
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MessagesDeleteDialogBinding
import java.util.LinkedHashSet

class MessagesDeleteDialog : DialogFragment(), ClientFragment<MessagesDeleteDialog.DialogInterface> {
  override fun getParentInterface(): DialogInterface? {
    return getParentInterface(DialogInterface::class.java, this)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // The caller must put an operation under DELETE_OPERATION before the dialog is shown; a
    // missing Bundle or missing entry throws a NullPointerException here.
    val operation: DeleteOperation = arguments?.getParcelable(DELETE_OPERATION)!!

    val binding = MessagesDeleteDialogBinding.inflate(LayoutInflater.from(requireContext()))

    // DeleteOperation is not sealed, so any other implementation matches no branch and this code
    // sets no title or description for it.
    when (operation) {
      is DeleteMessages -> {
        binding.messagesDeleteTitle.text = getString(R.string.delete_messages_dialog_title)
        binding.messagesDeleteDescription.text = getString(R.string.delete_messages_dialog_description)
      }
      is DeleteAttachment -> {
        binding.messagesDeleteTitle.text = getString(R.string.delete_attachment_dialog_title)
        binding.messagesDeleteDescription.text = getString(R.string.delete_attachment_dialog_description)
      }
      is DeleteStream -> {
        binding.messagesDeleteTitle.text = getString(R.string.delete_messages_stream_dialog_title)
        binding.messagesDeleteDescription.text = getString(R.string.delete_messages_stream_dialog_description)
      }
    }

    // A hidden checkbox is still read on confirmation, so the parent receives whatever checked
    // state it currently holds.
    binding.messagesDeleteConfirmationCheckbox.visibility =
      if (operation.deleteForAllEnabled)
        View.VISIBLE else View.GONE

    return AlertDialog.Builder(requireContext()).apply {
      setView(binding.root)

      setNeutralButton(android.R.string.cancel) { dialog, _ ->
        dialog.dismiss()
      }

      // The parent is looked up at click time; if none implements DialogInterface, the
      // confirmation is dropped but the dialog still closes.
      setPositiveButton(R.string.delete) { dialog, _ ->
        getParentInterface()?.onMessagesDeleteConfirmed(
          operation,
          binding.messagesDeleteConfirmationCheckbox.isChecked
        )
        dialog.dismiss()
      }
    }.create()
  }

  /**
   * Parcel layout is the id count, then each id as a long, then the flag as an int;
   * createFromParcel must read in exactly this order.
   */
  class DeleteMessages(val messageIds: Set<Long>, override val deleteForAllEnabled: Boolean = false) : DeleteOperation {

    companion object {
      @JvmField
      val CREATOR = object :
        Parcelable.Creator<DeleteMessages> {
        override fun createFromParcel(parcel: Parcel): DeleteMessages {
          val count = parcel.readInt()
          // LinkedHashSet keeps the ids in the order they were written, e.g. ids {5, 2} come back
          // iterating 5 then 2.
          val ids = LinkedHashSet<Long>(count)
          repeat(count) {
            ids.add(parcel.readLong())
          }
          // Booleans travel as 1 or 0, and any nonzero value reads back as true.
          val deleteForAllOption = parcel.readInt() != 0
          return DeleteMessages(ids, deleteForAllOption)
        }

        override fun newArray(size: Int): Array<DeleteMessages?> {
          return arrayOfNulls(size)
        }
      }
    }

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeInt(messageIds.size)
      for (id in messageIds) {
        parcel.writeLong(id)
      }
      parcel.writeInt(if (deleteForAllEnabled) 1 else 0)
    }
  }

  class DeleteAttachment(
    val messageId: Long,
    val attachmentId: Long,
    override val deleteForAllEnabled: Boolean = false
  ) : DeleteOperation {

    companion object {
      @JvmField
      val CREATOR = object :
        Parcelable.Creator<DeleteAttachment> {
        override fun createFromParcel(parcel: Parcel): DeleteAttachment {
          // Both ids are longs, so reading them in a different order than writeToParcel would
          // silently swap messageId and attachmentId.
          return DeleteAttachment(parcel.readLong(), parcel.readLong(), parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<DeleteAttachment?> {
          return arrayOfNulls(size)
        }
      }
    }

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeLong(messageId)
      parcel.writeLong(attachmentId)
      parcel.writeInt(if (deleteForAllEnabled) 1 else 0)
    }
  }


  class DeleteStream(val streamKey: String, override val deleteForAllEnabled: Boolean = false) : DeleteOperation {

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<DeleteStream> {
        override fun createFromParcel(parcel: Parcel): DeleteStream {
          // streamKey is non-null when written, so a null here means the parcel did not come from
          // writeToParcel, and it throws.
          return DeleteStream(parcel.readString()!!, parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<DeleteStream?> {
          return arrayOfNulls(size)
        }
      }
    }

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(streamKey)
      parcel.writeInt(
        if (deleteForAllEnabled) 1 else 0
      )
    }
  }


  /**
   * Common type carried in the dialog arguments and handed back unchanged to
   * onMessagesDeleteConfirmed.
   */
  interface DeleteOperation : Parcelable {
    val deleteForAllEnabled: Boolean
  }

  companion object {
    const val TAG = "MessagesDeleteDialog"
    const val DELETE_OPERATION = "delete_operation"
  }

  interface DialogInterface {
    fun onMessagesDeleteConfirmed(operation: DeleteOperation, deleteForAll: Boolean)
  }
}
