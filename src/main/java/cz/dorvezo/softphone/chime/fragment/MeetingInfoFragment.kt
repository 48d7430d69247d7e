/*
 * Shows details of the meeting room held by the shared MeetingController. The view is built once
 * with the room value present at creation. Later LiveData updates are kept only in a field, which
 * is used to choose the toast after an icon copies text. Cancel is forwarded to the parent
 * OnCancelListener, if one exists.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import cz.dorvezo.ali.Log
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.interfaces.OnCancelListener
import cz.dorvezo.softphone.chime.mvxview.MeetingInfoFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingInfoFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.utils.copyText
import cz.dorvezo.util.ToastUtil

class MeetingInfoFragment : HomeFragment(), MeetingInfoFragmentViewMvx.Listener,
    ClientFragment<OnCancelListener> {
    override fun getParentInterface(): OnCancelListener? {
        return getParentInterface(OnCancelListener::class.java, this)
    }

    companion object {
        val LOG = Log(MeetingInfoFragment::class.java)
    }

    /**
     * The keyboard neither resizes nor pans this layout.
     */
    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }

    private val meetingController: MeetingController = MeetingController.getInstance()
    private lateinit var meetingInfoFragmentViewMvx: MeetingInfoFragmentViewMvx
    /**
     * Null until the observer first delivers a value, which happens once the view lifecycle is
     * started and the LiveData holds a room.
     */
    private var meetingRoom: ChimeMeetingRoom? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val meetingLiveData = meetingController.meetingRoom
        // Gets a one-time snapshot, which may be null; room changes after this are not pushed into
        // the view.
        meetingInfoFragmentViewMvx = MeetingInfoFragmentViewMvxImpl(
            inflater,
            container,
            meetingLiveData.value
        )
        meetingInfoFragmentViewMvx.registerListener(this)
        meetingLiveData.observe(viewLifecycleOwner) {
            this@MeetingInfoFragment.meetingRoom = it
        }
        return meetingInfoFragmentViewMvx.rootView
    }

    override fun onIconClicked(text: String) {
        copyText(text)
        // With no room, the left side is the string "null". Text matching neither the id nor the
        // password is still copied, but no toast is shown.
        if (meetingRoom?.id.toString() == text) {
            ToastUtil.longToast(R.string.chime_meeting_meeting_id_copied)
        } else if (meetingRoom?.password == text) {
            ToastUtil.shortToast(R.string.chime_meeting_password_copied)
        }
    }

    override fun onCancelClicked() {
        getParentInterface()?.onCancelClicked()
    }
}
