/*
 * Opens the camera, then shows a share screen built from the picture taken and the workout figures
 * the caller passed in. On first creation onCreate starts CameraActivity for a result.
 * onActivityResult then adds SocialShareFragment, with a copy of the incoming SocialShareInfo that
 * carries the returned back file path, or it finishes the activity when the camera gives no OK
 * result. The image path is kept in shareImagePath, saved and restored across recreation, and
 * handed to the view model for deletion once the activity is finishing.
 */
package com.seltafen.fitness.ui.workout.socialshare

import android.content.Intent
import android.os.Bundle

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.model.CameraResponse
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.fitness.ui.progress.camera.CameraActivity

import org.koin.androidx.viewmodel.ext.android.viewModel

class SocialShareActivity : BaseActivity<BaseViewModel>() {

    private var shareImagePath: String? = null

    override val viewModel: SocialShareViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation the camera opens straight away. The share fragment is added only after
        // a picture comes back.
        if (savedInstanceState == null) {
            startCameraActivity()
        } else {
            // After recreation the camera is not reopened. Only the path is read back, so
            // onDestroy can still delete the file.
            shareImagePath = savedInstanceState.getString("share_image_path")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("share_image_path", shareImagePath)
    }

    override fun getLayoutRes(): Int {
        return R.layout.activity_social_share
    }

    private fun startCameraActivity() {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("social_share", 1)
        intent.putExtra("index", 2)
        // The result comes back in onActivityResult under this request code.
        startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }

    private fun startSocialShareFragment(imagePath: String?) {
        // The path is stored before share_info is checked, so it is deleted on finish even if no
        // fragment is shown.
        shareImagePath = imagePath
        val shareInfo: SocialShareInfo? = intent.getParcelableExtra("share_info")
        shareInfo?.let {
            // Every field is copied unchanged except the image path, which is replaced by the
            // camera's file.
            val modifiedShareInfo = SocialShareInfo(
                it.exerciseName,
                it.trainerName,
                it.exerciseDuration,
                it.exerciseCalories,
                it.exerciseHeartRate,
                imagePath
            )

            val socialShareFragment = SocialShareFragment.getInstance(modifiedShareInfo)
            supportFragmentManager.beginTransaction().add(
                R.id.fragment_container,
                socialShareFragment
            ).commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST_CODE) {
            // A missing data extra, bundle or parcelable gives null here, and
            // startSocialShareFragment then receives a null path.
            val cameraResponse: CameraResponse? = data?.getBundleExtra("data")
                ?.getParcelable("cameraResponse")
            startSocialShareFragment(cameraResponse?.backFilePath)
        } else {
            // A cancel, or a result for any other request code, ends this screen.
            finish()
        }

    }

    override fun onDestroy() {
        // The image handed to the share screen is deleted when this activity finishes, so it
        // lasts only as long as this screen.
        if (isFinishing && shareImagePath != null) {
            // The !! holds because the check just above found the path non-null.
            viewModel.deleteFile(shareImagePath!!)
        }
        super.onDestroy()
    }

    companion object {
        val CAMERA_REQUEST_CODE = 4004
    }
}
