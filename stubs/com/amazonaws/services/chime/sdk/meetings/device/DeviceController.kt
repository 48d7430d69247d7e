package com.amazonaws.services.chime.sdk.meetings.device

interface DeviceController {
    fun listAudioDevices(): List<MediaDevice>

    fun chooseAudioDevice(mediaDevice: MediaDevice)

    fun getActiveAudioDevice(): MediaDevice?

    fun addDeviceChangeObserver(observer: DeviceChangeObserver)

    fun removeDeviceChangeObserver(observer: DeviceChangeObserver)
}
