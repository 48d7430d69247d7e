/*
 * Participants list view: a MeetingParticipantAdapter shows the attendees with this view as its
 * listener, and mic and camera taps, cancel and mute-all go to every registered listener.
 * onMoreClicked builds a dialog of moderator actions for one attendee. getVideoCollectionTile
 * looks up an attendee's camera tile among the tiles given at construction.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingParticipantsBinding
import cz.dorvezo.softphone.chime.adapter.MeetingParticipantAdapter
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.getLayoutManager

/**
 * Attendees of the running meeting with their mic and camera state; moderators can mute them, turn off their camera,
 * change their role (not in a personal meeting) and remove them.
 */
class MeetingParticipantsFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    private val videoTiles: Collection<VideoCollectionTile>,
    private val personalMeeting: Boolean
) : BaseObservableViewMvx<MeetingParticipantsFragmentViewMvx.Listener>(),
    MeetingParticipantsFragmentViewMvx,
    MeetingParticipantAdapter.Listener {

    private val binding = ChimeMeetingParticipantsBinding.inflate(inflater, container, false)
    private val participantAdapter: MeetingParticipantAdapter

    init {
        rootView = binding.root
        participantAdapter = MeetingParticipantAdapter(context, this)
        binding.participantsListView.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
        binding.participantsListView.adapter = participantAdapter
        binding.cancelView.setOnClickListener {
            listeners.forEach { it.onCancelClicked() }
        }
        binding.muteAllView.setOnClickListener {
            listeners.forEach { it.onMuteAllClicked() }
        }
    }

    override fun refreshData(participants: Collection<RosterAttendee>) {
        // The count covers every participant, so it changes even when the list below does not.
        binding.participantsTitleView.text = getString(R.string.lbl_participants, participants.size)
        // The user's own role decides mute-all: it shows only for MODERATOR or OWNER and is hidden
        // when the collection has no self entry.
        val selfRole = participants.firstOrNull { it.isSelf }?.role
        binding.muteAllView.visibility =
            if (selfRole == UserRole.MODERATOR || selfRole == UserRole.OWNER) View.VISIBLE else View.GONE
        // A collection with no self entry leaves the list showing its previous rows. For example,
        // three attendees without self change only the title count to 3.
        if (participants.any { it.isSelf }) {
            participantAdapter.refreshData(participants)
        }
    }

    override fun getVideoCollectionTile(attendeeId: String): VideoCollectionTile? =
        videoTiles.firstOrNull { !it.isContent && it.attendeeId == attendeeId }

    override fun onMicClicked(attendeeId: String) {
        listeners.forEach { it.onMicClicked(attendeeId) }
    }

    override fun onVideoClicked(attendeeId: String) {
        listeners.forEach { it.onVideoClicked(attendeeId) }
    }

    override fun onMoreClicked(attendee: RosterAttendee, role: UserRole) {
        // Only a MODERATOR or OWNER role opens the menu; any other role ignores the tap.
        if (role != UserRole.MODERATOR && role != UserRole.OWNER) {
            return
        }
        val actions = mutableListOf<Pair<String, (String) -> Unit>>()
        // A personal meeting offers no role change. Elsewhere a MODERATOR attendee gets revoke,
        // and any other role, OWNER included, gets assign.
        if (!personalMeeting) {
            if (attendee.role == UserRole.MODERATOR) {
                actions.add(getString(R.string.chime_meeting_un_assign_moderator) to { id: String ->
                    listeners.forEach { it.onRevokeModeratorClicked(id) }
                })
            } else {
                actions.add(getString(R.string.chime_meeting_assign_moderator) to { id: String ->
                    listeners.forEach { it.onMakeModeratorClicked(id) }
                })
            }
        }
        // Removal is always offered and always last: a moderator in a regular meeting gives revoke
        // then remove, and a personal meeting gives remove only.
        actions.add(getString(R.string.chime_meeting_kick_user) to { id: String ->
            listeners.forEach { it.onKickAttendeeClicked(id) }
        })
        // The tapped index picks the matching action, which runs with this attendee's ID.
        AlertDialog.Builder(context)
            .setTitle(attendee.attendeeName)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which ->
                actions[which].second(attendee.attendeeId)
            }
            .show()
    }
}
