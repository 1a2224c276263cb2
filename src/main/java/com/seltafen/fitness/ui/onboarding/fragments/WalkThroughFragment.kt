/*
 * Shows one page of the onboarding walk-through, chosen by an index passed in when the fragment is
 * created. newInstance stores that index in the arguments bundle. When the view is initialised,
 * setupView reads the index back and fills the image, title and subtitle from the resources for
 * that page.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.WalkThroughViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

class WalkThroughFragment : BaseFragment<WalkThroughViewModel>() {

    override fun getLayoutRes(): Int = R.layout.fragment_walk_through
    /**
     * The view model comes from Koin and is handed to BaseFragment through the overridden
     * viewModel property.
     */
    private val walkThroughViewModel: WalkThroughViewModel by viewModel()
    override val viewModel: WalkThroughViewModel get() = walkThroughViewModel

    /**
     * setupView uses requireView, so it can only run once the view exists, and it runs after the
     * base setup.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupView()
    }

    companion object {
        /**
         * The key written here must match the one setupView reads; pages are numbered 0 to 2.
         */
        fun newInstance(currentFragmentIndex: Int): WalkThroughFragment {
            return WalkThroughFragment().apply {
                val bundle = Bundle()
                bundle.putInt("currentFragmentIndex", currentFragmentIndex)
                arguments = bundle
            }
        }
    }

    private fun setupView() {
        // With no arguments the safe call yields null and no branch matches, so the layout keeps
        // its inflated content. A missing key falls back to 0, the first page. Any index other
        // than 0, 1 or 2 also leaves the layout unchanged.
        when (arguments?.getInt("currentFragmentIndex", 0)) {
            0 -> {
                requireView().findViewById<AppCompatImageView>(R.id.ivWalkThroughImage).setImageDrawable(resources.getDrawable(R.drawable.ic_walk_through_1))
                requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = getString(R.string.walk_through_title_1)
                requireView().findViewById<AppCompatTextView>(R.id.tvSubTitle).text = getString(R.string.walk_through_sub_title_1)
            }
            1 -> {
                requireView().findViewById<AppCompatImageView>(R.id.ivWalkThroughImage).setImageDrawable(resources.getDrawable(R.drawable.ic_walk_through_2))
                requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = getString(R.string.walk_through_title_2)
                requireView().findViewById<AppCompatTextView>(R.id.tvSubTitle).text = getString(R.string.walk_through_sub_title_2)
            }
            2 -> {
                requireView().findViewById<AppCompatImageView>(R.id.ivWalkThroughImage).setImageDrawable(resources.getDrawable(R.drawable.ic_walk_through_3))
                requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = getString(R.string.walk_through_title_3)
                requireView().findViewById<AppCompatTextView>(R.id.tvSubTitle).text = getString(R.string.walk_through_sub_title_3)
            }
        }
    }
}
