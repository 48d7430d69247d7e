package com.amazonaws.services.chime.sdk.meetings.device

interface DeviceChangeObserver {
    fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>)
}
