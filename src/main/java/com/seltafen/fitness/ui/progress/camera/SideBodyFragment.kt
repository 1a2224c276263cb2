/*
 * Side-pose body fragment: viewInitialization binds the side image to the view model's side
 * picture data, starting from the male drawable, and updateView later replaces it with the women
 * or men side drawable depending on whether gender equals "Female".
 */
package com.seltafen.fitness.ui.progress.camera

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.view.camera.fragment.AbstractBodyFragment

class SideBodyFragment : AbstractBodyFragment() {

    override fun getLayoutRes(): Int {
        return com.seltafen.fitness.R.layout.fragment_side_body
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        val sideImage = requireView().findViewById<AppCompatImageView>(R.id.sideImage)
        initView(sideImage,R.drawable.men_side, viewModel.cameraSidePicLiveData, false)
    }

    override fun updateView() {
        updateView(
            requireView().findViewById(R.id.sideImage),
            if (gender == "Female") R.drawable.women_side else R.drawable.men_side
        )
    }

}
