// Stand-in for the Amazon Chime SDK for Android (not served by any registry): the audio device controls.
package com.amazonaws.services.chime.sdk.meetings.device

interface DeviceController {
    fun listAudioDevices(): List<MediaDevice>

    fun chooseAudioDevice(mediaDevice: MediaDevice)

    fun addDeviceChangeObserver(observer: DeviceChangeObserver)

    fun removeDeviceChangeObserver(observer: DeviceChangeObserver)
}
