/*
 * Hosts a ViewPager2 of exercise progression pages with a tab strip above it, all set up from
 * viewInitialization. setupView prepares the shared header, showing the title and back icon and
 * hiding the end icon, and then builds the pager. The pager adapter is created with this fragment
 * and also supplies the tab titles through the mediator. Swiping is turned off, so the page
 * changes only when a tab is selected, and back is passed to the activity.
 */
package com.seltafen.fitness.ui.progress.progression

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.view.AbstractExerciseProgressionPagerFragment
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.adapter.ExerciseProgressionPagerAdapter
import com.google.android.material.tabs.TabLayoutMediator

class ExerciseProgressionPagerFragment : AbstractExerciseProgressionPagerFragment(),
    FragmentNavigation {

    /**
     * Recreated each time setupViewPager runs; the tab title lambda reads it, so a null value
     * gives tabs with null text.
     */
    private var mPagerAdapter: ExerciseProgressionPagerAdapter? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_exercise_progression_pager
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.hideBottomNavigation()
        setupView()
        setupListener()
    }

    private fun setupListener() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setSafeOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun setupView() {
        requireView().findViewById<AppCompatTextView>(R.id.tv_title).isVisible = true
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).isVisible = true
        // The end icon is hidden, but it still gets the add drawable on the next line.
        requireView().findViewById<AppCompatImageView>(R.id.iv_end).isVisible = false
        requireView().findViewById<AppCompatImageView>(R.id.iv_end).setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(), R.drawable.ic_progress_add
            )
        )
        requireView().findViewById<AppCompatTextView>(R.id.tv_title)
            .text = getString(com.seltafen.fitness.ui.R.string.title_progression)
        setupViewPager()
    }

    private fun setupViewPager() {
        mPagerAdapter = ExerciseProgressionPagerAdapter(this)
        // With user input off, page changes come only from tab selection through
        // TabLayoutMediator.
        requireView().findViewById<ViewPager2>(R.id.vp_exercise).isUserInputEnabled = false
        // Keeps one page on each side of the current one alive.
        requireView().findViewById<ViewPager2>(R.id.vp_exercise).offscreenPageLimit = 1
        requireView().findViewById<ViewPager2>(R.id.vp_exercise).adapter = mPagerAdapter

        // attach() needs the adapter already set on the pager, or it throws IllegalStateException,
        // so the mediator must come after the adapter assignment above. The lambda runs once for
        // each position to label its tab.
        TabLayoutMediator(
            requireView().findViewById(R.id.tabLayout),
            requireView().findViewById(R.id.vp_exercise)
        ) { tab, position ->
            tab.text = mPagerAdapter?.getTabTitle(position)
        }.attach()
    }

    companion object {
        fun newInstance(): ExerciseProgressionPagerFragment {
            return ExerciseProgressionPagerFragment()
        }
    }
}
