/*
 * Shows the user's favorited explore items of one type and sends each tap to a detail screen, the
 * purchase screen or a pending-activation popup. The explore type comes in through the fragment
 * arguments. On view creation the type goes to the view model first, then the RecyclerView and
 * adapter are built, and only then are the observers attached. Favorites updates from
 * AppInfoRepository are passed to the view model, which publishes cell lists back through
 * mCellListLive. A non-empty list fills the adapter. An empty list hides the RecyclerView and
 * shows a placeholder whose image and texts depend on the explore type.
 */
package com.seltafen.fitness.explore

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreFavoriteAdapter
import com.seltafen.fitness.explore.cell.ExploreFavoriteCell
import com.seltafen.fitness.explore.viewmodel.ExploreFavoriteViewModel
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.nutrition.activities.FoodDetailActivity
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.data.LaunchSource
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.util.AnalyticsUtils
import kotlinx.android.synthetic.main.fragment_explore_favorite_list.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.Serializable
import java.util.Locale

class ExploreFavoriteListFragment : BaseFragment<ExploreFavoriteViewModel>(), FragmentNavigation,
    ExploreFavoriteAdapter.ExploreCellClickListener {
    companion object {
        const val EXPLORE_TYPE = "explore_type"
        /**
         * Stores the type string under EXPLORE_TYPE for setupView to read back. If that argument
         * is missing, setExploreData is never called.
         */
        fun newInstance(type: String) =
            ExploreFavoriteListFragment().apply {
                arguments = Bundle().apply {
                    putString(EXPLORE_TYPE, type)
                }
            }
    }

    /**
     * Stays null until setupRecyclerView runs. Cell lists delivered before then are dropped by the
     * safe call in the observer.
     */
    var mAdapter: ExploreFavoriteAdapter? = null
    override fun statusBarColor(): Int {
        return R.color.title_view_background
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_explore_favorite_list
    }


    override val viewModel: ExploreFavoriteViewModel by viewModel()

    /**
     * The order matters: setupView creates the adapter and hands over the explore type before any
     * observer can deliver cells or favorites.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupView()
        setupListener()
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        // This observes with viewLifecycleOwner as owner. Every favorites update
        // is forwarded to the view model.
        AppInfoRepository.observeFavoritesInfo().observe(viewLifecycleOwner) {
            viewModel.onFavoritesObserved(it)
        }
        // Each loader event carries the flag passed to Visibility for the loader view.
        viewModel.loader.observe(viewLifecycleOwner, EventObserver {
            Visibility(it, view!!.loader)
        })

        viewModel.mCellListLive.observe(
            viewLifecycleOwner,
            EventObserver { cells ->
                if (cells.isNotEmpty()) {
                    Visibility(true, view!!.rv)
                    Visibility(false, view!!.includeNoFav)
                    mAdapter?.updateItems(cells)
                } else {
                    Visibility(false, view!!.rv)
                    Visibility(true, view!!.includeNoFav)
                    view!!.includeNoFav.findViewById<AppCompatImageView>(R.id.iv_error).setImageResource(if (viewModel.mExploreType == ExploreEntryType.WORKOUTS.value) R.drawable.ic_no_workout_favorite else R.drawable.ic_no_recipe_favorite)
                    view!!.includeNoFav.findViewById<AppCompatTextView>(R.id.tv_title).text =
                        getString(
                            if (viewModel.mExploreType == ExploreEntryType.WORKOUTS.value)
                                R.string.noFavWorkoutTitle
                            else
                                R.string.noFavRecipeTitle
                        )
                    view!!.includeNoFav.findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
                        getString(
                            if (viewModel.mExploreType == ExploreEntryType.WORKOUTS.value)
                                R.string.noFavWorkoutSubTitle
                            else
                                R.string.noFavRecipeSubtitle
                        )
                }
            })
    }

    private fun setupView() {
        arguments?.getString(EXPLORE_TYPE)?.let {
            viewModel.setExploreData(it)
        }
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        view!!.rv.layoutManager =
            LinearLayoutManager(view!!.rv.context)

        view!!.rv.addItemDecoration(
            DividerItemDecoration(
                view!!.rv.context,
                LinearLayoutManager.VERTICAL
            )
        )
        // The lock flag is read once, when the adapter is built, and a null user counts as
        // unlocked. A later change to the user's lock state reaches the adapter only when the view
        // is set up again.
        mAdapter = ExploreFavoriteAdapter(this, UserRepository.getCurrentUser()?.isExploreLocked() == true)
        view!!.rv.adapter = mAdapter
    }

    private fun setupListener() {

    }

    /**
     * Routes the tap by cell.type, and a type matching none of the three branches does nothing.
     * The workout and recipe checks compare with the enum value as it is. The meal-schedule check
     * compares with that value lowercased in the default locale.
     */
    override fun onItemClick(cell: ExploreFavoriteCell) {
        if (cell.type == ExploreEntryType.WORKOUTS.value) {
            // Workouts are gated by cell.isLocked, while recipes are gated by cell.isLockable. In
            // both branches showExplorePurchase picks the purchase screen over the
            // pending-activation popup.
            if (UserRepository.getCurrentUser()?.isExploreLocked() == true && cell.isLocked) {
                if (UserRepository.getCurrentUser()?.showExplorePurchase() == true) {
                    openPlanPurchase()
                } else {
                    DialogPopup.setTitle(getString(R.string.pendingActivation))
                        .setMessage(getString(R.string.exploreContentSelectMessage))
                        .isCancellable(true)
                        .setNegativeButtonText(getString(R.string.okay)) {
                            // Only dismisses the popup
                        }
                        .show(childFragmentManager)
                }
            } else {
                val i = Intent(requireContext(), WorkoutDetailActivity::class.java).apply {
                    putExtra("workoutId", cell.exploreId)
                    putExtra(
                        "selectedDate",
                        DateHelper.getCurrentDate(
                            "yyyyMMdd"
                        )
                    )
                    // Maps the favorite's subType to the detail screen's workout type. "workouts"
                    // becomes WORKOUT.value, "cardios" becomes CARDIO.value, and any other value
                    // passes through unchanged.
                    putExtra(
                        "workout_type",
                        when {
                            cell.subType == "workouts" ->
                                HomeDataUtils.WorkoutTypes.WORKOUT.value
                            cell.subType == "cardios" ->
                                HomeDataUtils.WorkoutTypes.CARDIO.value
                            else -> cell.subType
                        }
                    )
                    putExtra(
                        "workoutSource",
                        "explore"
                    )
                }

                startActivity(i)
            }

        } else if (cell.type == ExploreEntryType.MEAL_SCHEDULE.value.lowercase(Locale.getDefault())) {
            val i = Intent(requireContext(), MealScheduleDetailsActivity::class.java)
            // The whole cell is sent as a Serializable extra, and the screen is started for a
            // result with request code 235.
            i.putExtra("explore_item_cell", cell as Serializable)
            startActivityForResult(i, 235)

        } else if (cell.type == ExploreEntryType.FOOD_RECIPES.value) {
            if (UserRepository.getCurrentUser()?.isExploreLocked() == true && cell.isLockable) {
                if (UserRepository.getCurrentUser()?.showExplorePurchase() == true) {
                    openPlanPurchase()
                } else {
                    DialogPopup.setTitle(getString(R.string.pendingActivation))
                        .setMessage(getString(R.string.exploreContentSelectMessage))
                        .isCancellable(true)
                        .setNegativeButtonText(getString(R.string.okay)) {
                            // Only dismisses the popup
                        }
                        .show(childFragmentManager)
                }
            } else {
                // If the view model finds no food for this id, the tap does nothing.
                val foodItem = viewModel.getSelectedFood(cell.exploreId)

                foodItem?.let { item ->
                    val intent = Intent(activity, FoodDetailActivity::class.java)
                    // The extras are written into the fragment's own arguments bundle, which still
                    // holds EXPLORE_TYPE, and that bundle is then copied into the intent. If the
                    // fragment has no arguments, the detail screen starts with no extras.
                    arguments?.let {
                        it.apply {
                            putParcelable("key_food_item", item)
                            putString(
                                "key_selected_date",
                                DateHelper.getCurrentDate("yyyyMMdd")
                            )
                            putString(
                                "source",
                                LaunchSource.EXPLORE.value
                            )
                            intent.putExtras(it)
                        }
                    }
                    startActivityForResult(
                        intent,
                        57007
                    )
                }
            }
        }
    }

    /**
     * Hands the cell's id and type to the view model. The refreshed list is expected to arrive
     * back through the favorites observer.
     */
    override fun onItemBookmarkClicked(exploreCell: ExploreFavoriteCell) {
        exploreCell?.let {
            viewModel.toggleBookmark(
                exploreCell.exploreId, exploreCell.type
            )
        }
    }

    /**
     * Logs the plans-screen analytics event with source "app" before opening the purchase screen
     * flagged as coming from explore.
     */
    private fun openPlanPurchase() {
        AnalyticsUtils.logEvent(
            "screen_launched_explore_plans",
            hashMapOf(
                "source" to "app",
            )
        )
        val i = Intent(requireActivity(), PlanPurchaseActivity::class.java)
        i.putExtra("planFromExplore", true)
        startActivity(i)
    }
}
