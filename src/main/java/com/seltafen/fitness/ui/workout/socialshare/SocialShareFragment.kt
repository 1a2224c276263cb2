/*
 * Shows a workout summary card over the user's photo and lets the user share it.
 * viewInitialization reads a SocialShareInfo from the fragment arguments. It then loads the photo,
 * or a gradient when there is no photo, and fills in the exercise stats. onStart decides which
 * share buttons appear, based on whether Instagram is installed. Either share button renders the
 * card to a bitmap, scales it into a 1080x1920 box, saves it once and reuses that URI, starts a
 * chooser or an Instagram story intent, and then asks the shared view model to delete the source
 * photo.
 */
package com.seltafen.fitness.ui.workout.socialshare

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.view.drawToBitmap
import com.seltafen.fitness.R
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.ClipBoardUtils
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.workout.BaseWorkoutViewModel
import com.seltafen.fitness.utils.isAppInstalled
import com.seltafen.fitness.utils.startSocialShareActivity
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.util.AnalyticsUtils
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.fragment_social_share.view.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Created through getInstance so that the "share_info" argument is present; without it the card
 * text stays empty and the retake button does nothing.
 */
class SocialShareFragment : BaseFragment<BaseWorkoutViewModel>() {

    /**
     * Obtained with Koin's sharedViewModel, so the instance is scoped to the hosting activity
     * rather than to this fragment.
     */
    override val viewModel: SocialShareViewModel by sharedViewModel()
    /**
     * Set by the first save and never reset, so every later share tap reuses that first saved
     * image instead of writing a new file.
     */
    private var imageUri: Uri? = null
    private var socialShareInfo: SocialShareInfo? = null
    /**
     * Written in onStart and read by the Instagram button's listener to choose between the story
     * intent and the generic chooser.
     */
    private var isInstagramAppInstalled = false
    private val MIME_TYPE_JPEG = "image/jpeg"
    private val SHARE_ON_INSTAGRAM_STORY_ACTION = "com.instagram.share.ADD_TO_STORY"
    private val INSTAGRAM_PACKAGE_NAME = "com.instagram.android"
    private val TRAINER_APP_LINK = "https://trainer.example/app"

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // The key must match the one written in getInstance. A missing argument leaves this null,
        // which makes setImage use the gradient and makes setSocialShareInfo skip every text
        // field.
        socialShareInfo = arguments?.getParcelable("share_info")
        setImage(socialShareInfo?.imagePath)
        setSocialShareInfo(socialShareInfo)
        setClickListeners()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_social_share

    override fun onStart() {
        super.onStart()
        // Rechecked on each start, so installing or removing the app while this screen is in the
        // background changes the buttons when the user returns.
        modifyUiIfInstagramNotInstalled()
    }

    private fun modifyUiIfInstagramNotInstalled() {
        isInstagramAppInstalled = isAppInstalled(requireContext(), INSTAGRAM_PACKAGE_NAME)
        // When the app is installed, both the generic and the Instagram buttons are used.
        // Otherwise Visibility gets false for the generic button, and the remaining button is
        // relabelled as a story share; its listener then falls back to the chooser.
        if (isInstagramAppInstalled) {
            Visibility(true, requireView().btn_share)
            requireView().btn_share_instagram.text =
                    getString(com.seltafen.fitness.ui.R.string.shareOnInstagram)
        } else {
            Visibility(false, requireView().btn_share)
            requireView().btn_share_instagram.text =
                    getString(com.seltafen.fitness.ui.R.string.shareStory)
        }
    }

    private fun setImage(imagePath: String?) {
        if (imagePath != null) {
            // If the path cannot be turned into a URI, nothing is loaded and the image view keeps
            // whatever the layout gives it.
            val imageFileUri = FileUtils.getUriFromFilePath(requireContext(), imagePath)
            imageFileUri?.let {
                Glide
                    .with(this)
                    .load(it)
                    .into(requireView().iv_share_img)
            }
        } else {
            // With no photo, the gradient drawable itself becomes the card image, and Visibility
            // gets false for the separate bottom gradient overlay.
            Visibility(false, requireView().gradient_bottom)
            Glide.with(this)
                .load(R.drawable.gradient_social_share)
                .into(requireView().iv_share_img)
        }
    }

    private fun setSocialShareInfo(socialShareInfo: SocialShareInfo?) {
        socialShareInfo?.let {
            requireView().tv_exercise_name.text = it.exerciseName
            // Shows the moment this view is built, not a time carried in SocialShareInfo: 12-hour
            // time with an AM/PM marker, then the day and the short month name.
            requireView().tv_date_time.text =
                DateHelper.getCurrentDate("hh:mm aaa, dd MMM")
            val instaId = TrainerRepository.getTrainer()?.trainer?.profile?.instagram_id
            if (instaId.isNullOrBlank()) Visibility(false, requireView().tv_trainer_instagram_handle)
            else
                requireView().tv_trainer_instagram_handle.text = instaId
            requireView().tv_trainer_app_name.text = getString(R.string.app_name)
            // A blank duration, or zero calories or heart rate, leaves those title and value views
            // as the layout defines them. A real reading of 0 is treated the same as a missing
            // one.
            if (it.exerciseDuration.isNotBlank()) {
                requireView().tv_duration_title.text = getString(R.string.duration).toUpperCase()
                requireView().tv_duration_value.text = it.exerciseDuration
            }
            if (it.exerciseCalories != 0) {
                requireView().tv_calorie_title.text =
                    getString(com.seltafen.fitness.ui.R.string.calories).toUpperCase()
                requireView().tv_calorie_value.text = it.exerciseCalories.toString()
            }
            if (it.exerciseHeartRate != 0) {
                requireView().tv_heart_rate_title.text = getString(R.string.txt_max_bpm_caps)
                requireView().tv_heart_rate_value.text = it.exerciseHeartRate.toString()
            }
        }
    }

    private fun saveBitmapToPublicDirectory(bitmap: Bitmap) {
        if (imageUri != null) return
        val fileName = "workout_" + System.currentTimeMillis() + ".jpg"
        imageUri =
            FileUtils.saveBitmapToExternalPublicStorage(
                requireContext(), bitmap, fileName, MIME_TYPE_JPEG
            )
    }

    private fun setClickListeners() {
        requireView().tv_done.setOnClickListener { moveToHome() }
        requireView().iv_back.setOnClickListener {
            AnalyticsUtils.logEvent(
                "share_progress_photo_retake_clicked",
                hashMapOf(
                    "plan_day" to AnalyticsUtils.planDayDiff.toString(),
                    "source" to "wo_summary",
                    "workout_id" to AnalyticsUtils.workoutId
                )
            )
            restartCameraFlow()
        }
        // Order matters here. The card is rendered and saved before sharing, and the source photo
        // is deleted only after the share intent has been started. The saved file is a separate
        // render of the card, so deleting the source photo does not touch it.
        requireView().btn_share.setOnClickListener {
            ClipBoardUtils.copyTextToClipboard(
                requireContext(), TRAINER_APP_LINK, "", true,
                getString(R.string.txt_link_copy_to_clipboard)
            )
            val imageBitmap =
                resizeBitmapAspectRatio(
                    requireView().cv_share_img.drawToBitmap(), 1080, 1920
                )
            saveBitmapToPublicDirectory(imageBitmap)
            // If the save produced no URI, no share is started, but deleteFile still removes the
            // source photo.
            imageUri?.let { uri -> shareImage(uri) }
            deleteFile()
        }
        requireView().btn_share_instagram.setOnClickListener {
            ClipBoardUtils.copyTextToClipboard(
                requireContext(), TRAINER_APP_LINK, "", true,
                getString(R.string.txt_link_copy_to_clipboard)
            )
            val imageBitmap =
                resizeBitmapAspectRatio(
                    requireView().cv_share_img.drawToBitmap(), 1080, 1920
                )
            saveBitmapToPublicDirectory(imageBitmap)
            // Without Instagram, this button shares through the system chooser, which matches the
            // story label set in onStart.
            imageUri?.let { uri ->
                if (isInstagramAppInstalled) {
                    shareToInstagram(uri)
                } else {
                    shareImage(uri)
                }
            }
            deleteFile()
        }
    }

    /**
     * Removes only the original photo named in socialShareInfo; the saved card image behind
     * imageUri is kept.
     */
    private fun deleteFile() {
        socialShareInfo?.let {
            it.imagePath?.let { path -> viewModel.deleteFile(path) }
        }
    }

    private fun moveToHome() {
        val intent = Intent(activity, HomeActivity::class.java)
        // CLEAR_TOP removes any activities above an existing HomeActivity in the task. Finishing
        // this activity afterwards makes sure it is closed either way.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        requireActivity().finish()
    }

    private fun restartCameraFlow() {
        // Finishes the current activity and relaunches the share flow with the same info. When
        // there is no info, it does nothing.
        this.socialShareInfo?.let { socialShareInfo ->
            val activity = requireActivity()
            activity.finish()
            activity.startSocialShareActivity(socialShareInfo)
        }
    }

    private fun shareImage(imageFileUri: Uri) {
        val imagePath = socialShareInfo?.imagePath
        // with_photo reports whether a source photo path was supplied, not what the rendered card
        // shows.
        AnalyticsUtils.logEvent(
            "share_progress_shared",
            hashMapOf(
                "plan_day" to AnalyticsUtils.planDayDiff.toString(),
                "source" to "wo_summary",
                "workout_id" to AnalyticsUtils.workoutId,
                "share_type" to "native",
                "with_photo" to if (imagePath == null) "false" else "true"
            )
        )
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = MIME_TYPE_JPEG
        intent.putExtra(Intent.EXTRA_STREAM, imageFileUri)
        // The read grant lets the chosen receiver open the content URI; the chooser offers every
        // target that accepts a JPEG stream.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(
            Intent.createChooser(
                intent,
                getString(com.seltafen.fitness.ui.R.string.txt_share_image)
            )
        )
    }

    private fun shareToInstagram(imageFileUri: Uri) {
        val imagePath = socialShareInfo?.imagePath
        AnalyticsUtils.logEvent(
            "share_progress_shared",
            hashMapOf(
                "plan_day" to AnalyticsUtils.planDayDiff.toString(),
                "source" to "wo_summary",
                "workout_id" to AnalyticsUtils.workoutId,
                "share_type" to "ig_story",
                "with_photo" to if (imagePath == null) "false" else "true"
            )
        )
        val intent =
            Intent(SHARE_ON_INSTAGRAM_STORY_ACTION).apply {
                setDataAndType(imageFileUri, MIME_TYPE_JPEG)
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
        val activity = requireActivity()
        // Checks for a handler before starting, because starting an intent that no activity
        // handles throws ActivityNotFoundException. The package check alone does not show that the
        // story action is supported.
        if (activity.packageManager.resolveActivity(intent, 0) != null) {
            activity.startActivity(intent)
        } else {
            showToast(getString(R.string.txt_no_application_found))
        }
    }

    // Scales the bitmap to fit within maxWidth x maxHeight, keeping its aspect ratio.
    private fun resizeBitmapAspectRatio(
        originalBitmap: Bitmap,
        maxWidth: Int,
        maxHeight: Int
    ): Bitmap {
        val aspectRatio: Float = originalBitmap.width.toFloat() / originalBitmap.height
        val width: Int
        val height: Int
        // Example: a 1000x1000 card has a ratio of 1.0, and 1080/1920 = 0.5625 is not greater, so
        // the result is 1080x1080. A 500x2000 card (ratio 0.25) takes the first branch and becomes
        // 480x1920. Small bitmaps are enlarged as well as shrunk.
        if (maxWidth.toFloat() / maxHeight > aspectRatio) {
            width = (maxHeight * aspectRatio).toInt()
            height = maxHeight
        } else {
            width = maxWidth
            height = (maxWidth / aspectRatio).toInt()
        }
        return Bitmap.createScaledBitmap(originalBitmap, width, height, true)
    }

    companion object {
        fun getInstance(socialShareInfo: SocialShareInfo): SocialShareFragment {
            return SocialShareFragment().apply {
                // Stores the info under the same key that viewInitialization reads back.
                this.arguments = Bundle().apply { putParcelable("share_info", socialShareInfo) }
            }
        }
    }
}
