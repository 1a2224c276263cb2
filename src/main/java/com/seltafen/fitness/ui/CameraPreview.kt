/*
 * Draws a live preview from a Camera it is handed onto this SurfaceView, which registers itself as
 * its own surface callback. surfaceCreated attaches the camera to the surface and starts the
 * preview. surfaceChanged stops the preview, applies display orientation, picture and preview
 * sizes, rotation and focus, then restarts it. The Camera is never opened or released here, and
 * camId selects the rotation and focus branch.
 */
package com.seltafen.fitness.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

/** A basic Camera preview class  */
class CameraPreview(
    context: Context,
    private val mCamera: Camera,
    private val camId: Int
) : SurfaceView(context), SurfaceHolder.Callback {
    private var TAG = this.javaClass.simpleName
    private val mHolder: SurfaceHolder = holder.apply {
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        addCallback(this@CameraPreview)
        // deprecated setting
        setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    /**
     * Attach failures are only logged, which leaves the preview stopped until a later
     * surfaceChanged retries.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            mCamera.setPreviewDisplay(holder)
            mCamera.startPreview()
        } catch (e: IOException) {
            Log.d(TAG, "Error setting camera preview: " + e.message)
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        w: Int,
        h: Int
    ) {
        if (mHolder.surface == null) {
            // preview surface does not exist
            return
        }

        // stop preview before making changes
        try {
            mCamera.stopPreview()
        } catch (e: Exception) {
            // ignore: tried to stop a non-existent preview
        }
        // set preview size and make any resize, rotate or
        // reformatting changes here

        // start preview with new settings
        setCameraDisplayOrientation(mCamera)
        // Each helper reads camera.parameters fresh and writes them back, so setCameraMode keeps
        // the sizes set here. All of this happens while the preview is stopped.
        setCameraPictureSize(mCamera)
        setCameraMode(mCamera)
        try {
            mCamera.setPreviewDisplay(mHolder)
            mCamera.startPreview()
        } catch (e: Exception) {
            Log.d(TAG, "Error starting camera preview: " + e.message)
        }
    }

    private fun setCameraMode(camera: Camera) {
        val camParams = camera.parameters
        // camId 0 gets rotation 90 and continuous-picture focus, or auto focus if that is
        // unsupported; any other id gets rotation 270 and keeps its focus mode.
        if (camId == 0) {
            camParams.set("rotation", 90)
            if (camParams.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                camParams.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            } else {
                camParams.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }
        } else {
            camParams.set("rotation", 270)
        }
        camParams.pictureFormat = PixelFormat.JPEG
        camera.parameters = camParams
    }

    /**
     * Portrait maps to 90 degrees and landscape to 0; any other configuration value leaves the
     * display orientation unchanged.
     */
    private fun setCameraDisplayOrientation(camera: Camera) {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.setDisplayOrientation(90)
        }
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            camera.setDisplayOrientation(0)
        }
    }

    /**
     * Takes the first listed preview size and the first listed picture size whose width divided by
     * height equals 4/3 exactly. For example, 640x480 gives 1.3333334f and matches, while 1280x720
     * gives 1.7777778f and is skipped. When nothing matches, that size stays as it was.
     */
    private fun setCameraPictureSize(camera: Camera) {
        val params = camera.parameters
        val mSupportedPreviewSizes = params.supportedPreviewSizes
        val mSupportedVideoSizes = params.supportedPictureSizes
        var optimalSize: Camera.Size? = null
        var optimalVideoSize: Camera.Size? = null
        val aspectRatio: Float = 4f / 3f
        for (i in mSupportedPreviewSizes.indices) {
            if (mSupportedPreviewSizes[i].width
                    .toFloat() / mSupportedPreviewSizes[i].height == aspectRatio
            ) {
                optimalSize = mSupportedPreviewSizes[i]
                break
            }
        }
        for (i in mSupportedVideoSizes.indices) {
            if (mSupportedVideoSizes[i].width
                    .toFloat() / mSupportedVideoSizes[i].height == aspectRatio
            ) {
                optimalVideoSize = mSupportedVideoSizes[i]
                break
            }
        }
        if (optimalVideoSize != null) {
            params.setPictureSize(optimalVideoSize.width, optimalVideoSize.height)
        }
        if (optimalSize != null) {
            params.setPreviewSize(optimalSize.width, optimalSize.height)
        }
        camera.parameters = params
    }

    /**
     * The preview is not stopped here.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }
}
