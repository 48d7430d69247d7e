/*
 * Fills the meeting-info layout once, in the constructor, from the given room; a null room leaves
 * the layout as inflated. Taps on the ID and password icons pass their text to every registered
 * listener, and cancel taps go to the listeners too.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingInfoBinding
import cz.dorvezo.softphone.chime.adapter.DialInNumbersAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PasswordRequiredType
import cz.dorvezo.softphone.chime.utils.getLayoutManager

/**
 * Info of the running meeting: room name, meeting ID and password (both copied by their icon) and dial-in numbers.
 */
class MeetingInfoFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    meetingRoom: ChimeMeetingRoom?
) : BaseObservableViewMvx<MeetingInfoFragmentViewMvx.Listener>(), MeetingInfoFragmentViewMvx {

    private val binding = ChimeMeetingInfoBinding.inflate(inflater, container, false)

    init {
        rootView = binding.root
        binding.cancelView.setOnClickListener {
            listeners.forEach { it.onCancelClicked() }
        }
        binding.meetingIdView.setCallback(::onIconClicked)
        binding.meetingPasswordView.setCallback(::onIconClicked)
        meetingRoom?.let { showRoom(it) }
    }

    private fun showRoom(room: ChimeMeetingRoom) {
        binding.meetingNameView.text = room.name
        binding.meetingIdView.setMainText(room.id.toString())
        // The password row shows only if the password is not empty and the room does not mark it
        // NotRequired. A set password with NotRequired hides the row, and so does an empty
        // password with any setting.
        val hasPassword = room.password.isNotEmpty() && room.passwordRequired != PasswordRequiredType.NotRequired
        // The text is set even when the row stays hidden.
        binding.meetingPasswordView.setMainText(room.password)
        binding.meetingPasswordView.visibility = if (hasPassword) View.VISIBLE else View.GONE

        val hasDialInNumbers = room.pstnPhoneNumbers.isNotEmpty()
        binding.dialInNumbersTitleView.visibility = if (hasDialInNumbers) View.VISIBLE else View.GONE
        binding.dialInNumbersView.visibility = if (hasDialInNumbers) View.VISIBLE else View.GONE
        // The adapter and layout manager are set up only when there are numbers; otherwise the
        // hidden list gets no adapter.
        if (hasDialInNumbers) {
            val adapter = DialInNumbersAdapter(context, true)
            binding.dialInNumbersView.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
            // Turns off the list's own nested scrolling, so it moves with its parent instead of
            // scrolling separately.
            binding.dialInNumbersView.isNestedScrollingEnabled = false
            binding.dialInNumbersView.adapter = adapter
            adapter.refreshData(room.pstnPhoneNumbers.toList())
        }
    }

    private fun onIconClicked(text: String) {
        listeners.forEach { it.onIconClicked(text) }
    }
}
