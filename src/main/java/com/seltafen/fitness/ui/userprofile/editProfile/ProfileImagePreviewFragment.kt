/*
 * Shows a full-screen preview of a locally stored profile image and lets the user confirm or
 * cancel it. getInstance stores the file name in the arguments, and onViewCreated reads it back,
 * turns it into a local path and loads the image. Confirming posts an UploadProfilePic event with
 * the bare file name and pops this fragment. Closing only navigates back.
 */
package com.seltafen.fitness.ui.userprofile.editProfile

import android.os.Bundle
import android.view.View
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.utils.UserProfileUtils
import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractProfileImagePreviewFragment
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.UploadProfilePic
import com.seltafen.fitness.support.extension.loadImageWithAspect
import kotlinx.android.synthetic.main.fragment_image_preview.*

class ProfileImagePreviewFragment : AbstractProfileImagePreviewFragment() {

    companion object {
        /**
         * This key stores the file name in the arguments bundle.
         */
        private const val imagePath = "imagePath"

        fun getInstance(
            fileName: String
        ): ProfileImagePreviewFragment {
            val args = Bundle()
            val fragment =
                ProfileImagePreviewFragment()
            args.putString(imagePath, fileName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_image_preview
    }

    override fun showImagePreview(destinationPath: String) {
        ivImagePreview.loadImageWithAspect(destinationPath)
    }

    override fun statusBarColor(): Int {
        return R.color.black
    }
 override fun navigationBarColor(): Int {
        return R.color.black
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was not built through getInstance, because the argument would
        // then be missing.
        val fileName = requireArguments().getString(imagePath)!!
        showImagePreview(UserProfileUtils.getLocalFilePath(fileName))
        ivSend.setOnClickListener {
            // The event carries the file name, not the resolved local path.
            FitnessEventBus.postEvent(UploadProfilePic(fileName))
            parentFragmentManager.popBackStack()
        }
        ivClose.setOnClickListener {
            activity?.onBackPressed()
        }
    }
}
