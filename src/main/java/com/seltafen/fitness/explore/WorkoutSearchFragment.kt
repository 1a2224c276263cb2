/*
 * Lets the user search workouts by typing in a field and shows the results in a list that asks for
 * more items when scrolled to its end. viewInitialization hides the bottom navigation, then sets
 * up the view, the input listeners and the observers in that order. The keyboard search action
 * calls the view model's searchData, and reaching the bottom of the list calls fetchData. The view
 * model answers through loader and mCellListLive, which toggle the progress bar and switch between
 * the result list and an empty-results panel. Tapping a cell opens a workout detail screen, or,
 * when the current user's explore content is locked, either a purchase screen or a
 * pending-activation popup.
 */
package com.seltafen.fitness.explore

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreFavoriteAdapter
import com.seltafen.fitness.explore.cell.ExploreFavoriteCell
import com.seltafen.fitness.explore.viewmodel.WorkoutSearchViewModel
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.util.AnalyticsUtils

import org.koin.androidx.viewmodel.ext.android.viewModel

class WorkoutSearchFragment : BaseFragment<WorkoutSearchViewModel>(), FragmentNavigation,
    ExploreFavoriteAdapter.ExploreCellClickListener {

    companion object {
        const val EXPLORE_TYPE = "explore_type"

        /**
         * The type is stored in the arguments bundle under EXPLORE_TYPE so it is kept if the
         * fragment is re-created. setupView reads it back and hands it to the view model.
         */
        fun newInstance(type: String): WorkoutSearchFragment {
            val fragment = WorkoutSearchFragment()
            val bundle = Bundle()
            bundle.putString(EXPLORE_TYPE, type)
            fragment.arguments = bundle
            return fragment
        }
    }

    var mAdapter: ExploreFavoriteAdapter? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_explore_search
    }

    override fun statusBarColor(): Int {
        return R.color.title_view_background
    }


    override val viewModel: WorkoutSearchViewModel by viewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // hide bottom navigation
        (activity as? HomeActivity)?.hideBottomNavigation()
        // setupView has to run before setupViewModelObserver, because the cell-list observer
        // writes to mAdapter and setupRecyclerView creates that adapter.
        setupView()
        setupListener()
        setupViewModelObserver()
    }

    private fun setupView() {

        // If the argument is missing, setExploreData is not called at all.
        arguments?.getString(EXPLORE_TYPE)?.let { viewModel.setExploreData(it) }
        setupRecyclerView()
        requireView().findViewById<AppCompatTextView>(R.id.tvHeaderText).text =
            getString(R.string.searchWorkouts)
    }

    private fun setupListener() {
        requireView().findViewById<AppCompatEditText>(R.id.etSearch)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The clear button depends on whether the field has text. Typing "a" passes
                    // true, and deleting back to nothing passes false.
                    Visibility(
                        !s.isNullOrEmpty(),
                        requireView().findViewById<AppCompatImageView>(R.id.closeSearch)
                    )
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        requireView().findViewById<AppCompatImageView>(R.id.closeSearch).setSafeOnClickListener {
            // Clearing the text goes through onTextChanged above, which hides this button again.
            // It does not start a new search, because only the search action below does that.
            requireView().findViewById<AppCompatEditText>(R.id.etSearch).setText("")
        }

        requireView().findViewById<AppCompatEditText>(R.id.etSearch)
            .setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    viewModel.searchData(v?.text.toString())
                    KeyboardUtil.hideKeyboard(requireActivity())
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false;
            }

        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setSafeOnClickListener {
            activity?.onBackPressed()
        }

    }

    private fun setupViewModelObserver() {
        viewModel.loader.observe(viewLifecycleOwner, EventObserver {
            // The loader value sets the progress bar's visibility directly.
            Visibility(it, requireView().findViewById<ProgressBar>(R.id.loader))
        })
        viewModel.mCellListLive.observe(
            viewLifecycleOwner,
            EventObserver<List<ExploreFavoriteCell>> {
                // Every list goes to the adapter, including an empty one. After that, an empty
                // list switches to the no-results panel, and a non-empty list hides the state
                // panel and shows the list.
                mAdapter?.updateItems(it)

                if (it.isEmpty()) {
                    noResultState()
                } else {
                    Visibility(false, requireView().findViewById<View>(R.id.includeSearchState))
                    Visibility(true, requireView().findViewById<RecyclerView>(R.id.rv))
                }
            })
    }

    private fun showLoadingState(it: Boolean) {
        Visibility(it, requireView().findViewById<View>(R.id.includeSearchState))
        Visibility(!it, requireView().findViewById<RecyclerView>(R.id.rv))
        requireView().findViewById<View>(R.id.includeSearchState).findViewById<AppCompatImageView>(
            R.id.iv_error
        ).setImageResource(R.drawable.ic_search_glass)
        requireView().findViewById<View>(R.id.includeSearchState).findViewById<AppCompatTextView>(
            R.id.tv_title
        )
            .text = getString(R.string.searching)
        requireView().findViewById<View>(R.id.includeSearchState).findViewById<AppCompatTextView>(
            R.id.tv_subtitle
        )
            .text = ""
    }

    /**
     * Reuses the included state panel to show the no-results image and title with a blank
     * subtitle, and hides the result list.
     */
    private fun noResultState() {

        Visibility(true, requireView().findViewById<View>(R.id.includeSearchState))
        Visibility(false, requireView().findViewById<RecyclerView>(R.id.rv))
        requireView().findViewById<View>(R.id.includeSearchState)
            .findViewById<AppCompatImageView>(R.id.iv_error)
            .setImageResource(R.drawable.ic_no_results)
        requireView().findViewById<View>(R.id.includeSearchState)
            .findViewById<AppCompatTextView>(R.id.tv_title).text =
            getString(R.string.noSearchResultsTitle)
        requireView().findViewById<View>(R.id.includeSearchState)
            .findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
            ""
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager =
            LinearLayoutManager(requireView().findViewById<RecyclerView>(R.id.rv).context)
        requireView().findViewById<RecyclerView>(R.id.rv).addItemDecoration(
            DividerItemDecoration(
                requireView().findViewById<RecyclerView>(R.id.rv).context,
                LinearLayoutManager.VERTICAL
            )
        )
        // The locked flag is read once, when the adapter is built. With no current user it
        // defaults to false, which means unlocked.
        mAdapter =
            ExploreFavoriteAdapter(
                this,
                UserRepository.getCurrentUser()?.isExploreLocked() ?: false
            )
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.rv).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false once the list cannot scroll further down.
                // Together with SCROLL_STATE_IDLE, fetchData is called only when scrolling has
                // stopped at the bottom, and again each time that happens.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    viewModel.fetchData()
                }
            }
        })

    }


    override fun onItemClick(cell: ExploreFavoriteCell) {

        // A locked user never reaches the detail screen. showExplorePurchase decides between the
        // purchase screen and a pending-activation popup. A null user counts as unlocked, because
        // the == true checks fail on null.
        if (UserRepository.getCurrentUser()?.isExploreLocked() == true) {
            if (UserRepository.getCurrentUser()?.showExplorePurchase() == true) {
                openPlanPurchase()
            } else {
                DialogPopup.setTitle(getString(R.string.pendingActivation))
                    .setMessage(getString(R.string.exploreContentSelectMessage))
                    .isCancellable(true)
                    .setNegativeButtonText(getString(R.string.okay)) {}
                    .show(childFragmentManager)
            }

        } else {
            // open workout detail
            val intent = Intent(requireContext(), WorkoutDetailActivity::class.java)
            // The detail screen gets the cell's id, today's date in yyyyMMdd form and the workout
            // source "explore".
            intent.putExtra("workoutId", cell.exploreId)
            intent.putExtra(
                "selectedDate",
                DateHelper.getCurrentDate("yyyyMMdd")
            )
            // The subType "workouts" maps to WORKOUT.value and "cardios" maps to CARDIO.value. Any
            // other subType is passed through unchanged.
            intent.putExtra(
                "workout_type",
                if (cell.subType == "workouts") {
                    HomeDataUtils.WorkoutTypes.WORKOUT.value
                } else if (cell.subType == "cardios") {
                    HomeDataUtils.WorkoutTypes.CARDIO.value
                } else {
                    cell.subType
                }
            )
            intent.putExtra(
                "workoutSource",
                "explore"
            )
            startActivity(intent)
        }
    }

    override fun onItemBookmarkClicked(exploreCell: ExploreFavoriteCell) {

    }

    private fun openPlanPurchase() {
        // The analytics event is logged with source "app" before the purchase screen is launched
        // with planFromExplore set to true.
        AnalyticsUtils.logEvent(
            "screen_launched_explore_plans",
            hashMapOf("source" to "app")
        )

        val intent = Intent(requireActivity(), PlanPurchaseActivity::class.java)
        intent.putExtra("planFromExplore", true)
        startActivity(intent)
    }
}
