/*
 * Leave-meeting view: three tappable rows pass leave, end-for-all and cancel to every registered
 * listener, and updateView shows the end-for-all row and a hint only when the controller allows
 * it.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeLeaveMeetingBinding

class LeaveMeetingFragmentMvxImpl(inflater: LayoutInflater, container: ViewGroup?) :
    BaseObservableViewMvx<LeaveMeetingFragmentMvx.Listener>(), LeaveMeetingFragmentMvx {

    private val binding = ChimeLeaveMeetingBinding.inflate(inflater, container, false)

    init {
        rootView = binding.root
        binding.leaveMeetingView.setOnClickListener {
            listeners.forEach { it.onLeaveMeetingClicked() }
        }
        binding.endMeetingForAllView.setOnClickListener {
            listeners.forEach { it.onEndMeetingForAllClicked() }
        }
        binding.cancelView.setOnClickListener {
            listeners.forEach { it.onCancelClicked() }
        }
        // Starts with the end-for-all row and the hint hidden.
        updateView(false, 0)
    }

    override fun updateView(canEndMeetingForAll: Boolean, moderatorsCount: Int) {
        // The hint needs end-for-all to be allowed and at most one moderator: true with 1 shows
        // it, true with 2 hides it, and false hides both rows.
        binding.endMeetingForAllView.visibility = if (canEndMeetingForAll) View.VISIBLE else View.GONE
        // a moderator leaving as the only one leaves the others without moderator controls
        binding.leaveMeetingHintView.visibility =
            if (canEndMeetingForAll && moderatorsCount <= 1) View.VISIBLE else View.GONE
    }
}
