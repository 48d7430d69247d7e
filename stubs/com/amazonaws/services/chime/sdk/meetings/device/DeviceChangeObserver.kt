// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the observer of the audio devices.
package com.amazonaws.services.chime.sdk.meetings.device

interface DeviceChangeObserver {
    fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>)
}
