/*
 * Shows a form of cells in a RecyclerView for adding a custom food item, or editing one passed in
 * the arguments, and sends the result back to the hosting activity. viewInitialization gets the
 * cells from the view model and wires the save and back buttons. The adapter reports text and
 * spinner changes to onTextChange and onItemClick, which keep calories, the nutrition header and
 * the chosen serving name and unit up to date. Save checks the cells, calls the view model, then
 * sets the activity result and goes back. addItemList is read by AddNewMealItems ordinals, so the
 * cell order from viewModel.cells must match that enum.
 */
package com.seltafen.fitness.nutrition.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.model.AddNewMealItems.CALORIES
import com.seltafen.fitness.modules.home.model.AddNewMealItems.CARBS
import com.seltafen.fitness.modules.home.model.AddNewMealItems.FAT
import com.seltafen.fitness.modules.home.model.AddNewMealItems.NUTRITION_HEADER
import com.seltafen.fitness.modules.home.model.AddNewMealItems.PROTEIN
import com.seltafen.fitness.modules.home.model.AddNewMealItems.SERVING_SIZE
import com.seltafen.fitness.modules.home.model.AddNewMealItems.SERVING_UNIT
import com.seltafen.fitness.modules.home.model.AddNewMealItems.SERVING_VALUE
import com.seltafen.fitness.nutrition.CustomMealHeaderCell
import com.seltafen.fitness.nutrition.adapters.AddNewMealAdapter
import com.seltafen.fitness.nutrition.vms.CustomMealViewModel
import com.seltafen.fitness.support.common.Result
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericCells.UserInputCellSpinner
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.seltafen.fitness.utils.EditTextValidator
import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.data.UserFoodItem
import com.seltafen.repository.util.UnitUtils
import com.seltafen.repository.util.UnitUtils.UnitMap
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import org.koin.android.ext.android.inject

class AddNewMealFragment : BaseFragment<CustomMealViewModel>(),
    AddNewMealAdapter.CellClickListener, FormCellListener {

    override val viewModel: CustomMealViewModel by inject()

    /**
     * Created in viewInitialization; its items are the same cells that onTextChange edits by
     * ordinal.
     */
    var rvAdapterAddNew: AddNewMealAdapter? = null
    var addItemList: List<Cell> = mutableListOf()
    lateinit var btBack: AppCompatImageView
    lateinit var headerText: AppCompatTextView
    /**
     * Serving name sent to the view model on save; it keeps this default until the name spinner
     * reports a choice.
     */
    var servingText: String = "Teaspoon"
    /**
     * Starts as the volume suffix, but onItemClick replaces it with a UnitMap value, not a suffix.
     */
    var servingUnitText: String = UnitUtils.getUnitSuffix(UnitMap.MEAL_VOLUME)

    companion object {
        const val USER_MEAL = "user_meal_wrap"
        const val UPDATED_FOOD_MACROS = "updated_food_macros"
        const val UPDATED_FOOD_PATH = "updated_food_path"
        const val IS_EDIT_MODE = "is_edit_mode"
        // A null isEditMode is stored as false. The wrap is only put in when non-null, so a
        // missing wrap later reads back as null and gives an empty add form.
        fun newInstance(
            isEditMode: Boolean?,
            customFoodItem: UserFoodItemWrap?
        ): AddNewMealFragment {
            return AddNewMealFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(IS_EDIT_MODE, isEditMode ?: false)
                    if (customFoodItem != null) {
                        putParcelable(USER_MEAL, customFoodItem)
                    }
                }
            }
        }

        // Both extras are null when item is null. The result is set before the back press so the
        // activity has it when this screen closes, and the keyboard is hidden first so it does not
        // stay open over the previous screen.
        private fun setResultAndExit(fragment: AddNewMealFragment, item: UserFoodItemWrap?) {
            fragment.activity?.run {
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra(UPDATED_FOOD_PATH, item?.remotePath)
                    putExtra(UPDATED_FOOD_MACROS, item?.foodItem?.macros)
                })
            }
            KeyboardUtil.hideKeyboard(fragment.activity)
            fragment.activity?.onBackPressed()
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_add_new_meal
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Setting header as title
        headerText = requireView().findViewById<View>(R.id.topHeader).findViewById<View>(com.dgates.app.R.id.tvHeaderText) as AppCompatTextView
        headerText.text = getString(R.string.addFoodTitle)
        // A wrap in the arguments switches the title and the button text to edit wording; the edit
        // flag itself is read again only on save.
        val wrap = arguments?.getParcelable<UserFoodItemWrap>(USER_MEAL)

        if (wrap != null) {
            addItemList = viewModel.cells(wrap)
            headerText.text = getString(R.string.editFoodTitle)
            requireView().findViewById<AppCompatButton>(R.id.btn_add_new_item).text =
                getString(R.string.update)
        } else {
            addItemList = viewModel.cells(null)
        }
        rvAdapterAddNew = AddNewMealAdapter(addItemList, this, this)

        requireView().findViewById<RecyclerView>(
            R.id.rvItems
        )?.layoutManager = LinearLayoutManager(
            context,
            RecyclerView.VERTICAL,
            false
        )
        // The RecyclerView is looked up on each call; each of these lines is skipped if it is not
        // found.
        requireView().findViewById<RecyclerView>(R.id.rvItems)?.adapter = rvAdapterAddNew
        requireView().findViewById<RecyclerView>(R.id.rvItems)?.isNestedScrollingEnabled = true

        // The validator runs over all adapter cells first; saveMealData then runs its own empty
        // check, so a failed check at either step shows the same toast.
        requireView().findViewById<AppCompatButton>(R.id.btn_add_new_item).setOnClickListener {
            if (EditTextValidator.checkNullInput(
                    requireContext(),
                    rvAdapterAddNew!! as ListDelegationAdapter<List<Cell>>
                )
            ) {
                saveMealData(rvAdapterAddNew?.items ?: emptyList())
            } else {
                showToast(getString(R.string.all_fields_text))
            }
        }
        btBack = requireView().findViewById<View>(R.id.topHeader)
            .findViewById<View>(com.dgates.app.R.id.ivClose) as AppCompatImageView
        btBack.visibility = View.VISIBLE
        headerText.visibility = View.VISIBLE
        btBack.setImageResource(R.drawable.back)
        btBack.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Only spinner cells change state here. A name pick is kept as is. A unit pick is matched
     * against the volume and weight suffixes and stored as that UnitMap value; any other text
     * returns and leaves the old unit.
     */
    override fun onItemClick(selectedText: String, cell: Cell, position: Int) {
        if (cell is UserInputCellSpinner) {
            when (cell.key) {
                getString(R.string.name) -> {
                    servingText = selectedText
                }

                getString(R.string.unit) -> {
                    servingUnitText = when (selectedText) {
                        UnitUtils.getUnitSuffix(UnitMap.MEAL_VOLUME) -> UnitMap.MEAL_VOLUME.value
                        UnitUtils.getUnitSuffix(UnitMap.MEAL_WEIGHT) -> UnitMap.MEAL_WEIGHT.value
                        else -> return
                    }

                }
            }
        }
    }

    /**
     * Not in edit mode, loading is shown until the view model calls back with the new item, and
     * that item is returned. In edit mode, the update is started and the screen exits straight
     * away with the original wrap; with no wrap, only the exit happens.
     */
    private fun saveMealData(items : List<Cell>) {
        val wrap = arguments?.getParcelable<UserFoodItemWrap>(USER_MEAL)
        val isEditMode = arguments?.getBoolean(IS_EDIT_MODE, false) ?: false

        if (checkEmptyValues(items)) {
            if (!isEditMode) {
                showLoading(true)
                viewModel.update(items, servingText, servingUnitText) { foodItemWrap, _ ->
                    showLoading(false)
                    setResultAndExit(this, foodItemWrap)
                }
            } else {
                if (wrap != null) {
                    viewModel.update(wrap, items, servingText, servingUnitText)
                }
                setResultAndExit(this, wrap)
            }
        }
        else {      //Displays toast if any field is empty
            showToast(getString(R.string.all_fields_text))
        }
    }

    /**
     * Input cells fail on a null or blank value. The first spinner whose key is not the name
     * string decides the result and ends the loop, so cells after it are not checked. It gets an
     * error flag and a redraw only when its value is null or empty, but it also fails when blank.
     */
    private fun checkEmptyValues(items: List<Cell>): Boolean{
        for(element in items){
            if(element is UserInputCell){
                if(element.value.isNullOrBlank()){
                    return false
                }
            }
            else if(element is UserInputCellSpinner){
                if(!element.key.equals(getString(R.string.name),ignoreCase = true)){
                    if(element.value.isNullOrEmpty()){
                        element.showError = true
                        rvAdapterAddNew?.notifyItemChanged(items.indexOf(element))
                    }
                    return !element.value.isNullOrBlank()
                }
            }
        }
        return true
    }

    /**
     * Shows a success toast and goes back; the result data is not read.
     */
    fun onSuccessUpdateAddedMeal(
        result: Result.Success<Pair<String, UserFoodItem>>,
    ) {
        showToast(getString(R.string.toast_update_successful))
        activity?.onBackPressed()
    }

    /**
     * Enables the save button again so the user can retry.
     */
    fun onError() {
        requireView().findViewById<AppCompatButton>(R.id.btn_add_new_item)?.isEnabled = true
    }

    /**
     * Reloads the cells from the adapter first so edits made by the cell views are seen.
     */
    override fun onTextChange(changedText: String, item: Cell) {
        addItemList = rvAdapterAddNew?.items ?: emptyList()
        if (item is UserInputCell) {

            when (item.key) {
                // A serving size change only rebuilds the header text. The redraw is posted so it
                // runs after the current text callback returns.
                getString(R.string.size) -> {
                    updateNutritionInfo()
                    requireView().findViewById<RecyclerView>(R.id.rvItems).post {
                        rvAdapterAddNew?.notifyItemChanged(NUTRITION_HEADER.ordinal)
                    }
                }

                else -> {
                    // Empty macro fields count as "0". Calories = (protein + carbs) × 4 + fat × 9;
                    // for example, protein 10, carbs 20 and fat 5 give 120 + 45 = 165, which is
                    // passed to format(1). A result of zero or less leaves the calories field
                    // blank.
                    val protein = (addItemList[PROTEIN.ordinal] as UserInputCell).value
                        .takeUnless { it.isNullOrEmpty() } ?: "0"
                    val fat = (addItemList[FAT.ordinal] as UserInputCell).value
                        .takeUnless { it.isNullOrEmpty() } ?: "0"
                    val carbs =
                        (addItemList[CARBS.ordinal] as UserInputCell).value.takeUnless { it.isNullOrEmpty() } ?: "0"

                    val cal =
                        (protein.localeDouble() + carbs.localeDouble()) * 4 + (
                            fat
                        ).localeDouble() * 9
                    val calories = if (cal <= 0.0) "" else cal.format(1)
                    // Only a changed value is redrawn: the redraw reports the calories text again.
                    if ((addItemList[CALORIES.ordinal] as UserInputCell).value == calories) return
                    (addItemList[CALORIES.ordinal] as UserInputCell).value = calories
                    requireView().findViewById<RecyclerView>(R.id.rvItems).post {
                        rvAdapterAddNew?.notifyItemChanged(CALORIES.ordinal)
                    }
                }
            }
        } else if (item is UserInputCellSpinner) {
            when (item.key) {
                getString(R.string.name) -> {
                    updateNutritionInfo()
                    rvAdapterAddNew?.notifyItemChanged(NUTRITION_HEADER.ordinal)
                }

                // The chosen unit is copied onto the serving size cell. Then two cells from
                // SERVING_SIZE onwards are redrawn so the unit shows there.
                getString(R.string.unit) -> {
                    val unitValue =
                        (addItemList[SERVING_UNIT.ordinal] as UserInputCellSpinner).value.toString()
                    (addItemList[SERVING_SIZE.ordinal] as UserInputCell).units = unitValue
                    updateNutritionInfo()
                    rvAdapterAddNew?.notifyItemRangeChanged(
                        SERVING_SIZE.ordinal,
                        2
                    )
                }

                else -> {}
            }
        }
    }

    /**
     * Header text is built from the serving value spinner, the size and the unit spinner through
     * the nutrition_per_serving string. A blank size clears the header. A null size leaves the
     * header as it was.
     */
    private fun updateNutritionInfo() {
        val servingSize = (addItemList[SERVING_SIZE.ordinal] as UserInputCell).value
        servingSize?.let {
            if (it.isNotBlank()) {
                val desc = getString(
                    R.string.nutrition_per_serving,
                    (addItemList[SERVING_VALUE.ordinal] as UserInputCellSpinner).value,
                    it,
                    (addItemList[SERVING_UNIT.ordinal] as UserInputCellSpinner).value
                )
                (addItemList[NUTRITION_HEADER.ordinal] as CustomMealHeaderCell).desc = desc
            } else {
                (addItemList[NUTRITION_HEADER.ordinal] as CustomMealHeaderCell).desc = ""
            }
        }
    }



    /**
     * Pressing next on the keyboard does nothing extra on this screen.
     */
    override fun onKeyboardNextClicked(position: Int, cell: UserInputCell) {

    }

    /**
     * Image taps on cells are ignored here.
     */
    override fun onImageClicked(cell: Cell) {

    }
}
