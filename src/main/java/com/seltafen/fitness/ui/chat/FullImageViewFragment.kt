/*
 * Shows one chat image full screen and lets the user save it to local storage. The image is loaded
 * by Glide from a LocalStorageFile that pairs a local chat path with a Firebase Storage reference,
 * with a second reference loaded as the thumbnail. The download button stays hidden until the
 * reference's download URL resolves, and it is checked again when an upload-progress event reports
 * 100 percent. Saving first runs a write-permission check and then `startDownload`, which writes
 * the object to a local file. The `imageDownloading` flag keeps a second save from starting while
 * one is running.
 */
package com.seltafen.fitness.ui.chat

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.View
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.common.ChatFileUploadData
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.glide.GlideApp
import com.seltafen.fitness.support.glide.LocalStorageFile
import com.seltafen.fitness.support.utils.PermissionCheckerForFragment
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.core.PlainFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.google.firebase.storage.StorageReference
import kotlinx.android.synthetic.main.fragment_full_imageview.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FullImageViewFragment : PlainFragment(), PermissionCheckerForFragment {
    /**
     * Request code for the write-permission prompt; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private val PERMISSION_CODE = 3461
    /**
     * Set just before getFile starts and cleared in both completion listeners, so button taps and
     * permission callbacks cannot start a second download meanwhile.
     */
    private var imageDownloading: Boolean = false
    /**
     * Reference to the image in Firebase Storage, assigned in onViewCreated and used for the
     * download-URL check and for saving.
     */
    private var storageReference: StorageReference? = null
    /**
     * Instance fields used as Bundle keys; newInstance reads them from the fragment it creates, so
     * the writer and reader always use the same key strings.
     */
    private val imageBaseUrl = "imageBaseUrl"
    private val imageIdentifier = "imageIdentifier"
    private val aspectRatio = "aspectRatio"
    private val secondsInMillis = "timeInMillis"

    override fun getLayoutRes(): Int {
        return R.layout.fragment_full_imageview
    }

    companion object {
        fun newInstance(basePath : String, fileName: String, aspect : Float, timeInMillis : Long): FullImageViewFragment {
            val fragment = FullImageViewFragment()
            val args = Bundle()
            args.putString(fragment.imageBaseUrl,basePath)
            args.putString(fragment.imageIdentifier,fileName)
            args.putFloat(fragment.aspectRatio,aspect)
            args.putLong(fragment.secondsInMillis,timeInMillis)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FitnessEventBus.subscribe(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        FitnessEventBus.unSubscribe(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument becomes an empty string rather than null.
        val fileBaseUrl = requireArguments().getString(imageBaseUrl,"")
        val fileName = requireArguments().getString(imageIdentifier,"")
        val imageFile= ChatUtils.getChatImagePath(fileName)

        // The two references differ only in the boolean flag, and the second one is used only as
        // the thumbnail request.
        storageReference = ChatUtils.getDownloadStorageRef(fileName,true, UploadFileSource.CHAT,fileBaseUrl)
        val thumbnail = ChatUtils.getDownloadStorageRef(fileName,false, UploadFileSource.CHAT,fileBaseUrl)


        val fileNode=LocalStorageFile(
            imageFile,
            storageReference!!
        )

        // Glide shows the thumbnail request's result until the main bitmap has loaded.
        GlideApp.with(requireView().ivFullImage)
            .asBitmap()
            .load(fileNode)
            .thumbnail(
                GlideApp.with(requireContext()).asBitmap().load(LocalStorageFile(
                imageFile,
                thumbnail
            ))
            )
            .into(requireView().ivFullImage)

        // Keeps the download button hidden until the remote file is known to resolve.
        refreshDownloadButton()

        requireView().ivClose.setOnClickListener { activity?.onBackPressed() }
        requireView().ivDownload.setOnClickListener { downloadImage() }
    }

    /**
     * Shows the spinner instead of the download button, then asks Firebase for the download URL:
     * on success the button appears, and on failure it stays hidden, so saving is only offered for
     * an object that resolves.
     */
    private fun refreshDownloadButton() {
        requireView().ivDownload.visibility = View.INVISIBLE
        requireView().downloadButtonProgress.visibility = View.VISIBLE

        storageReference?.downloadUrl?.addOnSuccessListener {
            // Uses view?. because the task can finish after the view is destroyed, when
            // requireView would throw.
            view?.downloadButtonProgress?.visibility= View.GONE
            view?.ivDownload?.visibility = View.VISIBLE
        }?.addOnFailureListener {
            view?.downloadButtonProgress?.visibility= View.GONE
            view?.ivDownload?.visibility = View.INVISIBLE
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? HomeActivity)?.hideBottomNavigation()
    }

    override fun onDetach() {
        super.onDetach()
        (activity as? HomeActivity)?.showBottomNavigation()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CODE) {
            // After the prompt, the permission is read again instead of trusting grantResults, and
            // the imageDownloading check blocks a duplicate download.
            if (isPermissionGranted(this, writePermission) && !imageDownloading) {
                startDownload()
            } else {
                context?.showShortToast(getString(R.string.failed_permission))
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    /**
     * Listening value in chat module
     */
    fun getChatProgress(fileUploadData: ChatFileUploadData) {
        dump("FullImageViewFragment getChatUploadProgress $fileUploadData")

        // Only a finished upload re-runs the URL check, and the view check stops requireView
        // inside refreshDownloadButton from throwing.
        if(fileUploadData.uploadPercentage==100 && view != null)
            refreshDownloadButton()
    }

    fun downloadImage() {
        if (!imageDownloading) {
            // The lambda runs only once permission is already held; otherwise the outcome arrives
            // through onRequestPermissionsResult.
            checkPermissionAndExecute(this, writePermission, PERMISSION_CODE) {
                startDownload()
            }
        }
    }

    private fun startDownload() {
        if (storageReference == null) {
            showToast(getString(R.string.something_went_wrong))
            return
        }
        // The flag is set before the asynchronous getFile call, so a tap made while it runs sees
        // the download in progress.
        imageDownloading = true
        requireView().ivDownload.visibility = View.INVISIBLE
        requireView().downloadButtonProgress.visibility = View.VISIBLE
        // The local file name is taken from the storage object's name, and the !! on the next line
        // throws if no path is returned.
        val imageFilePathForDownload = ChatUtils.getImageFilePathForDownload(storageReference!!.name)
        storageReference!!.getFile(imageFilePathForDownload!!).addOnSuccessListener {
            imageDownloading = false
            // The flag is reset first, so a detached fragment is not left stuck in the downloading
            // state, and the UI and toast are skipped when there is no activity.
            activity?.let { activity ->
                view?.ivDownload?.visibility = View.VISIBLE
                view?.downloadButtonProgress?.visibility= View.GONE
                showToast(activity.getString(R.string.saved_successfully))
                ViewUtils.scanFileThroughMediaScanner(
                    activity,
                    arrayOf(imageFilePathForDownload.path)
                )
            }
        }.addOnFailureListener {
            imageDownloading = false
            activity?.let { activity ->
                view?.ivDownload?.visibility = View.VISIBLE
                view?.downloadButtonProgress?.visibility= View.GONE
                showToast(activity.getString(R.string.something_went_wrong))
            }
        }

    }

    override fun navigationBarColor() = R.color.black

    override fun statusBarColor() = R.color.black

    /**
     * Computed on first use by downloadImage or onRequestPermissionsResult.
     */
    private val writePermission: String by lazy {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
