/*
 * Builds the input cells for a body-fat form from prefilled measurements converted to the user's
 * local units, and saves waist, hip and neck values to shared preferences. getFields converts each
 * prefilled value, then adds cells in display order: an optional gender spinner, height, waist,
 * hip (female only), neck and a calculate button. It posts the finished list to one LiveData and
 * returns that LiveData. getHipCell builds the hip cell used there, and bodyFatDataInPreference
 * writes to preferences on its own, independent of the cell list.
 */
package com.seltafen.fitness.modules.profile.onboarding.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.text.InputType

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.modules.profile.onboarding.cell.HeightSpinnerCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.genericCells.BaseButtonCell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericCells.UserInputCellSpinner
import com.seltafen.repository.components.heightNotation
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.components.localUnitSystem
import com.seltafen.repository.components.UnitSystem
import com.seltafen.repository.data.SUBTYPES
import com.seltafen.repository.util.UnitUtils
import com.seltafen.fitness.ui.R

import kotlin.text.Regex

class BodyFatCalculatorViewModel(val app: Application, val preference: SharedPreferences) :
    BaseScopeViewModel(app) {

    /**
     * A single LiveData shared by every getFields call, so observers of a LiveData returned
     * earlier also receive lists posted by later calls.
     */
    private val bodyFatFields = MutableLiveData<List<Cell>>()

    fun getFields(gender: String?, prefilledData: HashMap<SUBTYPES, Double?>): LiveData<List<Cell>> {
        val height = prefilledData[SUBTYPES.HEIGHT]?.localUnit("height")
        val heightText =
            height?.heightNotation()
        val waist = prefilledData[SUBTYPES.WAIST]?.localUnit("length")
        val neck = prefilledData[SUBTYPES.NECK]?.localUnit("length")
        val hips = prefilledData[SUBTYPES.HIPS]?.localUnit("length")
        val fields = mutableListOf<Cell>()

        //add gender to spinner cell
        if (gender.isNullOrEmpty() || gender != "Male" && gender != "Female") {
            // The spinner appears when gender is null, empty, or anything other than exactly
            // "Male" or "Female". This match is case-sensitive, while the hip check below ignores
            // case.
            fields.add(
                UserInputCellSpinner(
                    label = "Gender", items = mutableListOf(
                        app.getString(
                            R.string.genderMale
                        ), app.getString(R.string.genderFemale)
                    )
                )
            )
        }

        // A metric height is typed into a free-text field; any other unit system gets a
        // feet-and-inch spinner instead.
        if (localUnitSystem("height") == UnitSystem.METRIC.unitName) {
            //add height in editText as its in cms
            fields.add(
                UserInputCell(
                    title = app.getString(R.string.height),
                    value = heightText?.let {
                        // Whole values lose their trailing ".0", so a height text of "180.0" is
                        // shown as "180".
                        if (it.endsWith(".0")) {
                            it.replace(".0", "")
                        } else {
                            String.format(it, 2)
                        }
                    } ?: "",
                    errorMessage = "0",
                    type = UnitUtils.getUnitTypeFromUnitString("height").unit,
                    cellSubtype = UnitUtils.getUnitTypeFromUnitString("height"),
                    keyboardType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                )
            )
        } else {
            //add height in spinner if imperial
            val heightValue =
                heightText?.let { Regex("'").split(it, 2) }
            // The text is split at the first apostrophe into at most two parts. For "5'11\"" this
            // gives feet 5 and inch "11\"", which becomes 11 once the double quote is stripped. A
            // missing or non-integer part falls back to 5.
            val feet = heightValue?.getOrNull(0)?.toIntOrNull() ?: 5
            val inch = heightValue?.getOrNull(1)?.replace("\"", "")?.toIntOrNull() ?: 5

            fields.add(
                HeightSpinnerCell(
                    label = app.getString(R.string.height),
                    feet = feet,
                    inch = inch
                )
            )
        }

        //add waist
        fields.add(
            UserInputCell(
                title = "Waist (at navel)",
                value = waist?.let {
                    // A whole value such as 32.0 is shown as "32"; any other value goes through
                    // the format extension with 2. A null waist leaves the field empty.
                    if (it.toString().endsWith(".0")) {
                        it.toString().replace(".0", "")

                    } else {
                        it.format(2)
                    }
                } ?: "",
                errorMessage = "0",
                type = UnitUtils.getUnitTypeFromUnitString("length").unit,
                cellSubtype = UnitUtils.getUnitTypeFromUnitString("length"),
                keyboardType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            )
        )

        // The hip cell is added only for a female gender, compared without case. When gender is
        // null, the form shows a gender spinner but no hip cell.
        if (gender.equals("Female", true)) {
            fields.add(getHipCell(hips))
        }

        //add neck
        fields.add(
            UserInputCell(
                title = "Neck (at narrowest)",
                value = neck?.let {
                    if (it.toString().endsWith(".0")) {
                        it.toString().replace(".0", "")
                    } else {
                        it.format(2)
                    }
                } ?: "",
                errorMessage = "0",
                type = UnitUtils.getUnitTypeFromUnitString("length").unit,
                cellSubtype = UnitUtils.getUnitTypeFromUnitString("length"),
                keyboardType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            )
        )

        fields.add(
            BaseButtonCell(
                label = app.getString(R.string.calculate)
            )
        )

        // postValue delivers the list later on the main thread, so the LiveData returned on the
        // next line may not hold this list yet.
        bodyFatFields.postValue(fields)

        return bodyFatFields
    }

    /**
     * Uses the same whole-number formatting as the waist and neck cells, and sets animate to true.
     */
    fun getHipCell(hips: Double?): UserInputCell {
        return UserInputCell(
            title = "Hip (at widest)",
            value = hips?.let {
                if (it.toString().endsWith(".0")) {
                    it.toString().replace(".0", "")
                } else {
                    it.format(2)
                }
            } ?: "",
            errorMessage = "0",
            type = UnitUtils.getUnitTypeFromUnitString("length").unit,
            cellSubtype = UnitUtils.getUnitTypeFromUnitString("length"),
            keyboardType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            animate = true
        )
    }

    fun bodyFatDataInPreference(
        waist: Double?, hips: Double?, neck: Double?
    ) {
        // Each value is stored as a string, with null written as an empty string. A missing
        // measurement therefore overwrites the earlier stored value instead of removing the key.
        // apply commits the edit asynchronously.
        preference.edit().putString("waist_value", waist?.toString() ?: "")
            .putString("hip_value", hips?.toString() ?: "")
            .putString("neck_value", neck?.toString() ?: "").apply()
    }
}
