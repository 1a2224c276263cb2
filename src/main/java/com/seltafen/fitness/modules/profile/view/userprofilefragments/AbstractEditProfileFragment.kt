/*
 * Drives an edit-profile screen: when the view is prepared it requests the profile details and
 * observes the list, error and update streams, passing each to an abstract hook. chooseImage
 * checks the storage permission and opens a system chooser. A successful pick is compressed in a
 * coroutine, named and encoded for the view model, and previewed. The fragment also listens on
 * FitnessEventBus for UploadProfilePic events, which start an upload through the subclass, and for
 * upload progress, which goes to the view model.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.core.app.ActivityCompat

import com.seltafen.fitness.modules.profile.utils.UserProfileUtils
import com.seltafen.fitness.modules.profile.viewmodel.EditProfileViewModel
import com.seltafen.fitness.support.common.FileUploadData
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.UploadProfilePic
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeFragment
import com.seltafen.fitness.support.utils.PermissionCheckerForFragment
import com.seltafen.repository.util.AnalyticsUtils
import com.google.firebase.storage.StorageReference

import java.io.File
import java.util.UUID

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractEditProfileFragment : BaseScopeFragment<EditProfileViewModel>(),
    PermissionCheckerForFragment {

    override val viewModel by viewModel<EditProfileViewModel>()

    /**
     * These request codes keep the activity result (110) apart from the permission result (111),
     * and both are matched in the callbacks below.
     */
    private val GALLERY_REQUEST_CODE = 110
    private val GALLERY_PERMISSION_REQUEST_CODE = 111

    // Permission requested before opening the gallery
    private val writePermission by lazy {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    }

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        viewModel.getEditProfileDetails()
        observeDataChange()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription is made in onCreate and released in onDestroy, so events still arrive
        // while the view is being recreated. The two calls must stay paired.
        FitnessEventBus.subscribe(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        FitnessEventBus.unSubscribe(this)
    }

    /**
     * Runs on the main thread. An event with a null fileName is dropped and no loader is shown.
     * For a name such as abc.jpg, the storage reference comes from the PROFILE source, the local
     * path comes from UserProfileUtils, and the upload is stamped with the current date in
     * ddMMyyyy HH:mm:ss form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun isUploadProfilePic(uploadProfilePic: UploadProfilePic) {
        val fileName = uploadProfilePic.fileName
        if (fileName != null) {
            showLoader()
            val storageReference =
                ImageReferenceUtils.getUploadStorageRef(
                    UploadFileSource.PROFILE,
                    fileName
                )
            val filePath = Uri.fromFile(File(UserProfileUtils.getLocalFilePath(fileName)))

            uploadFile(storageReference, filePath, DateHelper.getCurrentDate("ddMMyyyy HH:mm:ss"))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getImageUploadProgress(fileUploadData: FileUploadData) {
        // Progress events are passed on as received, and the view model decides how they are
        // shown.
        viewModel.updateImageProgress(fileUploadData)
    }

    private fun observeDataChange() {
        viewModel.profileListLiveData.observe(viewLifecycleOwner) { result ->
            when (result) {
                is DataState.Success<*> -> {
                    onGetProfileListResponse(result.data as List<Cell>)
                }

                is DataState.Failure<*> -> {
                    onError(result.errorMessage)
                }
            }
        }

        // Every emission here shows the same fixed message, and the emitted value is not read.
        viewModel.errorLiveData.observe(viewLifecycleOwner) {
            onError(getString(R.string.toast_enter_atleast_one_value))
        }

        viewModel.updateLiveData.observe(viewLifecycleOwner) { isSuccess ->
            onApiResponse(isSuccess)
        }
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(
            Intent.createChooser(
                intent,
                getString(R.string.select_media)
            ), GALLERY_REQUEST_CODE
        )
    }

    fun chooseImage() {
        // The block opens the gallery. The answer to a permission request under
        // GALLERY_PERMISSION_REQUEST_CODE is also handled in onRequestPermissionsResult.
        checkPermissionAndExecute(
            this,
            writePermission,
            GALLERY_PERMISSION_REQUEST_CODE
        ) {
            openGallery()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == GALLERY_PERMISSION_REQUEST_CODE) {
            // The grant is checked again here rather than read from grantResults, so a denial does
            // nothing.
            if (ActivityCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                openGallery()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, a null intent or an intent without a data Uri ends here with no
        // change.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_REQUEST_CODE) {
                if (data != null) {
                    val fileUri = data.data
                    if (fileUri != null) {
                        compressAndSendFile(fileUri)
                    }
                }
            }
        }
    }

    private fun compressAndSendFile(fileUri: Uri) {
        // If FileUtils.getPath cannot resolve the Uri, the whole update is skipped.
        launch {
            val filePath = FileUtils.getPath(fileUri)
            if (filePath != null) {
                // The new name is the random UUID followed by the extension that getExtensionType
                // returns. getLocalFilePath resolves that same name when an UploadProfilePic event
                // carries it.
                val uuid = UUID.randomUUID().toString()
                val mimeType = FileUtils.getMimeType(fileUri)
                val fileExtension = FileUtils.getExtensionType(mimeType)
                // The image format is chosen from the MIME type, and the output is written to the
                // local path built from the new name.
                val compressedFile = ImageCompressionUtil.compressImage(
                    File(filePath),
                    FileUtils.getBitmapCompressFormat(mimeType),
                    1920f,
                    80,
                    UserProfileUtils.getLocalFilePath(uuid.plus(fileExtension))
                )
                // The view model receives the new name together with an encoding of the originally
                // picked Uri, not of the compressed file.
                viewModel.setProfilePic(
                    EditProfileViewModel.ProfilePic(
                        uuid + fileExtension,
                        ImageCompressionUtil.encode(fileUri)
                    )
                )

                // The preview uses the compressed file's name.
                showPreview(compressedFile.file.name)
                AnalyticsUtils.logEvent("me_profile_dp_updated")
            }
        }
    }

    abstract fun onApiResponse(success: Boolean)

    abstract fun onError(errorMessage: String)

    abstract fun onGetProfileListResponse(list: List<Cell>)

    abstract fun uploadFile(storageReference: StorageReference, uri: Uri, date: String)

    abstract fun showLoader()

    abstract fun showPreview(fileName: String)
}
