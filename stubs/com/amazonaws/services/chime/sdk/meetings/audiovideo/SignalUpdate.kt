package com.amazonaws.services.chime.sdk.meetings.audiovideo

data class SignalUpdate(val attendeeInfo: AttendeeInfo, val signalStrength: SignalStrength)
