/*
 * Shows four toggle buttons for choosing a meeting layout (group, grid, speaker) or chat,
 * highlights the chosen one and reports taps to a Listener. The init block takes the buttons from
 * the inflated binding, sets their icons and clears every highlight. The update*Icon methods
 * record the choice in currentSelected and repaint through updateIconsBackground. Taps on the
 * button already selected are ignored. Only grid and speaker taps move the highlight themselves,
 * so a group or chat choice must be confirmed by calling updateGroupIcon or updateChatIcon.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.material.button.MaterialButton
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingTopControlsBinding

class MeetingTopControls @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    enum class SelectedView {
        GROUP,
        GRID,
        SPEAKER,
        CHAT
    }

    var listener: Listener? = null

    private val topControlsBinding =
        ChimeMeetingTopControlsBinding.inflate(LayoutInflater.from(context), this, true)

    private val meetingGroupView: MaterialButton
    private val meetingGridView: MaterialButton
    private val meetingSpeakerView: MaterialButton
    private val meetingChatView: MaterialButton

    /**
     * Starts as GRID although init highlights no button, so a grid tap before any update call is
     * ignored.
     */
    private var currentSelected: SelectedView = SelectedView.GRID

    init {
        with(topControlsBinding) {
            meetingGroupView = groupButton
            meetingGridView = gridButton
            meetingSpeakerView = speakerViewButton
            meetingChatView = chatButton
        }

        // Each !! throws if AndroidUtil.getDrawable returns null for that resource.
        meetingGroupView.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_group)!!
        meetingGridView.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_grid)!!
        meetingSpeakerView.icon = AndroidUtil.getDrawable(R.drawable.ic_speaker_view)!!
        meetingChatView.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_chat)!!

        // Passing null clears every button without highlighting any.
        updateIconsBackground(null, meetingGridView, meetingGroupView, meetingSpeakerView, meetingChatView)

        meetingGroupView.setOnClickListener { onGroupClicked() }
        meetingGridView.setOnClickListener { onGridClicked() }
        meetingSpeakerView.setOnClickListener { onSpeakerViewClicked() }
        meetingChatView.setOnClickListener { onChatClicked() }
    }

    /**
     * Makes every button in args transparent and drops its state-list animator, then tints btn
     * with the selected color; callers leave btn out of args, e.g. updateSpeakerIcon passes the
     * other three.
     */
    private fun updateIconsBackground(btn: MaterialButton?, vararg args: MaterialButton) {
        args.forEach {
            it.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            it.stateListAnimator = null
        }

        if (btn != null) {
            btn.backgroundTintList = ColorStateList.valueOf(
                AndroidUtil.getColor(R.color.chime_meeting_top_btn_selected_color)
            )
        }
    }

    fun updateGridIcon() {
        currentSelected = SelectedView.GRID
        updateIconsBackground(
            meetingGridView, meetingGroupView, meetingSpeakerView, meetingChatView
        )
    }

    fun updateSpeakerIcon() {
        currentSelected = SelectedView.SPEAKER
        updateIconsBackground(meetingSpeakerView, meetingGroupView, meetingGridView, meetingChatView)
    }

    fun updateGroupIcon() {
        currentSelected = SelectedView.GROUP
        updateIconsBackground(meetingGroupView, meetingSpeakerView, meetingGridView, meetingChatView)
    }

    fun updateChatIcon() {
        currentSelected = SelectedView.CHAT
        updateIconsBackground(meetingChatView, meetingSpeakerView, meetingGridView, meetingGroupView)
    }

    /**
     * Only notifies the listener; the highlight and currentSelected stay as they are until
     * updateGroupIcon is called.
     */
    private fun onGroupClicked() {
        if (currentSelected != SelectedView.GROUP) {
            listener?.onGroupClicked()
        }
    }

    private fun onGridClicked() {
        if (currentSelected != SelectedView.GRID) {
            updateGridIcon()
            listener?.onGridClicked()
        }
    }

    /**
     * Public, unlike the other handlers, so callers can switch to speaker view as if the button
     * were tapped; the highlight changes before the listener runs.
     */
    fun onSpeakerViewClicked() {
        if (currentSelected != SelectedView.SPEAKER) {
            updateSpeakerIcon()
            listener?.onSpeakerViewClicked()
        }
    }

    private fun onChatClicked() {
        if (currentSelected != SelectedView.CHAT) {
            listener?.onChatClicked()
        }
    }

    interface Listener {
        fun onGroupClicked()
        fun onGridClicked()
        fun onSpeakerViewClicked()
        fun onChatClicked()
    }
}
