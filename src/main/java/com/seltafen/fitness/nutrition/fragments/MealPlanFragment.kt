/*
 * Shows one day's suggested meals or supplements in a list and lets the user add, remove, inspect
 * and save them through MealPlanViewModel. newInstance packs the week reference, date, day index
 * and two flags into arguments. viewInitialization reads them back to choose which view model
 * stream feeds MealPlanAdapter and how the bottom button behaves. With canAdd false the button
 * opens a second copy of this fragment with canAdd true, and that copy's button saves the day and
 * finishes the activity. Food taps open FoodDetailActivity under request code 57007, and
 * onActivityResult passes the returned Food back to the view model.
 */
package com.seltafen.fitness.nutrition.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.SupplementItemCell
import com.seltafen.fitness.nutrition.activities.FoodDetailActivity
import com.seltafen.fitness.nutrition.adapters.FoodListAdapter
import com.seltafen.fitness.nutrition.adapters.MealPlanAdapter
import com.seltafen.fitness.nutrition.vms.MealPlanViewModel
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.data.Food
import org.koin.android.ext.android.inject

/**
 * Acts as its own cell-action and add/remove listener, so MealPlanAdapter reports taps and toggles
 * straight back to this fragment.
 */
class MealPlanFragment : BaseFragment<MealPlanViewModel>(), FoodListAdapter.OnCellActionListener, FoodListAdapter.AddRemoveMealListener {
    /**
     * Time of the last accepted tap, in elapsedRealtime milliseconds; zero lets the first tap
     * through.
     */
    private var lastClickTime: Long = 0

    override val viewModel: MealPlanViewModel by inject()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_suggest_meal
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        val adapter = MealPlanAdapter(this, this)
        requireView().findViewById<RecyclerView>(R.id.listSuggestedMeal)?.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.listSuggestedMeal)?.adapter = adapter

        // Without arguments, none of the list, date text or button setup runs, and only the back
        // button below is wired.
        arguments?.let { bundle ->
            val reference = bundle.getString("weekDocReference", "")
            val date = bundle.getString("selectedDate", "")
            val dayIndex = bundle.getInt("dayIndex", 0)
            val isSupplement = bundle.getBoolean(IS_SUPPLEMENT, false)
            val canAdd = bundle.getBoolean(CAN_ADD, false)

            requireView().findViewById<AppCompatTextView>(R.id.textTodayDate).text =
                DateHelper.getFormattedDate(date, getString(R.string.today), getString(R.string.yesterday))
            if (isSupplement) {
                viewModel.supplementCells(reference, dayIndex)
                    .observe(viewLifecycleOwner) { list -> adapter.update(list) }
            } else {
                // Meal cells are only observed after dayWise(date) emits. Each emission replaces
                // the previous observer on cells(reference, dayIndex).
                var cellsData: LiveData<*>? = null
                viewModel.dayWise(date).observe(viewLifecycleOwner) {
                    // Without this removal, every new dayWise emission would add one more
                    // observer, and each of them would call adapter.update on every list change.
                    cellsData?.removeObservers(viewLifecycleOwner)
                    val cells = viewModel.cells(reference, dayIndex)
                    cellsData = cells
                    // For meals the add button follows the latest list and depends on whether it
                    // is empty, overriding the state set below once data arrives.
                    cells.observe(viewLifecycleOwner) { list ->
                        Visibility(
                            list.isNotEmpty(), requireView().findViewById<AppCompatButton>(R.id.addMealBtn)
                        )
                        adapter.update(list)
                    }
                }


            }
            viewModel.recipesMediator.observe(viewLifecycleOwner) { resource ->

            }
            // Applied once at setup from isSupplement; for meals the cells observer above
            // re-applies it on each list.
            Visibility(
                !isSupplement, requireView().findViewById<AppCompatButton>(R.id.addMealBtn)
            )
            // canAdd picks both the label and the click path: save then finish the activity, or
            // open the add screen.
            requireView().findViewById<AppCompatButton>(R.id.addMealBtn).text = getString(if (canAdd) R.string.save else R.string.add)
            requireView().findViewById<AppCompatButton>(R.id.addMealBtn).setOnClickListener {
                if (canAdd) {
                    viewModel.saveDayWise()
                    activity?.finish()
                } else {
                    openMealPlan()
                }
            }
        }

        view.findViewById<View>(com.dgates.app.R.id.backButton).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Pushes a fresh MealPlanFragment with the same week, date, day and supplement flag but canAdd
     * forced to true; does nothing when this fragment has no arguments.
     */
    fun openMealPlan() {
        arguments?.let { bundle ->
            addFragments(
                requireActivity() as BaseActivity<*>,
                Companion.newInstance(
                    bundle.getString("weekDocReference", ""),
                    bundle.getString("selectedDate", ""),
                    bundle.getInt("dayIndex", 0),
                    bundle.getBoolean(IS_SUPPLEMENT, false),
                    true
                ),
                R.id.main_content,
                true,
                false,
                true,
                true
            )
        }
    }

    override fun onCellLongPress(cell: Cell) {

    }

    companion object {
        const val IS_SUPPLEMENT = "key_is_supplement"
        const val CAN_ADD = "key_can_add"

        /**
         * Builds the arguments bundle that viewInitialization and openMealPlan read back, so these
         * string keys must match those reads. The defaults give a meal list, not supplements, in
         * browse mode.
         */
        fun newInstance(
            weekDocReference: String,
            date: String,
            dayIndex: Int,
            isSupplement: Boolean = false,
            canAdd: Boolean = false
        ): MealPlanFragment {
            return MealPlanFragment().apply {
                arguments = Bundle().apply {
                    putString("weekDocReference", weekDocReference)
                    putString("selectedDate", date)
                    putInt("dayIndex", dayIndex)
                    putBoolean(IS_SUPPLEMENT, isSupplement)
                    putBoolean(CAN_ADD, canAdd)
                }
            }
        }
    }

    override fun onCellSelected(cell: Cell) {
        // Ignore taps that follow the previous one within a second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        // Food cells without a Food and supplement cells without a remote path do nothing.
        if (cell is FoodItemCell) {
            if (cell.food != null) {
                val intent = Intent(activity, FoodDetailActivity::class.java)
                // The extras are written into this fragment's own arguments bundle before being
                // copied, so the intent also carries weekDocReference, selectedDate, dayIndex and
                // both flags, and the added keys stay in arguments afterwards. With null arguments
                // the intent has no extras.
                arguments?.let {
                    it.putParcelable("key_food_item", cell.food)
                    it.putString("key_selected_date", viewModel.selectedDay)
                    it.putString("key_selected_category", cell.category)
                    it.putBoolean("key_is_update", cell.isAdded)
                    it.putBoolean("key_is_meal_plan", true)
                    it.putInt("key_day_wise_index", viewModel.getDayWiseIndex(cell))
                    intent.putExtras(it)
                }
                // 57007 links this launch to the request check in onActivityResult.
                startActivityForResult(intent, 57007)
                activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            }
        } else if (cell is SupplementItemCell) {
            cell.recipeWrap?.let {
                it.remotePath?.let { remotePath ->
                    addFragments(
                        requireActivity() as BaseActivity<*>,
                        SupplementDetailsFragment.newInstance(remotePath),
                        R.id.main_content,
                        true,
                        true,
                        false,
                        true
                    )
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for the food-detail request that carry data are handled, and a
        // missing Food extra is ignored as well.
        if (resultCode == Activity.RESULT_OK && requestCode == 57007 && data != null) {
            data.getParcelableExtra<Food>("key_food_item")?.let { food ->
                if (data.getBooleanExtra("key_food_removed", false)) {
                    viewModel.removeFoodItem(food, data.getStringExtra("key_selected_category") ?: "")
                } else {
                    viewModel.addFoodFromDetails(food, data.getStringExtra("key_selected_category"))
                }
            }
        }
    }

    /**
     * Only FoodItemCell toggles reach the view model; other cell types are dropped, here and in
     * onItemRemoved.
     */
    override fun onItemAdded(cell: Cell) {
        if (cell is FoodItemCell) {
            viewModel.addFoodItem(cell)
        }
    }

    override fun onItemRemoved(cell: Cell) {
        if (cell is FoodItemCell) {
            viewModel.removeFoodItem(cell)
        }
    }
}
