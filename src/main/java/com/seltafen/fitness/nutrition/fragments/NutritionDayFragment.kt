/*
 * Shows one day's food log as a list fed by the activity-scoped NutritionDayViewModel. newInstance
 * stores the week document reference, date and day index as arguments. viewInitialization reads
 * them, sets selectedDay and observes listCells, replacing the DayAdapter's items on each
 * emission. Category rows open NutritionCategoryActivity with a copy of those arguments plus the
 * tag, and the add-category row opens the picker dialog with the same arguments. Food rows open
 * FoodDetailActivity in update mode. The view model is stopped when the view is destroyed.
 */
package com.seltafen.fitness.nutrition.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.AddCategoryCell
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.TitleCell
import com.seltafen.fitness.nutrition.activities.FoodDetailActivity
import com.seltafen.fitness.nutrition.activities.NutritionCategoryActivity
import com.seltafen.fitness.nutrition.delegates.DayCategoryDelegate
import com.seltafen.fitness.nutrition.delegates.DayFoodItemDelegate
import com.seltafen.fitness.nutrition.vms.NutritionDayViewModel
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The day's food log: each meal category with its logged foods, and a row to add a category.
 */
class NutritionDayFragment : BaseFragment<NutritionDayViewModel>(), OnCellSelectListener {

    /**
     * Koin's sharedViewModel scopes this to the host activity, so other fragments of that activity
     * share this instance and its selectedDay.
     */
    override val viewModel: NutritionDayViewModel by sharedViewModel()

    override fun getLayoutRes(): Int = R.layout.fragment_food_list

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // The empty-state view of the fragment_food_list layout is hidden, and nothing in this
        // fragment shows it again.
        Visibility(false, view.findViewById(R.id.noMealAddedView))
        val adapter = DayAdapter()
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        val args = requireArguments()
        // A missing argument falls back to an empty date. selectedDay must be set before listCells
        // is called and before any food row tap reads it.
        viewModel.selectedDay = args.getString(SELECTED_DATE, "")
        // Keeps the recipe and food sources active, so the list refreshes when their data arrives.
        viewModel.recipesMediator.observe(viewLifecycleOwner) {}
        viewModel.listCells(
            args.getString(WEEK_DOC_REFERENCE, ""),
            args.getInt(DAY_INDEX, 0),
            viewModel.selectedDay
        ).observe(viewLifecycleOwner) {
            // Each emission replaces the whole list and redraws every row.
            adapter.items = it
            adapter.notifyDataSetChanged()
        }
    }

    private fun openCategory(tag: String) {
        val intent = Intent(activity, NutritionCategoryActivity::class.java)
        // A copy of the arguments is used, so the week reference, date and day index travel on
        // with the added tag without changing this fragment's bundle.
        intent.putExtras(Bundle(requireArguments()).apply { putString("tag", tag) })
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    private fun openCategoryPicker() {
        // The dialog gets its own copy of the arguments; being shown on childFragmentManager ties
        // it to this fragment.
        NutritionCategoryPickerDialog.instance(Bundle(requireArguments()))
            .show(childFragmentManager, NutritionCategoryPickerDialog::class.java.name)
    }

    override fun onCellSelected(cell: Cell) {
        // Only food rows that carry a food open the detail screen; category rows and the add row
        // are handled by their own delegates.
        if (cell !is FoodItemCell || cell.food == null) return
        // Edits from the day log are written to the day at once
        val intent = Intent(activity, FoodDetailActivity::class.java).apply {
            putExtra(FoodDetailActivity.KEY_FOOD_ITEM, cell.food)
            putExtra(FoodDetailActivity.KEY_SELECTED_DATE, viewModel.selectedDay)
            putExtra(FoodDetailActivity.KEY_SELECTED_CATEGORY, cell.category)
            putExtra(FoodDetailActivity.KEY_IS_UPDATE, true)
            putExtra(FoodDetailActivity.KEY_SAVE_DAYWISE, true)
            // The index comes from the view model for this cell and travels with the update and
            // day-wise flags.
            putExtra(FoodDetailActivity.KEY_DAY_WISE_INDEX, viewModel.getDayWiseIndex(cell))
        }
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    override fun onDestroyView() {
        // stop is called as the view goes away because the shared view model is not cleared
        // together with this fragment.
        viewModel.stop()
        super.onDestroyView()
    }

    private inner class DayAdapter : ListDelegationAdapter<List<Cell>>() {
        init {
            // An inner class, so the delegates can call the fragment's openCategory and use the
            // fragment itself as the food row listener.
            delegatesManager.addDelegate(DayCategoryDelegate { titleCell: TitleCell -> openCategory(titleCell.tagKey) })
                .addDelegate(DayFoodItemDelegate(this@NutritionDayFragment))
                .addDelegate(AddCategoryDelegate())
            items = emptyList()
        }
    }

    private inner class AddCategoryDelegate :
        AbsListItemAdapterDelegate<AddCategoryCell, Cell, RecyclerView.ViewHolder>() {

        override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int) = item is AddCategoryCell

        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val padding = parent.resources.getDimensionPixelSize(R.dimen.dimen_20)
            val view = AppCompatTextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)
                // Text, padding and color are fixed at creation and the click opens the picker, so
                // onBindViewHolder has nothing to do.
                setText(R.string.addMealCategory)
                setTextColor(ConfigUtils.getMealColor())
                setOnClickListener { openCategoryPicker() }
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(item: AddCategoryCell, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {}
    }

    companion object {
        private const val WEEK_DOC_REFERENCE = "weekDocReference"
        private const val SELECTED_DATE = "selectedDate"
        private const val DAY_INDEX = "dayIndex"

        /**
         * The keys are the ones NutritionCategoryActivity reads from the extras.
         */
        fun newInstance(weekDocReference: String, selectedDate: String, dayIndex: Int) =
            NutritionDayFragment().apply {
                arguments = Bundle().apply {
                    putString(WEEK_DOC_REFERENCE, weekDocReference)
                    putString(SELECTED_DATE, selectedDate)
                    putInt(DAY_INDEX, dayIndex)
                }
            }
    }
}
