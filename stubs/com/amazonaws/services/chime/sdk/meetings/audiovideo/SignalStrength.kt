// Stand-in for the Amazon Chime SDK for Android (not served by any registry): an attendee's signal strength.
package com.amazonaws.services.chime.sdk.meetings.audiovideo

enum class SignalStrength(val value: Int) {
    None(0),
    Low(1),
    High(2);

    companion object {
        fun from(intValue: Int): SignalStrength? = values().find { it.value == intValue }
    }
}
