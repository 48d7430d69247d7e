// Stand-in for the Amazon Chime SDK for Android (not served by any registry): its camera video source, over the phone's cameras.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video.capture

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType

/**
 * The phone's cameras, the front one first.
 */
class DefaultCameraCaptureSource(context: Context) : CameraCaptureSource {
    private val cameras: List<MediaDevice> = listCameras(context)

    override var device: MediaDevice? = cameras.firstOrNull { it.type == MediaDeviceType.VIDEO_FRONT_CAMERA }
        ?: cameras.firstOrNull()
        private set

    override var isCapturing = false
        private set

    /** Where the frames go (the video client sending them to the meeting): told of the camera they come from. */
    internal var sink: ((MediaDevice?) -> Unit)? = null

    override fun start() {
        isCapturing = device != null
    }

    override fun stop() {
        isCapturing = false
    }

    override fun switchCamera() {
        val wanted = if (device?.type == MediaDeviceType.VIDEO_FRONT_CAMERA)
            MediaDeviceType.VIDEO_BACK_CAMERA else MediaDeviceType.VIDEO_FRONT_CAMERA
        cameras.firstOrNull { it.type == wanted }?.let { device = it }
        if (isCapturing) sink?.invoke(device)
    }

    private fun listCameras(context: Context): List<MediaDevice> {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return emptyList()
        return manager.cameraIdList.mapNotNull { id ->
            when (manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> MediaDevice("$id (front)", MediaDeviceType.VIDEO_FRONT_CAMERA, id)
                CameraCharacteristics.LENS_FACING_BACK -> MediaDevice("$id (back)", MediaDeviceType.VIDEO_BACK_CAMERA, id)
                else -> null
            }
        }
    }
}
