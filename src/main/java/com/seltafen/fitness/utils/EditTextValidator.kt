/*
 * Validates form rows held in a RecyclerView delegation adapter. Each check walks every item and
 * applies a rule chosen by the cell's type. On a failure it sets showError and calls
 * notifyItemChanged for that position, so the row redraws with its error. A check does not stop at
 * the first failure: all bad rows are marked in one pass, and the result is true only when no row
 * failed. Some checks also rewrite AddWaterCell values to a plain US-formatted number, so callers
 * see changed cell values afterwards.
 */
package com.seltafen.fitness.utils

import android.content.Context
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.homeActivity.AddWaterCell
import com.seltafen.fitness.modules.profile.cell.HeightSpinnerCell
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericCells.UserInputCellSpinner
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

object EditTextValidator {

    /**
     * An AddWaterCell whose key equals this text must hold a positive number in checkEmptyInput;
     * other AddWaterCells need only non-blank text.
     */
    private var WATER_INTAKE: String = "Water Intake"

    fun checkEmptyInput(rvAdapter: ListDelegationAdapter<List<Cell>>): Boolean{
        var isError = false
        for((i, value) in rvAdapter.items.withIndex()){
            if(value is AddWaterCell){
                val currCell = rvAdapter.items[i] as AddWaterCell
                // Commas are stripped before localeDouble, so "1,500" is read as 1500 and passes;
                // blank text or a value of 0 or less fails.
                val result = if(currCell.value.isNullOrBlank()){
                    true
                }else if(currCell.key == WATER_INTAKE){
                    (currCell.value?.replace(",", "")?.localeDouble() ?: 0.0) <= 0.0
                }else{
                    false
                }
                // Only passing water-intake cells are rewritten. For example, "0.75" stays "0.75"
                // and "2,000" becomes "2000.0".
                if(result){
                    isError = true
                    currCell.showError = true
                    rvAdapter.notifyItemChanged(i)
                } else if(currCell.key == WATER_INTAKE){
                    // Normalise the water intake to a plain US-formatted number
                    currCell.value = NumberFormat.getNumberInstance(Locale.US).parse(currCell.value.toString()).toDouble().toString()
                }
            } else if(value is UserInputCell){
                val currCell = rvAdapter.items[i] as UserInputCell
                // Only blank text fails here; unlike checkNullInput, disabled fields and the size
                // field are not exempt.
                val result =
                    currCell.value.isNullOrBlank() || currCell.value.toString().trim().isEmpty()
                if(result){
                    isError = true
                    currCell.showError = true
                    rvAdapter.notifyItemChanged(i)
                }
            } else if(value is UserInputCellSpinner){
                val currCell = rvAdapter.items[i] as UserInputCellSpinner
                // A spinner row is checked only while its text is visible; a hidden one passes
                // even when empty.
                val firstResult =
                    currCell.spinnerTextValue.trim().isEmpty() && currCell.textVisibility

                if(firstResult){
                    isError = true
                    currCell.showError = true
                    rvAdapter.notifyItemChanged(i)
                }
            } else if (value is HeightSpinnerCell) {
                val currCell = rvAdapter.items[i] as HeightSpinnerCell
                // Height fails only when both selections are 0; one non-zero part is enough, e.g.
                // 0 and 5 passes.
                val result = currCell.selectedValue1 == 0 && currCell.selectedValue2 == 0
                if(result){
                    isError = true
                    currCell.showError = true
                    rvAdapter.notifyItemChanged(i)
                }
            }

        }

        return !isError
    }


    /**
     * Checks every AddWaterCell whatever its key, and rewrites the value before testing it. The US
     * parse reads the leading number, e.g. "1,500" gives "1500.0" and "2.5ml" gives "2.5". Text
     * that does not start with a number, e.g. empty text, is left as it is and fails.
     */
    fun checkNonZeroValues(rvAdapter: ListDelegationAdapter<List<Cell>>): Boolean{

        var isError = false

        for((i, value) in rvAdapter.items.withIndex()){
            if (value is AddWaterCell) {
                val currCell = rvAdapter.items[i] as AddWaterCell
                // A null value becomes the text "null", which does not parse; the caught
                // ParseException turns into null and marks the row as failing.
                val parsed = try {
                    NumberFormat.getNumberInstance(Locale.US).parse(currCell.value.toString())
                } catch (e: ParseException) {
                    null
                }
                if (parsed != null) currCell.value = parsed.toDouble().toString()
                // The rewritten value is tested again, so a parsed zero or a negative number, e.g.
                // "-3" giving "-3.0", also fails.
                val result = parsed == null || (currCell.value?.localeDouble()?.toDouble() ?: 0.0) <= 0.0
                if(result){
                    isError = true
                    currCell.showError = true
                    rvAdapter.notifyItemChanged(i)
                }
            }
        }

        return !isError
    }

    fun checkNullInput(context: Context, rvAdapter: ListDelegationAdapter<List<Cell>>): Boolean{

        var isError = false

        for((i, value) in rvAdapter.items.withIndex()) {

            // UserInputCellSpinner is tested before UserInputCell here, and its rule is the same
            // as in checkEmptyInput.
            if(value is UserInputCellSpinner) {

                val currCell = rvAdapter.items[i] as UserInputCellSpinner
                val firstResult =
                    currCell.spinnerTextValue.trim().isEmpty() && currCell.textVisibility
                if(firstResult){
                    isError = true
                    currCell.showError = true
                    rvAdapter.notifyItemChanged(i)
                }


            } else if(value is UserInputCell) {
                val currCell = rvAdapter.items[i] as UserInputCell
                // Disabled fields and the field whose key equals the localized size string are
                // exempt; any other blank field fails.
                val result =
                    currCell.etEnabled  && currCell.key != context.getString(R.string.size) &&
                            (currCell.value.isNullOrBlank() || currCell.value.toString().trim().isEmpty())
                if(result){
                    isError = true
                    currCell.showError = true
                    rvAdapter.notifyItemChanged(i)
                }
            }
        }

        return !isError
    }


}
