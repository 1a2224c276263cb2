/*
 * Shows one check-in photo full screen in a zoomable view and lets the user save it. The file name
 * comes from the arguments built by newInstance. It becomes the view's transition name and is
 * turned into two storage references: one for Glide's main load, the other for its thumbnail. Both
 * requests share one listener, which resumes the parent fragment's postponed enter transition
 * whether loading succeeds or fails. Saving goes through downloadImage, which checks the storage
 * permission, reads the displayed image on a worker thread and reports the outcome back on the
 * main thread.
 */
package com.seltafen.fitness.ui.checkin.view

import android.Manifest
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.R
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
import com.github.chrisbanes.photoview.PhotoView
import com.google.firebase.storage.StorageReference
import kotlin.concurrent.thread

class EditCheckInSingleImageFragment : AbstractCheckInSingleImageFragment(),PermissionCheckerForFragment{
    //Set initial image downloading to false
    private var imageDownloading = false
    /**
     * Stays empty until viewInitialization reads the arguments, so the transition name and
     * setImage have to come after that call.
     */
    private var fileName: String = ""
    private val writePermission:String by lazy { Manifest.permission.WRITE_EXTERNAL_STORAGE }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_edit_checkin_preview
    }

    override fun navigationBarColor(): Int {
        return R.color.black
    }

    override fun statusBarColor(): Int {
        return R.color.black
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
            activity?.onBackPressed()
        }
        fileName = getBundleArguments()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Using the file name as the transition name lets a shared-element transition with the
            // same name land on this image.
            requireView().findViewById<PhotoView>(R.id.iv_progress_single).transitionName = fileName
        }

        setImage()
    }

    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults:IntArray) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults)

        when (requestCode) {
            STORAGE_REQUEST_CODE -> {
                // The download starts only when the permission is now granted and no save is
                // already in progress.
                if (isPermissionGranted(this,writePermission) && !imageDownloading) {
                    startDownload()
                }else{
                    context?.let { showShortToast(it, getString(R.string.failed_permission)) }

                }
            }

        }
    }

    /**
     * Public entry for saving; STORAGE_REQUEST_CODE is passed with the check so the matching
     * branch in onRequestPermissionsResult can resume the download.
     */
    fun downloadImage(){
        if(!imageDownloading){
            checkPermissionAndExecute(this,writePermission, STORAGE_REQUEST_CODE){
                startDownload()
            }
        }
    }


    /**
     * Sets the flag and shows the loader on the main thread, reads the image on a worker thread,
     * and posts the result back through a Handler on the main looper; a non-null result from
     * ViewUtils.getImageUriFromView counts as success.
     */
    private fun startDownload() {
        //Set imageDownloading to true
        imageDownloading = true
        //Show progress bar
        requireView().findViewById<ProgressBar>(R.id.iv_loader).visibility = View.VISIBLE

        //Get the progress image view
        val image = requireView().findViewById<PhotoView>(R.id.iv_progress_single)
        //Get handler
        val handler = Handler(requireContext().mainLooper)
        //Start a new thread
        thread {
            //Call getImageUriFromView function to save the image and get its uri

            //If success is false then it will be shown that something went wrong
            var success = (ViewUtils.getImageUriFromView(image,true) != null)

            //Get message
            val data = if (success) "Image saved successfully" else "Something went wrong"
            //Execute this task
            handler.post {
                //Set imageDownloading to false
                imageDownloading = false
                //Hide progress bar
                view?.findViewById<ProgressBar>(R.id.iv_loader)?.visibility = View.GONE

                // The fragment may be detached while the thread runs, so the loader lookup goes
                // through the nullable view and the toast is shown only while the fragment is
                // still added.
                if (isAdded) showToast(data)

            }
        }
    }

    /**
     * When arguments exist they must hold BUNDLE_FILE_NAME, because the cast to String throws on a
     * missing value; with no arguments the current, empty file name is returned.
     */
    private fun getBundleArguments() : String{

        arguments?.let { bundle->
            fileName = bundle.getString(BUNDLE_FILE_NAME) as String
        }

        return fileName
    }

    private fun setImage(){

        val thumbnailRef =
            ImageReferenceUtils.getDownloadStorageRef(UploadFileSource.CHECK_IN, fileName, false)

        val progressImageRef =
            ImageReferenceUtils.getDownloadStorageRef(UploadFileSource.CHECK_IN, fileName, true)

        // Glide shows the thumbnail request's bitmap until the full image arrives; both requests
        // use glideRequestListener, so it can fire once per request.
        Glide.with(requireView().findViewById<PhotoView>(R.id.iv_progress_single))
            .asBitmap()
            .load(progressImageRef)
            .thumbnail(getRequestBuilder(requireView().findViewById<PhotoView>(R.id.iv_progress_single), thumbnailRef))
            .listener(glideRequestListener)
            .into(requireView().findViewById<PhotoView>(R.id.iv_progress_single))
    }

    /**
     * Both callbacks return false, so Glide still hands the bitmap or the error to the target;
     * resuming the parent's transition on failure as well keeps it from staying postponed.
     */
    private val glideRequestListener = object : RequestListener<Bitmap> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>?,
            isFirstResource: Boolean): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                parentFragment?.startPostponedEnterTransition()
            }
            return false
        }

        override fun onResourceReady(
            resource: Bitmap,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                parentFragment?.startPostponedEnterTransition()
            }
            return false
        }
    }

    private fun getRequestBuilder(
        imageView: ImageView,
        thumbnailUrl: StorageReference): RequestBuilder<Bitmap> {
        return Glide.with(imageView)
            .asBitmap()
            .load(thumbnailUrl)
            .listener(glideRequestListener)
    }

    companion object {
        private const val BUNDLE_FILE_NAME = "bundlePic"
        private const val STORAGE_REQUEST_CODE = 76

        /**
         * Stores the file name under BUNDLE_FILE_NAME, the key getBundleArguments reads back.
         */
        fun newInstance(pic: String): EditCheckInSingleImageFragment {
            val fragment = EditCheckInSingleImageFragment()
            val bundle = Bundle()
            bundle.putString(BUNDLE_FILE_NAME, pic)
            fragment.arguments = bundle
            return fragment
        }
    }
}
