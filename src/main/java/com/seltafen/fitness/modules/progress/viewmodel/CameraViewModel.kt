package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.modules.progress.model.CamMeasurement
import com.seltafen.fitness.modules.progress.model.CameraPicture
import com.seltafen.fitness.ui.core.BaseViewModel

/**
 * The photos taken on the camera screen, one per CameraPicture page, and the screen geometry.
 */
class CameraViewModel(app: Application) : BaseViewModel(app) {

    /** Per page: true when the photo came from the crop screen and is already cut to the frame. */
    val cameraImageSource = BooleanArray(CameraPicture.values().size)

    val cameraFrontPicLiveData = MutableLiveData<ByteArray?>()
    val cameraSidePicLiveData = MutableLiveData<ByteArray?>()
    val cameraBackPicLiveData = MutableLiveData<ByteArray?>()
    private val bodyGridLineVisibility = MutableLiveData<Boolean>()

    /**
     * Stores the photo of a page; null clears it for a retake.
     */
    fun updateImageCollection(data: ByteArray?, index: Int, fromCrop: Boolean = false) {
        val liveData = when (index) {
            CameraPicture.FRONT_PIC.value -> cameraFrontPicLiveData
            CameraPicture.SIDE_PIC.value -> cameraSidePicLiveData
            CameraPicture.BACK_PIC.value -> cameraBackPicLiveData
            else -> return
        }
        cameraImageSource[index] = fromCrop
        liveData.postValue(data)
    }

    fun visibilityBodyGridLineInBackPositionCameraPreview(isVisible: Boolean) {
        bodyGridLineVisibility.value = isVisible
    }

    fun getVisibilityBodyGridLineInBackPositionCameraPreview(): LiveData<Boolean> = bodyGridLineVisibility

    /**
     * The kept frame is the screen width at the photos' 2:3 aspect; the 3:4 preview fills its
     * height and overflows it equally on both sides.
     */
    fun getCamMeasurement(): CamMeasurement {
        val screenWidth = getApplication<Application>().resources.displayMetrics.widthPixels
        val reqHeight = screenWidth * 3 / 2
        val feedWidth = reqHeight * 3 / 4
        return CamMeasurement(feedWidth, reqHeight, (screenWidth - feedWidth) / 2f, 0f, reqHeight, 0)
    }
}
