package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector.ActiveSpeakerObserver

import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.RosterAttendee

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ActiveSpeakerHandler(
    private val dispatcher: CoroutineScope,
    private val currentRoster: MutableMap<String, RosterAttendee>
) : ActiveSpeakerObserver {

    private val audioFocusMap = HashMap<String, Double>()

    // Create LiveData to track audio focus id across observers
    private val mutableAudioFocusData = MutableLiveData(AudioFocusInfo(null, null))
    val audioFocusData: LiveData<AudioFocusInfo>
        get() = mutableAudioFocusData

    //Config
    override val scoreCallbackIntervalMs: Int
        get() = 1000

    override fun onActiveSpeakerDetected(attendeeInfo: Array<AttendeeInfo>) {
        dispatcher.launch {
            updateActiveSpeakerData(attendeeInfo)
        }
    }

    override fun onActiveSpeakerScoreChanged(scores: Map<AttendeeInfo, Double>) {
        dispatcher.launch {
            if (audioFocusMap.isNotEmpty()) {
                for (score in scores) {
                    if (audioFocusMap.containsKey(score.key.attendeeId)) {
                        audioFocusMap[score.key.attendeeId] = score.value
                    }
                }
                updateActiveSpeaker()
            }
        }
    }

    private fun updateActiveSpeakerData(attendeeInfo: Array<AttendeeInfo>) {
        if (attendeeInfo.isNotEmpty()) {
            //Add the attendee and score to new the audioFocusData map if they don't exist there. Also filter out attendees which left the audioFocusData
            val newMap = HashMap<String, Double>()
            for(attendee in attendeeInfo){
                if(currentRoster.containsKey(attendee.attendeeId)){
                    if(audioFocusMap.containsKey(attendee.attendeeId)){
                        newMap[attendee.attendeeId] = audioFocusMap[attendee.attendeeId]!!
                    }else{
                        newMap[attendee.attendeeId] = 0.1
                    }
                }
            }
            audioFocusMap.clear()
            audioFocusMap.putAll(newMap)

            //If the active speaker left the current roster we need to find another one
            val activeSpeakerId = mutableAudioFocusData.value?.focusedId
            if (activeSpeakerId != null && audioFocusMap.containsKey(activeSpeakerId)) {
                return
            } else {
                updateActiveSpeaker()
            }
        } else {
            // The list is empty, we have no one talking in the group call
            audioFocusMap.clear()
            updateActiveSpeaker()
        }
    }

    //Sets the attendee with the highest score as the active speaker. When no one is speaking,
    //the currently focused attendee loses the focus
    private fun updateActiveSpeaker() {
        if (mutableAudioFocusData.value == null) {
            return
        }
        if (audioFocusMap.isNotEmpty()) {
            val currentFocusedId = mutableAudioFocusData.value!!.focusedId
            // Pick the attendee with the highest score
            val newFocusedId = audioFocusMap.maxByOrNull { it.value }?.key
            if (newFocusedId == null || newFocusedId == currentFocusedId) {
                return
            }
            val focusedPersonId = if (setActiveSpeaker(newFocusedId, true)) {
                newFocusedId
            } else {
                null
            }
            val unFocusedPersonId = if (setActiveSpeaker(currentFocusedId, false)) {
                currentFocusedId
            } else {
                null
            }
            mutableAudioFocusData.value =
                AudioFocusInfo(focusedPersonId, unFocusedPersonId)
        } else {
            // No one is speaking at this time, remove the focus from the current speaker
            val currentFocusedId = mutableAudioFocusData.value!!.focusedId
            if (currentFocusedId != null) {
                val unFocusedId = if (setActiveSpeaker(currentFocusedId, false)) {
                    currentFocusedId
                } else {
                    null
                }
                mutableAudioFocusData.value = AudioFocusInfo(null, unFocusedId)
            } else {
                val previouslyFocusedId =
                    mutableAudioFocusData.value!!.previousFocusedId
                if (previouslyFocusedId != null && !currentRoster.containsKey(
                        previouslyFocusedId
                    )
                ) {
                    mutableAudioFocusData.value = AudioFocusInfo(null, null)
                }
            }
        }
    }

    private fun setActiveSpeaker(attendeeId: String?, isActive: Boolean): Boolean {
        if (attendeeId.isNullOrEmpty()) return false

        //Set the active speaker attribute in the attendee object
        val attendee = currentRoster[attendeeId] ?: return false
        val updatedAttendee = attendee.copy(active = isActive)
        currentRoster[attendeeId] = updatedAttendee
        return true
    }
}
