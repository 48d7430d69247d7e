/*
 * Shows a bottom-sheet list of the audio outputs an AudioRouteController knows about and sends the
 * user's choice to the parent Listener. setAudioRouteController must be called before the fragment
 * reaches its lifecycle callbacks, because every callback reads the controller. The label list is
 * built in the same order as the controller's audioRoutes, so a row position is also a route
 * index. When the devices change, the labels are rebuilt, or the dialog closes if two or fewer
 * routes are left. A change of media device type moves the highlighted row after a delay. The
 * fragment registers as a device observer in onViewCreated and unregisters in onDestroy.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.DialogFragment
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter
import cz.dorvezo.softphone.call.dialog.CallActionDialogFragment
import cz.dorvezo.softphone.chime.controller.AudioRouteController
import cz.dorvezo.softphone.chime.utils.getAudioDeviceName
import cz.dorvezo.theme.Theme
import cz.dorvezo.util.Util

class ChimeAudioRouteDialogFragment : CallActionDialogFragment(), DeviceChangeObserver,
    ClientFragment<ChimeAudioRouteDialogFragment.Listener> {

    companion object {
        const val TAG = "ChimeAudioRouteDialogFragment"
    }

    /**
     * If this is read before it is set, Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var audioRouteController: AudioRouteController

    private lateinit var audioRouteAdapter: ChimeAudioRouteAdapter
    /**
     * Holds the labels the fragment builds. The adapter keeps its own copy, filled through
     * refreshData.
     */
    private val routes = mutableListOf<SpannableString>()

    override fun getParentInterface(): Listener? = getParentInterface(Listener::class.java, this)

    fun setAudioRouteController(controller: AudioRouteController) {
        audioRouteController = controller
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ChimeLeaveMeetingBottomSheetDialogTheme)
    }

    override fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>) {
        // With three routes, such as handset, speaker and Bluetooth, the list is rebuilt. If one
        // route drops out and two remain, the dialog is dismissed instead.
        if (audioRouteController.audioRoutes.size > 2) {
            routes.clear()
            audioRouteController.audioRoutes.forEach {
                routes.add(Util.getFontSpannableString(getAudioDeviceName(it)))
            }
            // The active position is set before refreshData, so the notifyDataSetChanged inside
            // refreshData redraws the new highlight.
            audioRouteAdapter.setActivePosition(audioRouteController.activeAudioRouteIndex)
            audioRouteAdapter.refreshData(routes)
        } else {
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        audioRouteController.mediaDeviceType.observe(viewLifecycleOwner) {
            // The active index is read when the delayed task runs, 900 ms after the change, not
            // when the change is observed.
            AndroidUtil.handler.postDelayed({
                audioRouteAdapter.setActivePosition(audioRouteController.activeAudioRouteIndex)
                audioRouteAdapter.notifyDataSetChanged()
            }, 900)
        }
        // Each registration is paired with removeDeviceChangeObserver in onDestroy.
        audioRouteController.addDeviceChangeObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        audioRouteController.removeDeviceChangeObserver(this)
    }

    override fun getAdapter(): ChimeAudioRouteAdapter {
        // Labels are appended in audioRoutes order, so position i describes audioRoutes[i].
        audioRouteController.audioRoutes.forEach {
            routes.add(Util.getFontSpannableString(getAudioDeviceName(it)))
        }

        audioRouteAdapter = ChimeAudioRouteAdapter(
            activity,
            audioRouteController,
            routes,
            audioRouteController.activeAudioRouteIndex
        )
            .apply {
                // The adapter's getCount and getItem read its private list, which stays empty
                // until refreshData copies the labels into it.
                refreshData(routes)
            }
        return audioRouteAdapter
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The row position is passed as a route index, which works because the labels follow
        // audioRoutes order.
        getParentInterface()?.onAudioRouteChangeRequest(position)
    }

    override fun getViewBgColor() = AndroidUtil.getColor(R.color.chime_meeting_leave_meeting_btn_bg_color)

    interface Listener {
        fun onAudioRouteChangeRequest(index: Int)
    }

    class ChimeAudioRouteAdapter(
        context: Context?,
        private val audioRouteController: AudioRouteController,
        routes: List<SpannableString>,
        activePosition:Int
    ) : CallActionItemAdapter(context, routes, activePosition) {

        /**
         * getCount and getItem are both answered from this list, not from the list handed to the
         * superclass.
         */
        private val routes = mutableListOf<SpannableString>()

        /**
         * Icons are looked up by position in the controller's current routes, and any other device
         * type gets no icon.
         */
        override fun getItemDrawable(position: Int): Drawable? =
            when (audioRouteController.audioRoutes[position]) {
                MediaDeviceType.AUDIO_HANDSET -> Theme.getDrawable("@ic_route_receiver")
                MediaDeviceType.AUDIO_WIRED_HEADSET -> Theme.getDrawable("@ic_route_headset")
                MediaDeviceType.AUDIO_BLUETOOTH -> Theme.getDrawable("@ic_route_bluetooth")
                MediaDeviceType.AUDIO_BUILTIN_SPEAKER -> Theme.getDrawable("@ic_volume_up_24dp")
                else -> null
            }

        fun refreshData(routeList: Collection<SpannableString>) {
            // The argument is the fragment's list, not this one, so clearing first does not lose
            // the incoming labels.
            routes.clear()
            routes.addAll(routeList)

            notifyDataSetChanged()
        }

        override fun getCount(): Int = routes.size

        override fun getItem(index: Int): SpannableString = routes[index]
    }
}
