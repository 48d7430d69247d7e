// Stand-in for the Amazon Chime SDK for Android (not served by any registry): a change of an attendee's signal strength.
package com.amazonaws.services.chime.sdk.meetings.audiovideo

data class SignalUpdate(val attendeeInfo: AttendeeInfo, val signalStrength: SignalStrength)
