/*
 * Shows a meeting's roster as RecyclerView rows, each with the attendee's name, a role label and
 * mic, video and more buttons. refreshData replaces the list and finds the local attendee, whose
 * role then decides on every bind which buttons act and whether the more button shows. Video state
 * comes from asking the Listener for a tile per attendee, and button taps go back to the Listener
 * by attendee id. The name's width is capped so that the name, the role label and the buttons fit
 * across the screen.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MeetingParticipantItemBinding
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.softphone.widget.FloatActionButton

/**
 * The Context is used only to inflate rows; labels, drawables and colors are read through
 * AndroidUtil.
 */
class MeetingParticipantAdapter(
    private val context: Context,
    private val listener: Listener
) : RecyclerView.Adapter<MeetingParticipantItemHolder>() {
    /**
     * Set only by refreshData; no row is bound before that, because the list is empty until then.
     */
    private lateinit var selfAttendee: RosterAttendee

    private val items = mutableListOf<RosterAttendee>()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeetingParticipantItemHolder {
        val binding = MeetingParticipantItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return MeetingParticipantItemHolder(binding)
    }

    override fun onBindViewHolder(holder: MeetingParticipantItemHolder, position: Int) {
        val attendee = items[position]
        val isAttendeeModerator = attendee.role == UserRole.MODERATOR
        // isSelfModerator counts only the moderator role, while isModerator also admits the owner;
        // the more button rule needs both, since a moderator may not act on another moderator but
        // an owner may.
        val isSelfModerator = selfAttendee.role == UserRole.MODERATOR
        val isModerator = isSelfModerator || selfAttendee.role == UserRole.OWNER
        // A null tile means the attendee sends no video, so the video button shows its off state.
        val attendeeTile = listener.getVideoCollectionTile(attendee.attendeeId)
        val roleView = holder.participantBinding.roleView
        val nameView = holder.participantBinding.nameView
        val micView = holder.participantBinding.micView
        updateMicButton(micView, attendee.isMuted.not())
        val videoView = holder.participantBinding.videoView
        updateVideoButton(videoView, attendeeTile != null)
        updateRoleView(roleView, selfAttendee, attendee)
        // The listeners are set again on every bind so a recycled row acts for its current
        // attendee.
        micView.setOnClickListener { onMicClicked(attendee, isModerator) }
        videoView.setOnClickListener { onVideoClicked(attendee, isModerator) }
        holder.participantBinding.moreView.setOnClickListener { onMoreClicked(attendee) }
        nameView.text = attendee.attendeeName
        // Gone for non-moderators; invisible for the owner, for oneself and for moderators seen by a moderator
        val moreVisibility =
            isModerator.takeIf { it }
                ?.let {
                    (attendee.role != UserRole.OWNER && (isSelfModerator.not() || isAttendeeModerator.not())).takeIf { it }
                        ?.let {
                            (attendee.attendeeId == selfAttendee.attendeeId).takeIf { it }
                                ?.let { View.INVISIBLE } ?: View.VISIBLE
                        } ?: View.INVISIBLE
                } ?: View.GONE
        holder.participantBinding.moreView.visibility = moreVisibility
        val nameTextWidth = Utils.getTextWidth(nameView.paint, nameView.text.toString(), nameView.textSize.toFloat())
        // The role width counts only while the label is visible, since updateRoleView hides it for
        // attendees with no role label.
        val roleTextWidth =
            holder.participantBinding.roleView.takeIf { it.visibility == View.VISIBLE }?.let {
                Utils.getTextWidth(roleView.paint, roleView.text.toString(), roleView.textSize.toFloat())
            } ?: 0
        // Room left for the name: a 1080 wide screen, 400 for the fixed parts and a 120 wide role
        // label leave 560, so a 600 wide name is fixed at 560 while a 300 wide name wraps its
        // content.
        val width = AndroidUtil.getScreenWidth() -
                AndroidUtil.getDimension(R.dimen.chime_meeting_participant_occupied_width) -
                roleTextWidth
        nameView.layoutParams.width =
            nameTextWidth.takeIf { it <= width }?.let { LayoutParams.WRAP_CONTENT }
                ?: width
    }

    /**
     * Mic and video taps reach the Listener only when the local attendee is moderator or owner;
     * for everyone else they do nothing.
     */
    private fun onMicClicked(attendee: RosterAttendee, isModerator: Boolean) {
        isModerator.takeIf { it }?.let {
            listener.onMicClicked(attendee.attendeeId)
        }
    }

    private fun onVideoClicked(attendee: RosterAttendee, isModerator: Boolean) {
        isModerator.takeIf { it }?.let {
            listener.onVideoClicked(attendee.attendeeId)
        }
    }

    private fun onMoreClicked(attendee: RosterAttendee) {
        listener.onMoreClicked(attendee, selfAttendee.role)
    }

    /**
     * Replaces the whole list, so rows of attendees who left disappear; the collection must hold
     * an attendee marked as self, or updateSelfAttendee throws before the list is redrawn.
     */
    fun refreshData(attendees: Collection<RosterAttendee>) {
        items.run {
            clear()
            addAll(attendees)
            updateSelfAttendee()
            notifyDataSetChanged()
        }
    }

    private fun updateSelfAttendee() {
        selfAttendee = items.firstOrNull { it.isSelf }!!
    }

    /**
     * Self is checked first, so the local row reads as you even when that attendee is moderator or
     * owner; other attendees who are neither moderator nor owner get no label.
     */
    private fun updateRoleView(roleView: TextView, selfItem: RosterAttendee, item: RosterAttendee) {
        when {
            selfItem.attendeeId == item.attendeeId ->
                updateRoleText(
                    roleView,
                    R.string.chime_meeting_participant_role_placeholder,
                    R.string.you
                )
            item.role == UserRole.MODERATOR ->
                updateRoleText(
                    roleView,
                    R.string.chime_meeting_participant_role_placeholder,
                    R.string.chime_meeting_participant_moderator
                )
            item.role == UserRole.OWNER ->
                updateRoleText(
                    roleView,
                    R.string.chime_meeting_participant_role_placeholder,
                    R.string.chime_meeting_participant_owner
                )
            else -> roleView.visibility = View.GONE
        }
    }

    /**
     * placeHolder is a format string that takes the label text as its single argument.
     */
    private fun updateRoleText(roleView: TextView, placeHolder: Int, text: Int) {
        roleView.visibility = View.VISIBLE
        roleView.text =
            AndroidUtil.getResources().getString(
                placeHolder,
                AndroidUtil.getResources().getString(text)
            )
    }

    /**
     * Unmuted shows the dark unmuted icon on a tinted background; muted shows the muted icon on
     * the plain background.
     */
    private fun updateMicButton(button: FloatActionButton, isUnmuted: Boolean) {
        updateButton(
            button,
            isUnmuted,
            R.drawable.ic_mic_muted,
            R.drawable.ic_mic_unmuted_dark
        )
    }

    private fun updateVideoButton(button: FloatActionButton, isUnmuted: Boolean) {
        updateButton(
            button,
            isUnmuted,
            R.drawable.ic_video_off,
            R.drawable.ic_video_on_dark
        )
    }

    /**
     * The background is set again before the tint, which is applied only in the on state; the icon
     * resource must resolve, because a null drawable throws.
     */
    private fun updateButton(button: FloatActionButton, isOn: Boolean, @DrawableRes normal: Int, @DrawableRes selected: Int) {
        button.background = AndroidUtil.getDrawable(R.drawable.chime_meeting_participant_item_btn_bg)
        isOn.takeIf { it }?.let {
            DrawableUtil.setDrawableColor(
                button.background,
                AndroidUtil.getColor(R.color.white_alpha)
            )
        }
        val drawable =
            AndroidUtil.getDrawable(
                getIconDrawable(
                    isOn,
                    normal,
                    selected
                )
            )!!
        FloatActionButton.setActionDrawable(
            button,
            drawable
        )
    }

    @DrawableRes
    private fun getIconDrawable(isOn: Boolean, @DrawableRes normal: Int, @DrawableRes selected: Int) =
        isOn.takeIf { it }?.let {
            selected
        } ?: normal

    /**
     * Each callback takes the attendee id, except onMoreClicked, which gets the whole attendee and
     * the local attendee's role.
     */
    interface Listener {
        fun onMicClicked(attendeeId: String)

        fun getVideoCollectionTile(attendeeId: String): VideoCollectionTile?

        fun onVideoClicked(attendeeId: String)

        fun onMoreClicked(attendee: RosterAttendee, role: UserRole)
    }
}
