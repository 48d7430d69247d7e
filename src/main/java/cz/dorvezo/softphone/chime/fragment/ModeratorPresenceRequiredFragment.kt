/*
 * Shows a waiting screen for a meeting that needs a moderator and asks the parent
 * MeetingActionInterface to join the meeting again. The view built in onCreateView sends cancel
 * clicks back through this fragment's listener and holds the join-as-muted choice. Join requests
 * come from a delayed post started in onViewCreated and from the network returning after a None
 * state. lastRequestCheckTime and lastNetwork carry state between these calls.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.libsoftphone.network.Network
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ModeratorPresenceRequiredFragmentMvx
import cz.dorvezo.softphone.chime.mvxview.ModeratorPresenceRequiredFragmentMvxImpl
import cz.dorvezo.softphone.chime.utils.hideSoftKeyboard

class ModeratorPresenceRequiredFragment : HomeFragment(),
    ModeratorPresenceRequiredFragmentMvx.Listener, Listeners.OnNetworkChangeDetected,
    ClientFragment<MeetingActionInterface> {

    private lateinit var moderatorPresenceRequiredFragmentMvx: ModeratorPresenceRequiredFragmentMvx
    private var lastNetwork: Network? = null
    /**
     * Time of the last delayed join run. It starts at 0, so the first computed gap is far above
     * REQUEST_THRESHOLD.
     */
    private var lastRequestCheckTime: Long = 0
    /**
     * requireArguments throws if the fragment was created without an arguments bundle.
     */
    private val meetingId: Long get() = requireArguments().getLong(EXTRA_MEETING_ID)

    companion object {
        const val REQUEST_THRESHOLD = 10000 // 10 seconds
        const val EXTRA_JOIN_AS_MUTED = "extra_join_as_muted"
        const val EXTRA_MEETING_ID = "extra_meeting_id"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        moderatorPresenceRequiredFragmentMvx = ModeratorPresenceRequiredFragmentMvxImpl(
            inflater, container, arguments?.getBoolean(EXTRA_JOIN_AS_MUTED) ?: false
        )
        moderatorPresenceRequiredFragmentMvx.registerListener(this)
        return moderatorPresenceRequiredFragmentMvx.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideSoftKeyboard(activity)
        waitAndJoinAgain()
    }

    override fun onNetworkChangeDetected(network: Network) {
        // Joins only when the network changes from None to a connection. Because lastNetwork
        // starts as null, the first callback never triggers a join.
        if (lastNetwork == Network.None && network != Network.None) {
            getParentInterface()?.onJoinMeeting(meetingId)
        }
        lastNetwork = network
    }

    fun waitAndJoinAgain() {
        // The delay is the time since the last run. If the last run was 3000 ms ago, it waits 3000
        // ms. On the first call, or when the gap is 10000 ms or more, it falls back to 1 ms.
        var delay = System.currentTimeMillis() - lastRequestCheckTime
        if (delay < 1 || delay >= REQUEST_THRESHOLD)
            delay = 1  //set some small default delay

        AndroidUtil.handler.postDelayed({
            // The time is recorded before the lifecycle check, so skipped runs still update it.
            lastRequestCheckTime = System.currentTimeMillis()
            // if fragments are currently destroyed, skip the action, it doesn't make sense anymore

            if (activity == null || isRemoving || isDetached) return@postDelayed

            getParentInterface()?.onJoinMeeting(meetingId)

        }, delay)
    }

    override fun onCancelClicked() {
        getParentInterface()?.onCancelClicked()
    }

    override fun getParentInterface(): MeetingActionInterface? {
        return getParentInterface(MeetingActionInterface::class.java, this)
    }

    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }

    /**
     * Only valid after onCreateView, because the lateinit view throws if read before it is set.
     */
    fun shouldJoinAsMuted(): Boolean {
        return moderatorPresenceRequiredFragmentMvx.shouldJoinAsMuted()
    }
}
