/*
 * Presents one VideoCapturer to the video library and forwards initialize, capture, screencast and
 * dispose calls to activeCapturer, while switchCamera toggles between front and back. Construction
 * first fills the camera1 id maps from the enumerator. Only then does it create the capturer for
 * the requested source, with this object as its listener. The id maps turn a Source into a device
 * name for switching, and the source maps turn the capturer's current id back into a Source. A
 * completed switch arrives in onCameraSwitched and is passed to the cameraChanged callback.
 */
package com.seltafen.fitness.ui.livesession

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build
import com.twilio.video.Camera2Capturer
import com.twilio.video.CameraCapturer
import com.twilio.video.VideoCapturer
import java.util.EnumMap
import tvi.webrtc.Camera1Enumerator
import tvi.webrtc.Camera2Enumerator
import tvi.webrtc.CapturerObserver
import tvi.webrtc.SurfaceTextureHelper

class CameraCapturerCompat(val context: Context, cameraSource: Source, val cameraChanged: (String) -> Unit) : VideoCapturer, CameraCapturer.Listener {
    private val camera1Capturer: com.twilio.video.CameraCapturer?
    private val camera2Capturer: Camera2Capturer? = null

    /**
     * Maps each Source to a device name. When several cameras share a facing, the last one
     * enumerated wins, while the reverse map keeps every name.
     */
    private val camera1IdMap: MutableMap<Source, String> = EnumMap<Source, String>(Source::class.java)
    private val camera1SourceMap: MutableMap<String, Source> = HashMap<String, Source>()


    private val camera2IdMap: MutableMap<Source, String> = EnumMap<Source, String>(Source::class.java)
    private val camera2SourceMap: MutableMap<String, Source> = HashMap<String, Source>()

    private val activeCapturer: VideoCapturer

    /**
     * setCamera1Maps must run first because the lookup below reads camera1IdMap. The !! throws
     * NullPointerException if no camera with the requested facing was enumerated.
     */
    init {
        setCamera1Maps()
        camera1Capturer =
            com.twilio.video.CameraCapturer(context, camera1IdMap[cameraSource]!!, this)
        activeCapturer = camera1Capturer
    }

    /**
     * Computed from the capturer's current id rather than stored, so it reflects completed
     * switches. requireNotNull throws IllegalArgumentException when that id is missing from the
     * source map.
     */
    val cameraSource: Source
        get() = requireNotNull(
            if (usingCamera1()) {
                camera1SourceMap[requireNotNull(camera1Capturer).cameraId]
            } else {
                camera2SourceMap[requireNotNull(camera2Capturer).cameraId]
            }
        )

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver) {
        activeCapturer.initialize(surfaceTextureHelper, context, capturerObserver)
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        activeCapturer.startCapture(width, height, framerate)
    }

    override fun stopCapture() {
        activeCapturer.stopCapture()
    }

    override fun isScreencast(): Boolean {
        return activeCapturer.isScreencast()
    }

    override fun dispose() {
        activeCapturer.dispose()
    }

    /**
     * FRONT_CAMERA becomes BACK_CAMERA and anything else becomes FRONT_CAMERA. If the target
     * facing has no device id nothing happens, and the method still returns this.
     */
    fun switchCamera(): CameraCapturer.Listener {
        val currentSource = cameraSource
        val newSource = if (currentSource == Source.FRONT_CAMERA) Source.BACK_CAMERA else Source.FRONT_CAMERA
        val newDeviceId = (if (usingCamera1()) camera1IdMap else camera2IdMap)[newSource]
        if (usingCamera1()) {
            if (newDeviceId != null) {
                camera1Capturer?.switchCamera(newDeviceId)
            }
        } else {
            if (newDeviceId != null) {
                camera2Capturer?.switchCamera(newDeviceId)
            }
        }
        return this
    }

    private fun usingCamera1(): Boolean {
        return camera1Capturer != null
    }

    /**
     * Only ids that pass isCameraIdSupported are put into the camera2 maps, so only those can be
     * switch targets there.
     */
    private fun setCamera2Maps(context: Context) {
        val camera2Enumerator = Camera2Enumerator(context)
        for (name in camera2Enumerator.deviceNames) {
            if (isCameraIdSupported(context, name)) {
                if (camera2Enumerator.isFrontFacing(name)) {
                    camera2IdMap.put(Source.FRONT_CAMERA, name)
                    camera2SourceMap.put(name, Source.FRONT_CAMERA)
                }
                if (camera2Enumerator.isBackFacing(name)) {
                    camera2IdMap.put(Source.BACK_CAMERA, name)
                    camera2SourceMap.put(name, Source.BACK_CAMERA)
                }
            }
        }
    }

    private fun setCamera1Maps() {
        val camera1Enumerator = Camera1Enumerator()
        for (name in camera1Enumerator.deviceNames) {
            if (camera1Enumerator.isFrontFacing(name)) {
                camera1IdMap.put(Source.FRONT_CAMERA, name)
                camera1SourceMap.put(name, Source.FRONT_CAMERA)
            }
            if (camera1Enumerator.isBackFacing(name)) {
                camera1IdMap.put(Source.BACK_CAMERA, name)
                camera1SourceMap.put(name, Source.BACK_CAMERA)
            }
        }
    }

    /**
     * Builds a fresh enumerator and returns the first front-facing name. With several front
     * cameras this can differ from the last name kept in the id maps. Returns an empty string when
     * no front-facing camera is enumerated.
     */
    fun getDefaultCameraName():String{

        if (usingCamera1()) {
            val camera1Enumerator = Camera1Enumerator()
            for (name in camera1Enumerator.deviceNames) {
                if (camera1Enumerator.isFrontFacing(name)) {
                   return name
                }
            }
        } else {
            val camera2Enumerator = Camera2Enumerator(context)
            for (name in camera2Enumerator.deviceNames) {
                if (camera2Enumerator.isFrontFacing(name)) {
                    return name
                }
            }
        }
        return ""
    }

    private fun isLollipopApiSupported(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    private fun isCameraIdSupported(context: Context, cameraId: String): Boolean {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraCharacteristics: CameraCharacteristics
        // Any failure while reading the characteristics rejects the id.
        try {
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        } catch (exception: Exception) {
            exception.printStackTrace()
            return false
        }
        val streamConfigurationMap = cameraCharacteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        var isStreamingSupported = false
        // Below API 23 this stays false, so every camera is rejected there.
        if (streamConfigurationMap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isStreamingSupported = streamConfigurationMap.isOutputSupportedFor(ImageFormat.PRIVATE)
        }
        val colorFilterArrangement = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)
        // Monochrome and near-infrared sensors, detectable from API 29, are rejected even if they
        // can stream.
        val isMonoChrome: Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && colorFilterArrangement != null
                && (colorFilterArrangement == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO
                || colorFilterArrangement == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR))
        return isStreamingSupported && !isMonoChrome
    }

    enum class Source {
        FRONT_CAMERA, BACK_CAMERA
    }

    override fun onFirstFrameAvailable() {

    }

    override fun onCameraSwitched(newCameraId: String) {

        // Passes the new id reported by the capturer on to the caller's callback.
        cameraChanged(newCameraId)
    }

    override fun onError(errorCode: Int) {

    }
}
