/*
 * Displays a single image whose URL travels in the fragment arguments. instance() stores the URL
 * under KEY_IMAGE_URL, and viewInitialization reads it back, passes it through optimizedImageUrl
 * and loads it into imageIv with a large placeholder.
 */
package com.seltafen.fitness.intro.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroViewModel
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ImageItemFragment : BaseFragment<IntroViewModel>() {

  override val viewModel by sharedViewModel<IntroViewModel>()

  companion object {
    const val KEY_IMAGE_URL = "key_image_url"
    // A null url is stored as-is; getString then yields null and viewInitialization loads nothing.
    fun instance(url: String?): ImageItemFragment {
      val bundle = Bundle()
      bundle.putString(KEY_IMAGE_URL, url)
      val fragment = ImageItemFragment()
      fragment.arguments = bundle
      return fragment
    }
  }

  override fun getLayoutRes(): Int {
    return R.layout.fragment_transformation_image
  }

  override fun viewInitialization(view: View) {
    super.viewInitialization(view)
    // Arguments survive fragment re-creation, so the image is reloaded from the same URL after a
    // configuration change.
    arguments?.getString(KEY_IMAGE_URL)?.let { url ->
      requireView().findViewById<AppCompatImageView>(R.id.imageIv).loadImagePlaceHolder(
        optimizedImageUrl(url),
        R.drawable.ic_placeholder_big
      )
    }
  }
}
