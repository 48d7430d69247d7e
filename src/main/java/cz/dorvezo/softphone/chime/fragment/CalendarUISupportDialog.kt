/*
 * Dialog that tells the user which calendar app is needed and offers to open that app's store
 * page. The calendar type arrives as a string argument under CALENDAR_TYPE and is parsed with
 * CalendarType.from. It then sets both the app name in the description and the package used for
 * the store link. Without a type, no buttons are wired and dismiss is called at once.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingScheduleSupportUiDialogBinding
import cz.dorvezo.softphone.chime.calendar.data.CalendarType

class CalendarUISupportDialog : DialogFragment() {

    companion object {
        const val TAG = "CalendarUISupportDialog"

        const val CALENDAR_TYPE = "calendar_type"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // get calendar type data
        val calendarType = arguments?.getString(CALENDAR_TYPE)?.let { CalendarType.from(it) }

        val binding = ChimeMeetingScheduleSupportUiDialogBinding.inflate(LayoutInflater.from(requireContext()))

        if (calendarType != null) {
            binding.meetingScheduleAppSupportDialogDescription
                    .text = AndroidUtil.getResources().getString(R.string.chime_meeting_schedule_event_ui_support_dialog_description,
                    getApplicationName(calendarType))

            // on Cancel button is clicked
            binding.cancelButton.setOnClickListener {
                dismiss()
            }
            // on Close button is clicked
            binding.closeButton.setOnClickListener {
                dismiss()
            }
            // on Review button is clicked
            binding.reviewButton.setOnClickListener {
                // The dialog is dismissed right after the store intent is attempted, whether or
                // not a page was opened.
                showOnGooglePlay(calendarType)

                dismiss()
            }
        } else {
            dismiss()
        }

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(binding.root)
        return builder.create().apply {
            // The transparent window background leaves only the inflated layout's own background
            // visible.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Only GOOGLE and OFFICE_365 have names; any other type yields an empty string, leaving that
     * slot blank in the description.
     */
    private fun getApplicationName(calendarType: CalendarType): String {
        return when (calendarType) {
            CalendarType.GOOGLE -> AndroidUtil.getResources().getString(R.string.google_calendar)
            CalendarType.OFFICE_365 -> AndroidUtil.getResources().getString(R.string.chime_meeting_calendar_app_office365_name)
            else -> ""
        }
    }

    private fun showOnGooglePlay(calendarType: CalendarType) {
        // Same two types as getApplicationName; for any other type the empty name makes the method
        // return without starting anything.
        val packageName = when (calendarType) {
            CalendarType.GOOGLE -> "com.google.android.calendar"
            CalendarType.OFFICE_365 -> "com.microsoft.office.outlook"
            else -> ""
        }

        if (packageName.isEmpty()) {
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        val uri = "https://play.google.com/store/apps/details?id=${packageName}"
        intent.data = Uri.parse(uri)
        // Pinning the intent to the store app's package sends the https link to that app instead
        // of offering a browser.
        intent.setPackage("com.android.vending")
        startActivity(intent)
    }
}
