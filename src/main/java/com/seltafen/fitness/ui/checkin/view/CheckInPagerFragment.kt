/*
 * Shows a swipeable full-screen gallery of check-in photos, with a header that gives the week and
 * the date. viewInitialization reads the parcelled ProgressFragmentBundle into imagesList, week
 * and date, fills the header, then builds the pager. The pager opens at
 * HomeActivity.currentChildPosition, a static value shared with other screens. Page selection
 * writes that value, and both the shared-element callback and the download button read it to find
 * the visible child page. On Lollipop and later, the enter transition is postponed until a child
 * page calls startPostponedEnterTransition after its image loads or fails.
 */
package com.seltafen.fitness.ui.checkin.view

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.SharedElementCallback
import androidx.fragment.app.Fragment
import androidx.transition.TransitionInflater
import androidx.viewpager.widget.ViewPager
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.models.PhotoModel
import com.seltafen.fitness.modules.checkin.models.ProgressFragmentBundle
import com.seltafen.fitness.modules.checkin.view.AbstractCheckInPagerFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.adapter.ProgressFragmentPagerAdapter
import com.github.chrisbanes.photoview.PhotoView
import kotlinx.android.synthetic.main.fragment_progress_image.*

class CheckInPagerFragment : AbstractCheckInPagerFragment(), FragmentNavigation, View.OnClickListener {

    // Replaced in getBundleArguments by a copy of the bundle's list; with no arguments it stays
    // empty and the pager has no pages.
    private var imagesList: MutableList<PhotoModel> = mutableListOf()
    private var week = ""
    private var date = ""

    private lateinit var pagerAdapter: ProgressFragmentPagerAdapter

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Must run first, because initHeaderView and setViewPager read the week, date and
        // imagesList that it fills.
        getBundleArguments()
        initHeaderView()
        setViewPager()

        //shared element transition is only available from Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            //set Shared Element Callback
            setEnterSharedElementCallback(mCallback)

            val transition = TransitionInflater.from(
                requireContext()
            ).inflateTransition(R.transition.image_shared_element_transition)

            // 200 ms.
            transition.duration = 200L
            sharedElementEnterTransition = transition

            //wait until the image is loaded before starting the transition
            postponeEnterTransition()
        }
    }

    // Only names[0] is mapped; if the current page has no view yet, nothing is added and the map
    // stays as the framework passed it.
    private val mCallback: SharedElementCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(
            names: List<String>,
            sharedElements: MutableMap<String, View>
        ) {

            //map the shared name to the image of the current page
            (pagerAdapter.instantiateItem(
                viewpager, HomeActivity.currentChildPosition
            ) as Fragment).view?.let { view ->
                sharedElements.put(
                    names[0],
                    view.findViewById<PhotoView>(R.id.iv_progress_single)
                )
            }
        }
    }

    private fun initHeaderView() {

        iv_back.setOnClickListener(this)

        iv_download.setOnClickListener(this)

        tv_week.text = week

        tv_date.text = date
    }

    private fun setViewPager() {
        this.pagerAdapter = ProgressFragmentPagerAdapter(imagesList, childFragmentManager)
        viewpager.adapter = pagerAdapter
        // Starts on the stored shared position, so the page shown matches the one the callback and
        // the download button will look up.
        viewpager.currentItem = HomeActivity.currentChildPosition
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            //keep track of the page being shown
            override fun onPageSelected(position: Int) {
                // Keeps the shared index in step with the visible page; otherwise download would
                // act on a stale page.
                HomeActivity.currentChildPosition = position
            }
        })
    }

    companion object {

        /**
         * The key "bundleProgressActivity" must match the one getBundleArguments reads back.
         */
        fun newInstance(bundleArgs: ProgressFragmentBundle): CheckInPagerFragment {
            val args = Bundle()
            args.putParcelable("bundleProgressActivity", bundleArgs)
            val fragment = CheckInPagerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private fun getBundleArguments() {
        arguments?.let {
            val progressBundle =
                it.getParcelable<ProgressFragmentBundle>("bundleProgressActivity")
            progressBundle?.let { progressData ->
                imagesList = progressData.imagesList.toMutableList()
                week = progressData.week ?: ""
                date = progressData.date ?: ""
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_progress_image

    override fun navigationBarColor() = R.color.black

    override fun statusBarColor() = R.color.black

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> activity?.onBackPressed()

            // The cast requires the adapter's pages to be CheckInSingleImageFragment instances;
            // any other type throws ClassCastException.
            R.id.iv_download -> {
                (pagerAdapter.instantiateItem(
                    viewpager, HomeActivity.currentChildPosition
                ) as CheckInSingleImageFragment).downloadImage()
            }
        }
    }
}
