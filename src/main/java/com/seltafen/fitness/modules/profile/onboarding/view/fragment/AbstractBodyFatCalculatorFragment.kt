/*
 * Base bottom-sheet dialog for body fat calculators, where subclasses implement calculateBodyFat
 * and share a gender, a measurement map keyed by SUBTYPES and four cached measurement fields.
 * Callers store values with setBodyFatMeasurementValues, and getPrefilledData then copies height,
 * waist, hip and neck into the fields, so the fields match the map only after that call. The
 * dialog opens fully expanded.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.fragment

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.BodyFatCalculatorViewModel
import com.seltafen.fitness.ui.core.BaseBottomSheetDialogFragment
import com.seltafen.repository.data.SUBTYPES
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractBodyFatCalculatorFragment() :
    BaseBottomSheetDialogFragment<BodyFatCalculatorViewModel>() {
    override val viewModel: BodyFatCalculatorViewModel by viewModel()

    var gender: String = "Male"
    var inputValues: HashMap<SUBTYPES, Double?> = HashMap()
    var neck = 0.0
    var waist = 0.0
    var hip = 0.0
    var height = 0.0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast assumes the base class builds a BottomSheetDialog; any other dialog type throws
        // ClassCastException here.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Open the sheet fully expanded at full screen height
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet =
                bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!! as FrameLayout
            val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
            // Peek height is set to the whole screen height, so the collapsed state is no shorter
            // than the expanded one.
            behavior.peekHeight = Resources.getSystem().displayMetrics.heightPixels
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            (bottomSheet.layoutParams).height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        return dialog
    }

    abstract fun calculateBodyFat()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
    }

    fun getPrefilledData(): HashMap<SUBTYPES, Double?> {
        // Missing keys and stored nulls both become 0.0; a map holding only HEIGHT=170.0 sets
        // height to 170.0 and leaves waist, hip and neck at 0.0.
        height = inputValues[SUBTYPES.HEIGHT] ?: 0.0
        waist = inputValues[SUBTYPES.WAIST] ?: 0.0
        hip = inputValues[SUBTYPES.HIPS] ?: 0.0
        neck = inputValues[SUBTYPES.NECK] ?: 0.0
        return inputValues
    }

    fun setBodyFatMeasurementValues(subType: SUBTYPES, value: Double?) {
        // A null value is still stored as an entry, and getPrefilledData later reads it as 0.0.
        inputValues[subType] = value
    }
}
