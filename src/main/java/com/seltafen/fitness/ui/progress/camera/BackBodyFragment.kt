/*
 * Shows the back-pose body image and ties it to the view model's back picture data.
 * viewInitialization passes the image to the base class's initView, starting from the male
 * drawable. It then shows or hides the image whenever the view model's back-position grid-line
 * flag changes. updateView swaps in the female drawable when gender equals "Female" and the male
 * one for any other value, including null.
 */
package com.seltafen.fitness.ui.progress.camera

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.view.camera.fragment.AbstractBodyFragment
import com.seltafen.fitness.support.utils.Visibility

class BackBodyFragment : AbstractBodyFragment() {

    override fun getLayoutRes(): Int {
        return com.seltafen.fitness.R.layout.fragment_back_body
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // requireView() throws if the view is gone, so this runs only after the fragment's view
        // has been created.
        val backImage = requireView().findViewById<AppCompatImageView>(R.id.backImage)
        initView(
            backImage,
            R.drawable.men_back,
            viewModel.cameraBackPicLiveData,
            false
        )
        viewModel.getVisibilityBodyGridLineInBackPositionCameraPreview()
            .observe(this) { isVisible ->
                controlBodyViewVisibility(isVisible)
            }
    }

    private fun controlBodyViewVisibility(isVisible: Boolean) {
        Visibility(isVisible, requireView().findViewById<AppCompatImageView>(R.id.backImage))
    }

    override fun navigationBarColor(): Int {
        return R.color.black
    }

    override fun statusBarColor(): Int {
        return R.color.black
    }

    override fun updateView() {
        updateView(
            requireView().findViewById(R.id.backImage),
            if (gender == "Female") R.drawable.women_back else R.drawable.men_back
        )
    }

}
