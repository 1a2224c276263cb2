/*
 * Drives the android.hardware.Camera lifecycle for a multi-shot check-in: subclasses call
 * checkCameraHardware to open the current camera and build a preview, bracket flash or camera
 * changes with stopPreview and startPreview, and call takePicture, which delivers bytes to their
 * mPicture callback. Captured bytes go through updateImageCollection into CameraViewModel, and
 * savePhotosToFiles later crops each clicked front, side or back image into files named from the
 * shared uuid, returns their paths as RESULT_OK and finishes. onStop releases the camera and
 * clears the reference, so checkCameraHardware must run again before the camera is used.
 */
package com.seltafen.fitness.modules.progress.view.camera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import com.seltafen.fitness.modules.progress.model.CamMeasurement
import com.seltafen.fitness.modules.progress.model.CameraPicture
import com.seltafen.fitness.modules.progress.model.CameraResponse
import com.seltafen.fitness.modules.progress.utils.ProgressCameraManager
import com.seltafen.fitness.modules.progress.viewmodel.CameraViewModel
import com.seltafen.fitness.support.extension.cropImage
import com.seltafen.fitness.support.extension.mirrorHorizontal
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.utils.PermissionCheckerForActivity
import com.seltafen.fitness.ui.CameraPreview
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseScopeActivity
import java.io.File
import java.util.UUID
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

abstract class AbstractCameraActivity : BaseScopeActivity<CameraViewModel>(),
    PermissionCheckerForActivity {

    // Implementing this to get mPicture Object
    abstract val mPicture: android.hardware.Camera.PictureCallback

    override val viewModel: CameraViewModel by viewModel()

    private var mCamera: Camera? = null
    protected var mPreview: CameraPreview? = null
    /**
     * One slot per CameraPicture value; clickedEntries and skippedEntries are indexed by
     * CameraPicture.value, start all false, and savePhotosToFiles writes a file only for indexes
     * set in clickedEntries.
     */
    protected val SCREEN_COUNT: Int = CameraPicture.values().size

    /** Variables for timer **/
    protected var currentTime: Int = 0

    /** Variables for entries screens **/
    protected var clickedEntries: BooleanArray = BooleanArray(SCREEN_COUNT)
    protected var skippedEntries: BooleanArray = BooleanArray(SCREEN_COUNT)

    /** Flag for Grid visibility **/
    protected var gridVisible = true

    /** unique id for each measurement **/
    protected var uuid = UUID.randomUUID().toString() + ".jpg"

    /** flag to turn on/off flash **/
    private var isFlashOn = false

    /** permission values for camera and storage **/
    protected val cameraPermission by lazy { cameraPermissionValue() }
    protected val readExternalStoragePermission by lazy { readExternalStoragePermissionValue() }
    protected val writeExternalStorage by lazy { writeExternalStorageValue() }

    abstract fun enableDisableCTA(enable: Boolean = true)

    /** Current camera id, back camera = 0, front camera = 1 **/
    private var currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK

    private val flags by lazy { flagsValue() }

    /**
     * The lazy flags are evaluated here on first access and applied before any view is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // for immersive mode
        window.decorView.systemUiVisibility = flags
    }

    protected fun startPreview() {
        // A null camera makes this a no-op; any exception from starting the preview is turned into
        // a toast instead of a crash.
        try {
            mCamera?.startPreview()
        } catch (e: Exception) {
            showShortToast(getString(R.string.toast_update_failure))
        }
    }

    /**
     * Passing release = true frees the camera hardware but leaves mCamera pointing at the released
     * object; onStop clears it, and switchCamera expects checkCameraHardware to open a new one.
     */
    protected fun stopPreview(release: Boolean = false) {
        mCamera?.stopPreview()
        if (release)
            mCamera?.release()
    }

    protected fun isFlashTurnedOn(): Boolean {
        // The preview is stopped before the parameters change and restarted afterwards. The
        // flag turns on only when parameters and flashMode are available and the mode is changed;
        // it always turns off.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // this device has a flash
            stopPreview()
            var params = mCamera?.parameters
            if (isFlashOn) {
                isFlashOn = false
                params?.flashMode?.let { params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF) }
            } else {
                params?.flashMode?.let {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_ON)
                    isFlashOn = true
                }
            }
            mCamera?.setParameters(params)
            startPreview()
        } else {
            // this device doesn't have flash
            showShortToast("Device has no flash light.")
        }
        // The return value is the state after the toggle, so off to on returns true and on to off
        // returns false.
        return isFlashOn
    }

    fun takePicture() {
        mCamera?.takePicture(null, null, mPicture)
    }

    /**
     * Releases the open camera and flips the id between back (0) and front (1) without reopening;
     * checkCameraHardware must be called afterwards to open that camera and build a matching
     * preview.
     */
    protected fun switchCamera() {
        stopPreview(true)
        currentCameraId = if (currentCameraId == 0) 1 else 0
    }

    protected fun checkCameraHardware(): Boolean {

        // Returns true whenever the device reports any camera, even when opening failed, in which
        // case mCamera and mPreview are null and later camera calls do nothing.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // this device has a camera
            val cameraInstance = getCameraInstance()
            mCamera = cameraInstance
            mPreview = cameraInstance?.let { CameraPreview(this, it, currentCameraId) }
            return true
        } else {

            // no camera on this device
            return false
        }
    }

    /** A safe way to get an instance of the Camera object. */
    private fun getCameraInstance(): Camera? {
        return try {
            Camera.open(currentCameraId) // attempt to get a Camera instance
        } catch (e: Exception) {
            // Camera is not available (in use or does not exist)
            null
        }
    }

    protected fun setPreviewDisplay(): Unit? {
        // Yields null when no camera is open, otherwise Unit; the preview's surface holder is
        // attached to the camera here.
        return mCamera?.setPreviewDisplay(mPreview?.holder)
    }

    override fun onStop() {
        super.onStop()
        // Releasing in onStop lets other apps use the camera while this screen is hidden, and
        // nulling the field turns later preview, flash and picture calls into no-ops until the
        // camera is reopened.
        stopPreview(true)
        mCamera = null
    }

    /** returning output files for saving check-ins **/
    private fun getCheckInFile(screenType: Int): File? {
        //defining output of photos (where to place the check - ins)

        val pictureFile: File? = ProgressCameraManager.getOutputMediaFile(
            uuid, screenType, applicationContext
        )

        // A missing file is only logged; callers receive null and skip writing that image.
        if (pictureFile == null) {
            Timber.d("Error creating media file, check storage permissions")
        }

        return pictureFile
    }

    protected fun updateImageCollection(
        data: ByteArray?,
        currentCameraItem: Int,
        fromCrop: Boolean = false
    ) {
        var localData: ByteArray? = data
        // Front camera bytes are flipped horizontally before being stored, back camera bytes pass
        // through unchanged, and null data stays null.
        if (currentCameraId == 1)
            localData = data?.mirrorHorizontal()
        viewModel.updateImageCollection(localData, currentCameraItem, fromCrop)
    }

    /**
     * Only returns the view model's measurement; nothing is set on the activity.
     */
    protected fun computeAndSetFrame(): CamMeasurement {
        return viewModel.getCamMeasurement()
    }

    /**
     * Each clicked image is cropped with horizontal offset reqX - feedX and height reqHeight, e.g.
     * reqX 120 and feedX 20 give an offset of 100; cameraImageSource[index] decides whether the
     * extra true argument is passed to cropImage.
     */
    protected fun savePhotosToFiles(measurement: CamMeasurement) {

        val intentData = Bundle()
        val mResponse = CameraResponse(uuid)

        // Save the image data to a file
        clickedEntries.forEachIndexed { index, isClicked ->

            if (isClicked) {

                /* calling crop function from extension function */
                when {
                    // Indexes are matched against CameraPicture values; a clicked index that
                    // matches none of the front, side or back values writes no file.
                    index == CameraPicture.FRONT_PIC.value -> {
                        getCheckInFile(index)?.let { checkInFile ->
                            val file = if (viewModel.cameraImageSource[index]) {
                                viewModel.cameraFrontPicLiveData.value?.cropImage(
                                    checkInFile,
                                    measurement.reqX - measurement.feedX,
                                    measurement.reqHeight,
                                    true
                                )
                            } else {
                                viewModel.cameraFrontPicLiveData.value?.cropImage(
                                    checkInFile,
                                    measurement.reqX - measurement.feedX,
                                    measurement.reqHeight
                                )
                            }
                            // The path stays null when the live data holds no image or cropping
                            // returns null, and is never assigned when no check-in file could be
                            // created.
                            mResponse.frontFilePath = file?.path
                        }
                    }
                    index == CameraPicture.SIDE_PIC.value -> {
                        getCheckInFile(index)?.let { checkInFile ->
                            val file = if (viewModel.cameraImageSource[index]) {
                                viewModel.cameraSidePicLiveData.value?.cropImage(
                                    checkInFile,
                                    measurement.reqX - measurement.feedX,
                                    measurement.reqHeight,
                                    true
                                )
                            } else {
                                viewModel.cameraSidePicLiveData.value?.cropImage(
                                    checkInFile,
                                    measurement.reqX - measurement.feedX,
                                    measurement.reqHeight
                                )
                            }
                            mResponse.sideFilePath = file?.path
                        }
                    }
                    else -> {
                        if (index == CameraPicture.BACK_PIC.value) {
                            val checkInFile = getCheckInFile(index)
                            if (checkInFile != null) {
                                val file = if (viewModel.cameraImageSource[index]) {
                                    viewModel.cameraBackPicLiveData.value?.cropImage(
                                        checkInFile,
                                        measurement.reqX - measurement.feedX,
                                        measurement.reqHeight,
                                        true
                                    )
                                } else {
                                    viewModel.cameraBackPicLiveData.value?.cropImage(
                                        checkInFile,
                                        measurement.reqX - measurement.feedX,
                                        measurement.reqHeight
                                    )
                                }
                                mResponse.backFilePath = file?.path
                            }
                        }
                    }
                }
            }
        }

        // The caller must read the "data" bundle first and then the parcelable under
        // "cameraResponse"; finish follows setResult so the result is delivered when the activity
        // closes.
        intentData.putParcelable("cameraResponse", mResponse)
        setResult(Activity.RESULT_OK, Intent().putExtra("data", intentData))
        finish()
    }
}
