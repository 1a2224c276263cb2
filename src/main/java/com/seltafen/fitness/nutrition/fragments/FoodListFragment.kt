/*
 * Shows one list of nutrition cells in a RecyclerView, picking the data source, empty-state texts
 * and paging behaviour from an integer mode argument that is compared against SECTION ordinals.
 * The view model is shared with the host activity through Koin, so list contents, the loading
 * flag, deletion marks and the selected day live there and outlive this fragment. Cell taps and
 * add/remove callbacks from FoodListAdapter are forwarded to that view model, and a tap on a food
 * opens FoodDetailActivity for a result. When that result comes back OK, the food is handed to the
 * view model. In the search and trainer modes the fragment then closes itself with a back press.
 */
package com.seltafen.fitness.nutrition.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.SearchCell
import com.seltafen.fitness.nutrition.activities.FoodDetailActivity
import com.seltafen.fitness.nutrition.adapters.FoodListAdapter
import com.seltafen.fitness.nutrition.vms.NutritionCategoryViewModel
import com.seltafen.fitness.nutrition.vms.SECTION
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.FoodType
import com.seltafen.repository.model.search.SearchFoodItem
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FoodListFragment : BaseFragment<NutritionCategoryViewModel>(), FragmentNavigation,
    FoodListAdapter.OnCellActionListener, FoodListAdapter.AddRemoveMealListener {

    /**
     * Mirrors the last value of viewModel.loading, so showNoResultFound can avoid overwriting the
     * "searching" texts while a request is still running.
     */
    private var isLoading = false

    /**
     * sharedViewModel scopes the instance to the host activity, so other fragments of that
     * activity see the same cells and state.
     */
    override val viewModel: NutritionCategoryViewModel by sharedViewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Without arguments nothing below runs, so the RecyclerView gets no adapter and no
        // observers are registered.
        arguments?.let {
            // getInt returns 0 when KEY_MODE is absent, which then matches whichever SECTION has
            // ordinal 0.
            val mode = it.getInt(KEY_MODE)
            val adapter =
                FoodListAdapter(this, this, this, mode == SECTION.BROWSE_RECIPE.ordinal)
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager =
                LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
            // Registered before the list observers so isLoading is already tracked when the first
            // empty list arrives.
            observeLoadingState()
            if (mode == SECTION.MEAL_PLAN.ordinal) {
                viewModel.mealPlanCells.observe(viewLifecycleOwner) {
                    adapter.update(it)
                }
            } else if (mode == SECTION.RECENT.ordinal) {
                // The recent and my-food modes set their placeholder subtitle once. Each later
                // emission only swaps visibility: an empty list shows the placeholder and hides
                // the list, and a non-empty list does the reverse.
                requireView().findViewById<View>(R.id.noMealAddedView)
                    .findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
                    getString(R.string.noRecentsPlaceholder)
                viewModel.recentCells.observe(viewLifecycleOwner) {
                    it.isEmpty().Visibility(requireView().findViewById(R.id.noMealAddedView))
                    (!it.isEmpty()).Visibility(requireView().findViewById(R.id.recyclerView))
                    adapter.update(it)
                }
            } else if (mode == SECTION.MY_FOOD.ordinal) {
                requireView().findViewById<View>(R.id.noMealAddedView)
                    .findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
                    getString(R.string.noManualFoodPlaceholder)
                viewModel.myFoodCells.observe(viewLifecycleOwner) {
                    it.isEmpty().Visibility(requireView().findViewById(R.id.noMealAddedView))
                    (!it.isEmpty()).Visibility(requireView().findViewById(R.id.recyclerView))
                    adapter.update(it)
                }
            } else if (mode == SECTION.SEARCH.ordinal) {
                // The placeholder and its subtitle start hidden so nothing shows before the first
                // search result emission.
                false.Visibility(
                    requireView().findViewById<View>(R.id.noMealAddedView)
                        .findViewById<AppCompatTextView>(R.id.tv_subtitle)
                )
                false.Visibility(requireView().findViewById(R.id.noMealAddedView))
                viewModel.allFoodSearchCells.observe(viewLifecycleOwner) {
                    if (it.isEmpty()) {
                        // Texts are updated before the visibility switch, so an empty result
                        // appears with either "no results" or the "searching" texts, depending on
                        // isLoading.
                        showNoResultFound()
                    }
                    (it.isEmpty()).Visibility(
                        requireView().findViewById(R.id.noMealAddedView),
                        requireView().findViewById<View>(R.id.noMealAddedView)
                            .findViewById<AppCompatTextView>(R.id.tv_subtitle)
                    )
                    (!it.isEmpty()).Visibility(requireView().findViewById(R.id.recyclerView))
                    adapter.update(it)
                }

                // Paging trigger: when a scroll settles (IDLE) and the list cannot move further
                // down, the next page is requested. Each settle at the bottom fires again.
                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(
                            recyclerView: RecyclerView,
                            newState: Int
                        ) {
                            super.onScrollStateChanged(recyclerView, newState)
                            if (!recyclerView.canScrollVertically(1)
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                            ) {
                                viewModel.fetchFoods()
                            }
                        }
                    })
            } else if (mode == SECTION.TRAINER_FOOD.ordinal) {
                false.Visibility(
                    requireView().findViewById<View>(R.id.noMealAddedView)
                        .findViewById<AppCompatTextView>(R.id.tv_subtitle)
                )
                false.Visibility(requireView().findViewById(R.id.noMealAddedView))
                viewModel.trainerFoodSearchCells.observe(viewLifecycleOwner) {
                    if (it.isEmpty()) {
                        showNoResultFound()
                    }
                    (it.isEmpty()).Visibility(
                        requireView().findViewById(R.id.noMealAddedView),
                        requireView().findViewById<View>(R.id.noMealAddedView)
                            .findViewById<AppCompatTextView>(R.id.tv_subtitle)
                    )
                    (!it.isEmpty()).Visibility(requireView().findViewById(R.id.recyclerView))
                    adapter.update(it)
                }
                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(
                            recyclerView: RecyclerView,
                            newState: Int
                        ) {
                            super.onScrollStateChanged(recyclerView, newState)
                            if (!recyclerView.canScrollVertically(1)
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                            ) {
                                viewModel.fetchTrainerFood()
                            }
                        }
                    })
            } else if (mode == SECTION.BROWSE_RECIPE.ordinal) {
                false.Visibility(
                    requireView().findViewById<View>(R.id.noMealAddedView)
                        .findViewById<AppCompatTextView>(R.id.tv_subtitle)
                )
                false.Visibility(requireView().findViewById(R.id.noMealAddedView))
                // Recipe browsing observes the same trainerFoodSearchCells as TRAINER_FOOD. Unlike
                // the other modes, it clears the loading indicator on every emission and toggles
                // only the placeholder, not its subtitle.
                viewModel.trainerFoodSearchCells.observe(viewLifecycleOwner) {
                    showLoading(false)
                    if (it.isEmpty()) {
                        showNoResultFound()
                    }
                    (it.isEmpty()).Visibility(requireView().findViewById(R.id.noMealAddedView))
                    (!it.isEmpty()).Visibility(requireView().findViewById(R.id.recyclerView))
                    adapter.update(it)
                }
                // Only this mode starts its own first fetch, passing the recipe type so later
                // pages use the same filter.
                viewModel.fetchTrainerFood(type = FoodType.RECIPE.value)
                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(
                            recyclerView: RecyclerView,
                            newState: Int
                        ) {
                            super.onScrollStateChanged(recyclerView, newState)
                            if (!recyclerView.canScrollVertically(1)
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                            ) {
                                viewModel.fetchTrainerFood(type = FoodType.RECIPE.value)
                            }
                        }
                    })
            }
        }
    }

    override fun onCellLongPress(cell: Cell) {
        // Once any cell is marked, long presses are ignored, and toggling is left to
        // onCellSelected.
        if (viewModel.isInDeletionMode()) {
            return
        }
        if (cell is FoodItemCell && cell.food is UserFoodItemWrap) {
            // Only user-created items (UserFoodItemWrap) can be marked. The `!= true` toggle turns
            // null or false into true and true into false.
            cell.isMarkedForDeletion = cell.isMarkedForDeletion != true
            // Called after the flag flips so the view model sees the updated mark.
            viewModel.requestDeletionCells()
        }
    }

    override fun onCellSelected(cell: Cell) {
        if (cell is FoodItemCell) {
            // In deletion mode a tap toggles the mark instead of opening details; taps on other
            // food types do nothing.
            if (viewModel.isInDeletionMode()) {
                if (cell.food is UserFoodItemWrap) {
                    cell.isMarkedForDeletion = cell.isMarkedForDeletion != true
                    viewModel.requestDeletionCells()
                }
                return
            }
            val intent = Intent(activity, FoodDetailActivity::class.java)
            // The food, date and category are written into this fragment's own arguments bundle,
            // which is then copied into the intent, so KEY_MODE travels along too. With null
            // arguments the activity starts without any extras.
            val args = arguments
            args?.let {
                args.putParcelable("key_food_item", cell.food as Parcelable?)
                args.putString("key_selected_date", viewModel.selectedDay)
                args.putString("key_selected_category", viewModel.category())
                intent.putExtras(args)
            }
            // The request code 57007 must match the check in onActivityResult.
            startActivityForResult(intent, 57007)
            activity?.overridePendingTransition(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left
            )
        } else if (cell is SearchCell) {
            // A search cell hands its query to the view model for a server-side search.
            viewModel.requestServerSearch(cell.query)
        }
    }

    override fun onItemAdded(cell: Cell) {
        // Adding a search result is a no-op here. Any other cell must be a FoodItemCell, or the
        // cast throws ClassCastException.
        if (cell is FoodItemCell && cell.food is SearchFoodItem) {
            // nothing to do for search results
        } else {
            viewModel.addFoodItem(cell as FoodItemCell)
        }
    }

    override fun onItemRemoved(cell: Cell) {
        // Same cast rule as onItemAdded: a non-FoodItemCell throws.
        viewModel.removeFoodItem(cell as FoodItemCell)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the detail-screen request is handled; cancels and other
        // codes are ignored.
        if (requestCode == 57007 && resultCode == Activity.RESULT_OK) {
            val food: Food? = data?.getParcelableExtra("key_food_item")
            // A missing category becomes an empty string, while a missing food is passed on as
            // null.
            val category: String = data?.getStringExtra("key_selected_category").orEmpty()
            val args = arguments
            // Recipe browsing delivers the food immediately. Other modes post the same call on the
            // current looper 500 ms later, and skip it if the thread has no looper.
            if (args != null && args.getInt(KEY_MODE) == SECTION.BROWSE_RECIPE.ordinal) {
                viewModel.onFoodAddedFromDetailScreen(food, category)
            } else {
                Looper.myLooper()?.let { looper ->
                    Handler(looper).postDelayed({
                        viewModel.onFoodAddedFromDetailScreen(food, category)
                    }, 500)
                }
            }
            // Search and trainer-food screens are left right after an add; the other modes stay
            // open.
            args?.let {
                if (it.getInt(KEY_MODE) == SECTION.SEARCH.ordinal ||
                    it.getInt(KEY_MODE) == SECTION.TRAINER_FOOD.ordinal
                ) {
                    activity?.onBackPressed()
                }
            }
        }
    }

    private fun observeLoadingState() {
        // Only a true value changes the placeholder; false just updates isLoading, and the
        // no-result texts are set by the list observers.
        viewModel.loading.observe(viewLifecycleOwner) {
            isLoading = it
            if (it) {
                showSearching()
            }
        }
    }

    private fun showSearching() {
        requireView().findViewById<View>(R.id.noMealAddedView)
            .findViewById<AppCompatImageView>(R.id.iv_error)
            .setImageResource(R.drawable.ic_search_glass)
        requireView().findViewById<View>(R.id.noMealAddedView)
            .findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.searching)
    }

    private fun showNoResultFound() {
        // Example: with loading true, an empty list keeps the "searching" title; a later empty
        // emission with loading false switches to the no-results title and description.
        if (!isLoading) {
            requireView().findViewById<View>(R.id.noMealAddedView)
                .findViewById<AppCompatImageView>(R.id.iv_error)
                .setImageResource(R.drawable.ic_search_glass)
            requireView().findViewById<View>(R.id.noMealAddedView)
                .findViewById<AppCompatTextView>(R.id.tv_title).text =
                getString(R.string.noSearchResultsTitle)
            requireView().findViewById<View>(R.id.noMealAddedView)
                .findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
                getString(R.string.noSearchResultsDescription)
        }
    }

    override fun onDestroy() {
        arguments?.let {
            // Both search modes tell the shared view model the search has ended, because its state
            // outlives this fragment; the other modes leave it untouched.
            if (it.getInt(KEY_MODE) == SECTION.SEARCH.ordinal) {
                viewModel.onSearchClose()
            } else if (it.getInt(KEY_MODE) == SECTION.TRAINER_FOOD.ordinal) {
                viewModel.onSearchClose()
            }
        }
        super.onDestroy()
    }

    /**
     * BaseFragment inflates this layout, which must contain recyclerView and noMealAddedView with
     * iv_error, tv_title and tv_subtitle.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_food_list
    }

    companion object {
        const val KEY_MODE = "key_mode"
        /**
         * The mode must be a SECTION ordinal; it is stored in the arguments so it survives
         * fragment re-creation.
         */
        fun instance(mode: Int): FoodListFragment {
            val instance = FoodListFragment()
            val bundle = Bundle()
            bundle.putInt(KEY_MODE, mode)
            instance.arguments = bundle
            return instance
        }
    }
}
