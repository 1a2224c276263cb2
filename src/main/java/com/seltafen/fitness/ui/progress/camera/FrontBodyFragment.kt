/*
 * Front-pose body fragment: it binds the front image to the view model's front picture data,
 * passing true as initView's last argument where the back and side fragments pass false, and
 * updateView picks the female front drawable only when gender equals "Female".
 */
package com.seltafen.fitness.ui.progress.camera

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.view.camera.fragment.AbstractBodyFragment

class FrontBodyFragment : AbstractBodyFragment() {

    override fun getLayoutRes(): Int {
        return R.layout.fragment_front_body
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        val frontImage = requireView().findViewById<AppCompatImageView>(R.id.frontImage)
        initView(frontImage,R.drawable.men_front, viewModel.cameraFrontPicLiveData, true)
    }

    override fun updateView() {
        updateView(
            requireView().findViewById(R.id.frontImage),
            if (gender == "Female") R.drawable.women_front else R.drawable.men_front
        )
    }
}
