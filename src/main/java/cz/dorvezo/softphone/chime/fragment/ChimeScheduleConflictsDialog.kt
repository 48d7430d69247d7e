/*
 * Builds an alert dialog that lists calendar events overlapping the one being scheduled and events
 * close to it. Both lists must be passed as parcelable arrays under CONFLICT_EVENTS and
 * CLOSE_TOGETHER_EVENTS. Each list becomes at most three formatted lines, and a section with no
 * events is hidden. Button clicks go to the parent's DialogInterface, found through
 * ClientFragment.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingScheduleConflictsDialogBinding
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.utils.getStringDateClient

class ChimeScheduleConflictsDialog : DialogFragment(),
    ClientFragment<ChimeScheduleConflictsDialog.DialogInterface> {

    /**
     * Largest number of events listed per section before "..." is shown.
     */
    private val DISPLAY_LIMIT = 3
    override fun getParentInterface(): DialogInterface? {
        return getParentInterface(DialogInterface::class.java, this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the arguments or either array are missing.
        val conflictEvents = arguments?.getParcelableArray(CONFLICT_EVENTS)!!
            .map { it as ChimeCalendarEvent }.toTypedArray()
        val notifyEvents = arguments?.getParcelableArray(CLOSE_TOGETHER_EVENTS)!!
            .map { it as ChimeCalendarEvent }.toTypedArray()

        if (conflictEvents.isEmpty() && notifyEvents.isEmpty()) {
            // The dialog is still built and returned after this call.
            dismiss()
        }

        val binding = ChimeMeetingScheduleConflictsDialogBinding.inflate(
            LayoutInflater.from(requireContext())
        )

        val overlapEventsStr = getContentString(conflictEvents)
        val closeEventsStr = getContentString(notifyEvents)

        if (overlapEventsStr.isNotEmpty()) {
            binding.meetingScheduleConflictsOverlapContent.text = overlapEventsStr
        } else {
            binding.meetingScheduleConflictsOverlapLayout.visibility = View.GONE
        }

        if (closeEventsStr.isNotEmpty()) {
            binding.meetingScheduleConflictsCloseContent.text = closeEventsStr
        } else {
            binding.meetingScheduleConflictsCloseLayout.visibility = View.GONE
        }

        binding.cancelButton.setOnClickListener { dismiss() }
        binding.confirmButton.setOnClickListener {
            // Confirm notifies the parent and then closes the dialog.
            getParentInterface()?.onConfirmClicked()
            dismiss()
        }
        binding.reviewButton.setOnClickListener {
            // Review notifies the parent but leaves the dialog open.
            getParentInterface()?.onReviewConflictsClicked()
        }

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(binding.root)
        val dialog = builder.create()
        // The window background is made transparent, so only the inflated layout shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    /**
     * Formats one line per event as "title : HH:mm - HH:mm". An empty array gives an empty string,
     * which hides that section.
     */
    private fun getContentString(events: Array<ChimeCalendarEvent>): String {
        val contentStringBuilder = StringBuilder()
        for ((index, calEvent) in events.withIndex()) {
            if (contentStringBuilder.isNotEmpty()) {
                contentStringBuilder.append("\n")
            }
            // The fourth event is replaced by "..." on its own line. For example, 5 events give 3
            // lines plus "...", while exactly 3 events give no ellipsis.
            if (index == DISPLAY_LIMIT) {
                contentStringBuilder.append("...")
                break
            }
            val startTime = getStringDateClient(calEvent.eventStartDate,
                "HH:mm"
            )
            val endTime = getStringDateClient(calEvent.eventEndDate, "HH:mm")
            contentStringBuilder.append("${calEvent.title} : $startTime - $endTime")
        }
        return contentStringBuilder.toString()
    }

    /**
     * Must be implemented by the host that getParentInterface resolves. If none is found, button
     * clicks notify nobody.
     */
    interface DialogInterface {
        fun onConfirmClicked()
        fun onReviewConflictsClicked()
    }

    companion object {
        const val TAG = "ChimeScheduleConflictsDialog"

        /**
         * Argument keys for the arrays of overlapping and close-together events.
         */
        const val CONFLICT_EVENTS = "conflict_events"
        const val CLOSE_TOGETHER_EVENTS = "close_together_events"
    }
}
