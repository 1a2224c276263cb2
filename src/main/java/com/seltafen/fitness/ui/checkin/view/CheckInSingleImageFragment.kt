/*
 * Shows one check-in photo inside the pager and saves it to the device on request. From the
 * parcelled PhotoModel it builds fileName, which is both the view's transition name and the key
 * for two Firebase Storage references. Glide loads one reference, with the other as a thumbnail,
 * and both requests share a listener that resumes the parent's postponed enter transition on
 * success or failure. Saving checks write permission under request code 76, then turns the view
 * into a URI on a background thread and posts the result back to the main thread. The
 * imageDownloading flag blocks overlapping saves.
 */
package com.seltafen.fitness.ui.checkin.view

import android.Manifest
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.models.PhotoModel
import com.seltafen.fitness.modules.checkin.view.AbstractCheckInSingleImageFragment
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.PermissionCheckerForFragment
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.support.utils.ViewUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.storage.StorageReference
import kotlinx.android.synthetic.main.layout_progress_image.*
import kotlin.concurrent.thread

class CheckInSingleImageFragment : AbstractCheckInSingleImageFragment(),
    PermissionCheckerForFragment {

    private var image: PhotoModel? = null

    /**
     * True from startDownload until the main-thread post runs; it stops a second tap, or a late
     * permission result, from starting another save.
     */
    private var imageDownloading = false

    /**
     * Built from the image type's key and an identifier, for example key "front" and identifier
     * "abc" give "front_abc"; with no image it becomes "null_null".
     */
    private var fileName: String = ""

    companion object {

        fun newInstance(pic: PhotoModel): CheckInSingleImageFragment {
            val args = Bundle()
            args.putParcelable("bundlePic", pic)
            val fragment = CheckInSingleImageFragment()
            fragment.arguments = args
            return fragment
        }
    }

    //permission needed to save the image to the device
    private val writePermission: String by lazy { Manifest.permission.WRITE_EXTERNAL_STORAGE }


    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        getBundleArguments()
        // Prefers the nested photoData identifier and falls back to the model's own.
        val imageIdentifier = image?.photoData?.identifier ?: image?.identifier
        fileName =
            "${image?.imageType?.key}_$imageIdentifier"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Must equal the name the parent's shared-element callback looks up, or the transition
            // has no element to animate.
            iv_progress_single.transitionName = fileName
        }
        setImage()
    }

    override fun getLayoutRes() = R.layout.layout_progress_image

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 76 is the request code downloadImage passes; the two must stay equal for the result to
        // reach this branch.
        if (requestCode == 76) {
            // Rechecks the flag so a save already running is not started twice.
            if (isPermissionGranted(this, writePermission) && !imageDownloading)
                startDownload()
            else
                context?.showShortToast(getString(R.string.failed_permission))
        }
    }

    fun downloadImage() {
        if (!imageDownloading) {
            checkPermissionAndExecute(this, writePermission, 76) {
                startDownload()
            }
        }
    }

    private fun startDownload() {
        imageDownloading = true
        iv_loader.visibility = View.VISIBLE
        val imageView = iv_progress_single
        // The view is captured before the thread starts; only the main-thread post touches the
        // layout afterward.
        thread {
            val uri = ViewUtils.getImageUriFromView(imageView, true)
            val message = if (uri != null) "Image saved successfully" else "Something went wrong"
            val mainHandler = Handler(Looper.getMainLooper())

            mainHandler.post {
                // The flag is reset before the view check, so saving works again even if the view
                // was destroyed meanwhile.
                imageDownloading = false
                // The fragment's view may be gone by the time the thread finishes; the UI update
                // is then skipped.
                if (view == null) return@post
                iv_loader.visibility = View.GONE
                showToast(message)
            }

        }
    }

    private val glideRequestListener: RequestListener<Bitmap> =
        object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
            ): Boolean {
                // Resuming on failure too keeps the parent screen from waiting forever on a
                // postponed transition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    parentFragment?.startPostponedEnterTransition()
                }
                // Returning false lets Glide go on with its normal handling of the target.
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    parentFragment?.startPostponedEnterTransition()
                }
                return false
            }
        }

    private fun getBundleArguments() {
        arguments?.let {
            // The safe cast yields null instead of throwing when the parcel is missing or of
            // another type; fileName then holds "null" parts.
            image = it.getParcelable<Parcelable>("bundlePic") as? PhotoModel
        }
    }

    override fun navigationBarColor() = R.color.black

    override fun statusBarColor() = R.color.black

    private fun setImage() {
        val thumbnailUrl =
            ImageReferenceUtils.getDownloadStorageRef(
                UploadFileSource.CHECK_IN,
                fileName,
                false
            )

        val cacheUrl = ImageReferenceUtils.getDownloadStorageRef(
            UploadFileSource.CHECK_IN,
            fileName,
            true
        )

        // The main request loads the reference built with true, and the one built with false is
        // shown as a thumbnail until it arrives.
        Glide.with(iv_progress_single)
            .asBitmap()
            .load(cacheUrl)
            .thumbnail(getRequestBuilder(iv_progress_single, thumbnailUrl))
            .listener(glideRequestListener)
            .into(iv_progress_single)
    }

    /**
     * The thumbnail request has the same listener, so whichever request finishes first starts the
     * parent's transition.
     */
    private fun getRequestBuilder(
        imageView: ImageView,
        thumbnailUrl: StorageReference
    ): RequestBuilder<Bitmap> =
        Glide.with(imageView)
            .asBitmap()
            .load(thumbnailUrl)
            .listener(glideRequestListener)
}
