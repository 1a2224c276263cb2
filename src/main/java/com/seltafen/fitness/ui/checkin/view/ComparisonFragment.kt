/*
 * Shows a side-by-side comparison of two check-ins: before and after dates, swipeable photo pairs
 * and a list of measurement rows. onViewCreated reads the argument list, wires click listeners and
 * the RecyclerView, then asks the shared viewModel for data and observes its LiveData. Each
 * comparisonLiveData emission fills the measurement adapter, the date titles and the photo pager,
 * while errorLiveData can swap in an error layout after a delay. Tapping either date side opens a
 * check-in picker as target fragment, and its result, received in onActivityResult, requests new
 * left and right data, which comes back through the same observers.
 */
package com.seltafen.fitness.ui.checkin.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.models.ComparePhotosModel
import com.seltafen.fitness.modules.checkin.models.ComparisonValueModel
import com.seltafen.fitness.modules.checkin.view.AbstractComparisonFragment
import com.seltafen.fitness.modules.progress.model.ProgressionMeasurementModel
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.checkin.adapter.ComparisonMeasurementAdapter
import com.seltafen.fitness.ui.checkin.adapter.PhotoComparisonPagerAdapter
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.repository.util.AnalyticsUtils
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ComparisonFragment : AbstractComparisonFragment(), FragmentNavigation, View.OnClickListener,
    ComparisonMeasurementAdapter.CellClickListener {

    /**
     * Keyed by "before" and "after"; replaced on every comparison emission by setViewData and read
     * later by the click handlers to pass the current dates to the picker. It stays empty until
     * the first emission, so date lookups before then give null.
     */
    private var photosMap: HashMap<String, ComparePhotosModel> = HashMap()
    private lateinit var vpAdapter: PhotoComparisonPagerAdapter
    /**
     * Built at construction with this fragment as its cell listener; it is attached to the
     * RecyclerView in setAdapter and fed by the comparison observer.
     */
    private var checkInAdapter = ComparisonMeasurementAdapter(this)
    private val homeViewModel: HomeActivityViewModel by sharedViewModel()
    /**
     * Set true on each error and back to false on each successful emission; the delayed error
     * display checks it, so a success arriving within the delay keeps the error layout hidden.
     */
    var isErrorOccurred = false

    companion object {
        const val MEASUREMENT_LIST = "measurement_list"

        /**
         * Stores the list as a serialized array under MEASUREMENT_LIST; setupView reads it back
         * into mMeasurementList.
         */
        fun newInstance(measurement: List<ProgressionMeasurementModel>): ComparisonFragment {
            val fragment = ComparisonFragment()
            val bundle = Bundle()
            bundle.putSerializable(MEASUREMENT_LIST, measurement.toTypedArray())
            fragment.arguments = bundle
            return fragment
        }
    }

    private var mMeasurementList: MutableList<ProgressionMeasurementModel>? = null


    override fun getLayoutRes(): Int {
        return R.layout.fragment_comparison
    }

    /**
     * setupView shows the progress bar before the observers can hide it, and the adapter is
     * attached before the observers are registered, so data delivered at once on observe has a
     * list to land in.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        setListeners()
        setAdapter()
        setupViewModelObserver()
    }

    /**
     * The as? cast skips hiding the bottom navigation when the host is not a HomeActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? HomeActivity)?.hideBottomNavigation()
    }

    private fun setupViewModelObserver() {
        // Starts loading; results arrive only through the observers registered below.
        viewModel.getCheckInData()
        viewModel.comparisonLiveDataRightCheckIn.observe(viewLifecycleOwner) {
        }
        viewModel.getCheckInAggregateData()?.observe(viewLifecycleOwner) {
        }
        AnalyticsUtils.logEvent("screen_view", hashMapOf("screen_name" to "progress"))
        viewModel.comparisonLiveData.observe(viewLifecycleOwner) {
            // A successful emission clears the error flag, hides the error layout and spinner, and
            // shows the date row.
            isErrorOccurred = false
            requireView().findViewById<View>(R.id.layout_error).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layout_date).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            checkInAdapter.setData(it.measurementList)
            setViewData(it.photosMap)
            setViewPagerData(it.photosMap)
            // The analytics event sends the before and after dates, each falling back to an empty
            // string when that side is missing.
            val before = it.photosMap["before"]
            val after = it.photosMap["after"]
            AnalyticsUtils.logEvent(
                "progress_comparison_screen", hashMapOf(
                    "startDate" to (before?.date ?: ""),
                    "endDate" to (after?.date ?: ""),
                    "start_date" to ""
                )
            )
        }
        // The emitted value is a Boolean, and only true leads to the error layout.
        viewModel.errorLiveData.observe(viewLifecycleOwner) {
            isErrorOccurred = true
            // Show the error layout only if the error still stands after a short delay
            CoroutineScope(Dispatchers.Main).launch {
                delay(1000)
                // After 1000 ms, the error layout appears only if the fragment is still visible,
                // no success has cleared the flag in the meantime, and the emitted value was true.
                if (isVisible && isErrorOccurred) if (it) {
                    requireView().findViewById<ConstraintLayout>(R.id.layout_date)?.visibility = View.GONE
                    requireView().findViewById<View>(R.id.layout_error)?.visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                }
            }
        }
    }

    private fun setupView() {

        (arguments?.getSerializable(MEASUREMENT_LIST) as? Array<ProgressionMeasurementModel>)?.let {
            mMeasurementList = it.toMutableList()
        }
        setTabHeadingAsPerFireBase()
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    private fun setViewData(photosMap: HashMap<String, ComparePhotosModel>) {
        this.photosMap = photosMap
        // Input and output patterns are both "dd MMM yyyy", so the stored date is reformatted in
        // the same shape; a missing "before" entry passes null to the helper.
        val beforeDate = DateHelper.formatDate(
            "dd MMM yyyy", "dd MMM yyyy", this.photosMap["before"]?.date
        )

        requireView().findViewById<AppCompatTextView>(R.id.tv_title_left).text = beforeDate

        val afterDate = DateHelper.formatDate(
            "dd MMM yyyy", "dd MMM yyyy", this.photosMap["after"]?.date
        )

        requireView().findViewById<AppCompatTextView>(R.id.tv_title_right).text = afterDate
    }

    private fun setViewPagerData(photosMap: HashMap<String, ComparePhotosModel>) {
        requireView().findViewById<TabLayout>(R.id.tl_dots)
            .setupWithViewPager(requireView().findViewById(R.id.vp_photos))
        // The limit equals the map size, so with "before" and "after" entries the pager keeps two
        // pages on each side alive.
        requireView().findViewById<ViewPager>(R.id.vp_photos).offscreenPageLimit =
            photosMap.size


        // A new adapter is built on every emission from that emission's map.
        vpAdapter = PhotoComparisonPagerAdapter(5645, childFragmentManager, photosMap)
        requireView().findViewById<ViewPager>(R.id.vp_photos)
            .setAdapter(vpAdapter)

        // The listener is reassigned on each emission and captures that emission's photosMap.
        requireView().findViewById<CardView>(R.id.cv_share_progress).setSafeOnClickListener {
            val curSelectedIndex =
                requireView().findViewById<ViewPager>(R.id.vp_photos).currentItem
            // Sharing proceeds only when both the before and after image lists have an entry at
            // the current page index and both entries carry photoData; for example, at index 1
            // with a before list of size 1 the size check fails and the toast is shown.
            if ((photosMap["before"]?.imageList?.size
                    ?: 0) > curSelectedIndex && (photosMap["before"]?.imageList?.get(
                    curSelectedIndex
                )?.photoData != null) && (photosMap["after"]?.imageList?.size
                    ?: 0) > curSelectedIndex && (photosMap["after"]?.imageList?.get(
                    curSelectedIndex
                )?.photoData != null)
            ) {

                startFragment(
                    activity as BaseActivity<*>, R.id.fl_content, CheckInShareFragment.newInstance(
                        requireView().findViewById<ViewPager>(R.id.vp_photos).currentItem, photosMap
                    )
                )
            } else showToast(getString(com.seltafen.fitness.ui.R.string.progression_image_compare_image_missing))
        }

        // The pager and the share card are shown only when the adapter reports a non-zero size.
        Visibility(
            vpAdapter.getSize() != 0,
            requireView().findViewById<ViewPager>(R.id.vp_photos),
            requireView().findViewById<CardView>(R.id.cv_share_progress)
        )
    }


    private fun setAdapter() {
        // Nested scrolling is off so the list scrolls together with its parent instead of on its
        // own.
        requireView().findViewById<RecyclerView>(R.id.rv_values).isNestedScrollingEnabled =
            false
        requireView().findViewById<RecyclerView>(R.id.rv_values).layoutManager =
            LinearLayoutManager(
                context, LinearLayoutManager.VERTICAL, false
            )
        requireView().findViewById<RecyclerView>(R.id.rv_values).adapter =
            checkInAdapter
    }


    private fun setListeners() {
        // Both date containers route taps to onClick, which opens the check-in picker.
        requireView().findViewById<ConstraintLayout>(R.id.left_container)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.right_container)
            .setOnClickListener(this)

        // The back arrow is handled here directly rather than through onClick.
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setSafeOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun setTabHeadingAsPerFireBase() {
        val headerStr = resources.getString(com.seltafen.fitness.ui.R.string.compare)
        requireView().findViewById<AppCompatTextView>(R.id.tv_header_title).text = headerStr
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            com.dgates.app.R.id.iv_back -> {
                activity?.onBackPressed()
            }

            com.dgates.app.R.id.iv_end -> {
                startFragment(
                    activity as BaseActivity<*>, R.id.fl_content, CheckInDetailFragment(), false
                )
            }

            R.id.view_left, com.dgates.app.R.id.left_container -> {
                // The picker receives both current dates reformatted from "dd MMM yyyy" to
                // "yyyyMMdd", or an empty string when formatting yields null.
                val fragment = SelectCheckInFragment.newInstance(
                    DateHelper.formatDate(
                        "dd MMM yyyy", "yyyyMMdd",
                        photosMap["before"]?.date
                    ) ?: "", DateHelper.formatDate(
                        "dd MMM yyyy", "yyyyMMdd", photosMap["after"]?.date
                    ) ?: ""
                )
                // 30952 is the request code that onActivityResult matches to handle the picker's
                // result.
                fragment.setTargetFragment(this, 30952)
                startFragment(
                    activity as BaseActivity<*>,
                    R.id.fl_content,
                    fragment,
                    withAnimation = true
                )
            }

            // Same as the left branch: both dates are passed whichever side was tapped.
            R.id.view_right, com.dgates.app.R.id.right_container -> {
                val fragment = SelectCheckInFragment.newInstance(
                    DateHelper.formatDate(
                        "dd MMM yyyy", "yyyyMMdd",
                        photosMap["before"]?.date
                    ) ?: "", DateHelper.formatDate(
                        "dd MMM yyyy", "yyyyMMdd", photosMap["after"]?.date
                    ) ?: ""
                )
                fragment.setTargetFragment(this, 30952)
                startFragment(
                    activity as BaseActivity<*>,
                    R.id.fl_content,
                    fragment,
                    withAnimation = true
                )
            }

            else -> {}
        }
    }


    /**
     * Only RESULT_OK with request code 30952 is handled; both date extras may be null, and the
     * left and right requests answer through the observers set up in setupViewModelObserver.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 30952) {
                val selectedDateBefore = data?.getStringExtra("selectedDateBefore")
                val selectedDateAfter = data?.getStringExtra("selectedDateAfter")
                viewModel.getLeftCheckInData(selectedDateBefore)
                viewModel.getRightCheckInData(selectedDateAfter)
            }
        }
    }

    override fun onCellClick(comparisonModel: ComparisonValueModel) {

    }

}
