/*
 * Runs a recipe search screen. When the keyboard's search action fires, the field's text goes to
 * the view model, and the cell list it emits fills a vertical list, or a no-results panel when the
 * list is empty. Letting the list settle at its bottom calls fetchData for more. Tapping a cell
 * either sends a locked user to plan purchase or an activation dialog, or opens the food detail
 * screen for the chosen food. viewInitialization runs setupView, which creates the adapter, before
 * the observers, because the list observer only reaches the adapter through a null-safe call.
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
import com.seltafen.fitness.explore.viewmodel.RecipeSearchViewModel
import com.seltafen.fitness.nutrition.activities.FoodDetailActivity
import com.seltafen.fitness.nutrition.vms.SECTION
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.data.LaunchSource
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.util.AnalyticsUtils
import org.koin.androidx.viewmodel.ext.android.viewModel

class RecipeSearchFragment : BaseFragment<RecipeSearchViewModel>() , FragmentNavigation ,
    ExploreFavoriteAdapter.ExploreCellClickListener {
    /**
     * newInstance stores the explore type in the arguments. setupView reads it back and hands it
     * to the view model, and a fragment built without it skips that step.
     */
    companion object {
        const val EXPLORE_TYPE = "explore_type"
        fun newInstance(type: String): RecipeSearchFragment {
            val fragment = RecipeSearchFragment()
            val bundle = Bundle()
            bundle.putString(EXPLORE_TYPE, type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override val viewModel: RecipeSearchViewModel by viewModel()

    /**
     * @return layout id
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_explore_search
    }


    /**
     * Stays null until setupRecyclerView runs, so updateItems calls made before then are silently
     * dropped.
     */
    var mAdapter: ExploreFavoriteAdapter? = null


    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.hideBottomNavigation()
        setupView()
        setupListener()
        setupViewModelObserver()
    }

    private fun setupView() {
        arguments?.getString(EXPLORE_TYPE)?.let {
            viewModel.setExploreData(
                it
            )
        }
        setupRecyclerView()
        requireView().findViewById<AppCompatTextView>(R.id.tvHeaderText).apply {
            text = getString(R.string.searchRecipes)
        }
    }

    private fun setupListener() {
        requireView().findViewById<AppCompatEditText>(R.id.etSearch).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Visibility follows the total length of the text.
                    Visibility(
                        (s?.length ?: 0) > 0,
                        requireView().findViewById<AppCompatImageView>(R.id.closeSearch)
                    )
                }

                override fun afterTextChanged(s: Editable?) {
                }

            })
        // Clearing the field fires onTextChanged with length zero, which hides this clear button
        // again.
        requireView().findViewById<AppCompatImageView>(R.id.closeSearch)
            .setSafeOnClickListener {
                requireView().findViewById<AppCompatEditText>(
                    R.id.etSearch
                ).setText("")
            }
        requireView().findViewById<AppCompatEditText>(
            R.id.etSearch
        ).apply {
            // Only the search action submits a query and returns true to consume it; other editor
            // actions return false and get default handling.
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The whole field text is sent as typed, with no trimming or empty check here,
                    // so an empty field still submits.
                    viewModel.searchData(
                        v?.text.toString()
                    )
                    KeyboardUtil.hideKeyboard(requireActivity())
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setSafeOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun setupViewModelObserver() {
        // The loader view is looked up once, and the loading observer captures it.
        requireView().findViewById<ProgressBar>(R.id.loader).let {
            viewModel.loader.observe(viewLifecycleOwner, EventObserver { loading ->
                Visibility(loading, it)
            })

            viewModel.mCellListLive.observe(viewLifecycleOwner, EventObserver { list ->
                mAdapter?.updateItems(list)
                // An empty list first clears the adapter through updateItems and then swaps the
                // list for the no-results panel.
                if (list.isEmpty()) {
                    noResultState()
                } else {
                    // A non-empty list hides the state panel and shows the list again, undoing an
                    // earlier no-results state.
                    Visibility(false, requireView().findViewById<View>(R.id.includeSearchState))
                    Visibility(true, requireView().findViewById<RecyclerView>(R.id.rv))
                }
            })
        }
    }

    private fun showLoadingState(isLoading: Boolean) {
        Visibility(isLoading, requireView().findViewById<View>(R.id.includeSearchState))
        Visibility(!isLoading, requireView().findViewById<RecyclerView>(R.id.rv))

        requireView().findViewById<View>(R.id.includeSearchState)
            .findViewById<AppCompatImageView>(R.id.iv_error)
            .setImageResource(R.drawable.ic_search_glass)
        requireView().findViewById<View>(R.id.includeSearchState)
            .findViewById<AppCompatTextView>(R.id.tv_title)
            .text = getString(R.string.searching)
        requireView().findViewById<View>(R.id.includeSearchState)
            .findViewById<AppCompatTextView>(R.id.tv_subtitle)
            .text = ""

    }

    /**
     * Sets the shared panel's icon, title and subtitle each time, so none of them keep content
     * left by an earlier state.
     */
    private fun noResultState() {
        Visibility(true, requireView().findViewById<View>(R.id.includeSearchState))
        Visibility(false, requireView().findViewById<RecyclerView>(R.id.rv))
        requireView().findViewById<View>(R.id.includeSearchState)
            .findViewById<AppCompatImageView>(R.id.iv_error)
            .setImageResource(R.drawable.ic_no_results)
        requireView().findViewById<View>(R.id.includeSearchState)
            .findViewById<AppCompatTextView>(R.id.tv_title)
            .text = getString(R.string.noSearchResultsTitle)
        requireView().findViewById<View>(R.id.includeSearchState)
            .findViewById<AppCompatTextView>(R.id.tv_subtitle)
            .text = ""
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(requireView().findViewById<RecyclerView>(R.id.rv).context)
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv)
            .addItemDecoration(
                DividerItemDecoration(
                    requireView().findViewById<RecyclerView>(R.id.rv).context,
                    DividerItemDecoration.VERTICAL
                )
            )
        // The lock flag is read once here. onItemClick reads it again on every tap, so a later
        // change in lock state reaches the click handling but not this adapter.
        mAdapter =
            ExploreFavoriteAdapter(this, UserRepository.getCurrentUser()?.isExploreLocked() == true)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.rv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false once the list can't move further down, so
                // fetchData runs when scrolling settles at the end. A list too short to scroll
                // calls it on every move to idle.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    viewModel.fetchData()
                }
            }
        })
    }


    override fun onItemClick(cell: ExploreFavoriteCell) {

        // Locked users never reach the detail screen. Those offered a purchase go to the plans
        // screen. The others get a cancellable dialog whose only button just closes it. The method
        // returns either way. With no current user the check is false, and the tap goes on to the
        // detail screen.
        if (UserRepository.getCurrentUser()?.isExploreLocked() == true) {


            if (UserRepository.getCurrentUser()?.showExplorePurchase() == true) {
                openPlanPurchase()
            } else {

                DialogPopup.setTitle(getString(R.string.pendingActivation)).setMessage(
                    getString(
                        R.string.exploreContentSelectMessage
                    )
                )
                    .isCancellable(true)
                    .setNegativeButtonText(
                        getString(R.string.okay)
                    ) { }
                    .show(childFragmentManager)
            }
            return
        }

        // When getSelectedFood gives null for this cell's id, the tap does nothing.
        viewModel.getSelectedFood(cell.exploreId)?.let {
            val intent = Intent(activity, FoodDetailActivity::class.java)
            // The extras are written into the fragment's own arguments bundle, so the explore type
            // from newInstance travels with them. With no arguments, the intent starts without any
            // extras.
            val bundle = arguments
            bundle?.putParcelable("key_food_item", it)
            bundle?.putString("key_selected_date", DateHelper.getCurrentDate("yyyyMMdd"))
            bundle?.putString("source", LaunchSource.EXPLORE.value)
            // The mode is sent as the enum's ordinal, so the receiver must map it back by
            // position, and reordering SECTION changes which mode arrives.
            bundle?.putInt("key_mode", SECTION.BROWSE_RECIPE.ordinal)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            startActivityForResult(intent, 57007)
        }

    }

    private fun openPlanPurchase() {
        // An analytics event is logged before each launch of the plans screen from a locked tap.
        AnalyticsUtils.logEvent("screen_launched_explore_plans", hashMapOf("source" to "app"))
        val intent = Intent(requireActivity(), PlanPurchaseActivity::class.java)
        intent.putExtra("planFromExplore", true)
        startActivity(intent)
    }

    override fun onItemBookmarkClicked(exploreCell: ExploreFavoriteCell) {

    }
    /**
     * @return status bar color.
     */
    override fun statusBarColor(): Int {
        return R.color.title_view_background
    }
}
