package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R

/**
 * Picks the AWS media region a meeting is hosted in; the callback gets the region's name and value.
 */
class RegionPickerFragment() : DialogFragment() {

    private var mediaRegion: String = ""
    private var callback: ((name: String, value: String) -> Unit)? = null

    constructor(mediaRegion: String, callback: (name: String, value: String) -> Unit) : this() {
        this.mediaRegion = mediaRegion
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // restored by the system without the meeting setup that asked for it
        if (callback == null) dismiss()
    }

    private val names: Array<String> = AndroidUtil.getResources().getStringArray(R.array.chime_media_region_names)
    private val values: Array<String> = AndroidUtil.getResources().getStringArray(R.array.chime_media_region_values)

    fun getRegionName(): String {
        val index = values.indexOf(mediaRegion)
        return if (index >= 0) names[index] else mediaRegion
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_region_title)
            .setSingleChoiceItems(names, values.indexOf(mediaRegion)) { dialog, which ->
                mediaRegion = values[which]
                callback?.invoke(names[which], values[which])
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
