/*
 * Shows one trainer image whose URL arrives through the fragment arguments; instance builds the
 * fragment and viewInitialization loads the image into imageIv.
 */
package com.seltafen.fitness.profile

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.core.BaseFragment

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TrainerImageFragment : BaseFragment<TrainerProfileViewModel>() {

    companion object {
        const val KEY_IMAGE_URL = "key_image_url"

        /**
         * Keeps the URL in the arguments bundle so it survives the fragment being recreated; a
         * null URL leaves the image unloaded.
         */
        fun instance(url: String?): TrainerImageFragment {
            val fragment = TrainerImageFragment()
            val bundle = Bundle()
            bundle.putString(KEY_IMAGE_URL, url)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Scoped to the host activity, so this fragment shares one TrainerProfileViewModel with
     * sibling fragments.
     */
    override val viewModel: TrainerProfileViewModel by sharedViewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        arguments?.getString(KEY_IMAGE_URL)?.let {
            val imageIv = this.requireView().findViewById<AppCompatImageView>(R.id.imageIv)
            // The URL goes through optimizedImageUrl first, with ic_placeholder_big passed as the
            // placeholder.
            imageIv.loadImagePlaceHolder(optimizedImageUrl(it), R.drawable.ic_placeholder_big)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_trainer_image
    }
}
