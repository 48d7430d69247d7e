// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the observer of the attendees' presence, mute state and signal.
package com.amazonaws.services.chime.sdk.meetings.realtime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate

/**
 * Reports the attendees' presence, mute state and signal strength.
 */
interface RealtimeObserver {
    fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>)

    fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>)

    fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>)

    fun onAttendeesDropped(attendeeInfo: Array<AttendeeInfo>)

    fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>)

    fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>)
}
