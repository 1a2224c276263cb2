package com.seltafen.fitness.ui.onboarding.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.cell.HeightSpinnerCell
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnBodyFatCalculated
import com.seltafen.fitness.modules.profile.onboarding.view.fragment.AbstractBodyFatCalculatorFragment
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericCells.UserInputCellSpinner
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.seltafen.fitness.ui.onboarding.adapter.BodyFatCalculatorAdapter
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.data.SUBTYPES
import timber.log.Timber
import java.util.HashMap
import kotlin.math.log10

/**
 * The BodyFatCalculatorFragment class represents a fragment in an Android app that calculates body
 * fat percentages
 */
class BodyFatCalculatorFragment : AbstractBodyFatCalculatorFragment(),
    BodyFatCalculatorAdapter.BodyFatCellListener, FormCellListener {

    lateinit var rvAdapter: BodyFatCalculatorAdapter


    /**
     * The companion object is an object that is associated with a class, rather than an instance of the
     * class. It allows you to define members (such as properties or functions) that can be accessed
     * and called directly on the class itself, without having to create an instance of the class first.
     */
    companion object {

        val TAG = BodyFatCalculatorFragment::class.java.name

        /**
         * The `newInstance` function creates a new instance of `BodyFatCalculatorFragment` and sets the
         * `gender` and `bodyFatData` parameters in the fragment's arguments.
         *
         * @param gender The `gender` parameter is a string that represents the gender of the user.
         * @param bodyFatData The measurements already entered by the user.
         * @return The function `newInstance` returns a new instance of `BodyFatCalculatorFragment`.
         */
        fun newInstance(gender: String?, bodyFatData:HashMap<SUBTYPES,Double?>): BodyFatCalculatorFragment {
            val frag = BodyFatCalculatorFragment()
            val args = Bundle()
            args.putString("gender", gender)
            args.putSerializable("map_data",bodyFatData)
            frag.arguments = args
            return frag
        }
    }

    /**
     * The `viewInitialization` function is responsible for setting up the view and initializing the UI
     * components.
     *
     * @param view The "view" parameter is the main view of the fragment. It is usually the root view of
     * the layout file associated with the fragment.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        readArguments()
        setupViewData()
        setupViewModelObservers()
        setupListeners()
    }

    /**
     * The function sets up the view data by initializing the adapter and setting the layout manager and
     * adapter for a recycler view.
     */
    private fun setupViewData() {
        rvAdapter = BodyFatCalculatorAdapter(
            mutableListOf(),
            this, this
        )
        requireView().findViewById<RecyclerView>(R.id.rv_body_fat)?.layoutManager =
            LinearLayoutManager(
                activity,
                RecyclerView.VERTICAL,
                false
            )
        requireView().findViewById<RecyclerView?>(R.id.rv_body_fat)?.adapter = rvAdapter
    }

    /**
     * The function sets up observers for the view model and updates the UI accordingly.
     */
    private fun setupViewModelObservers() {
        // Each emission replaces the adapter's whole list.
        viewModel.getFields(gender, getPrefilledData()).observe(viewLifecycleOwner) {
            rvAdapter.setItems(it.toMutableList())
            rvAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The function reads arguments from a bundle and assigns them to variables.
     */
    private fun readArguments() {
        gender = arguments?.getString("gender") ?: ""
        val serializable=arguments?.getSerializable("map_data")
        // This is an unchecked cast. It throws if the "map_data" argument is missing, so the
        // fragment must come from newInstance.
        inputValues = serializable as HashMap<SUBTYPES,Double?>
    }

    /**
     * The function sets up listeners for a view, specifically a click listener on an image view that
     * dismisses the current sheet.
     */
    private fun setupListeners() {
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismissSheet()
        }
    }


    /**
     * The onButtonClicked function validates the user input fields, flags every empty field with an
     * error and calculates the body fat when all of them are filled.
     */
    override fun onButtonClicked() {
        // validate input fields
        var isShowErrorRequired = false
        // Only UserInputCell rows are validated, and spinner cells are never checked. showError is
        // only ever set here, never cleared.
        rvAdapter.getItems().forEachIndexed { index, item ->
            if (item is UserInputCell) {
                if ((item).value.isNullOrEmpty()) {
                    item.showError = true
                    rvAdapter.notifyItemChanged(index)
                    isShowErrorRequired = true
                }
            }
        }
        if (!isShowErrorRequired)
            calculateBodyFat()
    }

    /**
     * The function calculates the body fat percentage based on the user's gender and entered
     * measurements.
     */
    override fun calculateBodyFat() {
        // Measurements are stored before the result is checked. They are stored even when the
        // result is later rejected.
        viewModel.bodyFatDataInPreference(waist, hip, neck)

        val bodyFat = when (gender) {
            "Male" -> {
                // This is the circumference body-density equation passed through 495 / density -
                // 450. With centimetre inputs of waist 85, neck 38 and height 178, the denominator
                // is 1.0324 - 0.3190 + 0.3478 = 1.0612. That gives 495 / 1.0612 - 450 ≈ 16.4.
                495 / (1.0324 - 0.19077 * log10(waist - neck) + 0.15456 * log10(height)) - 450
            }

            "Female" -> {
                495 / (1.29579 - 0.35004 * log10(
                    waist + hip - neck
                ) + 0.22100 *
                        log10(height)) - 450
            }

            else -> {
                // An unrecognised gender gives 0.0. This passes both checks and is reported as
                // "0.0".
                0.0
            }
        }

        when {
            // If waist equals neck, log10(0) is -Infinity, so the result is -450 and lands here.
            // If the log argument is negative, the result is NaN, which is handled here as well.
            bodyFat.isNaN() || bodyFat < 0 -> {
                context?.let { it.showShortToast(getString(com.seltafen.fitness.ui.R.string.body_fat_less_zero)) }
            }

            bodyFat > 100 -> {
                context?.let { it.showShortToast(getString(com.seltafen.fitness.ui.R.string.body_fat_more_hundred)) }
            }

            else -> {
                (requireActivity() as OnBodyFatCalculated).onCalculated(
                    bodyFat.toString(),
                    inputValues
                )
                dismissSheet()
            }
        }
    }

    /**
     * The function dismisses the dialog.
     */
    private fun dismissSheet() {
        dialog?.dismiss()
    }

    /**
     * The function is called when an item in a RecyclerView is clicked and handles different cell types.
     *
     * @param selectedText The selected text that was clicked by the user.
     * @param cell The clicked cell.
     * @param position The position parameter represents the position of the clicked item in the
     * RecyclerView.
     */
    override fun onItemClick(selectedText: String, cell: Cell, position: Int) {
        when (cell) {
            is UserInputCellSpinner -> {
                handleGenderChanged(selectedText)
            }

            is HeightSpinnerCell -> {
                handleHeightChanged(cell)
            }
        }
    }

    /**
     * The function handles the change in height and updates the corresponding values and measurements.
     *
     * @param cell The `cell` parameter is an instance of the `HeightSpinnerCell` class.
     */
    private fun handleHeightChanged(cell: HeightSpinnerCell) {
        height =
            ((12 * cell.selectedValue1 + cell.selectedValue2) / 12.0).serverUnit("height")
        setBodyFatMeasurementValues(SUBTYPES.HEIGHT, height)
    }

    /**
     * The function handles the change in gender selection and updates the UI accordingly.
     *
     * @param selectedText The selected text parameter represents the text that was selected by the user.
     * Any text other than the female label is treated as male.
     */
    private fun handleGenderChanged(selectedText: String) {
        this.gender = if (selectedText == getString(R.string.genderMale)) {
            "Male"
        } else if (selectedText == getString(R.string.genderFemale)) {
            "Female"
        } else {
            "Male"
        }


        if (gender == "Male") {
            // Switching to Male removes the hip row and zeroes hip. A later switch to Female
            // therefore re-adds the row with the converted value of 0.
            val index = rvAdapter.getIndexOf("Hip (at widest)")
            hip = 0.0
            if (index != -1) {
                rvAdapter.removeIndexOf(index)
            }
        } else if (gender == "Female") {
            // The hip cell goes in at the neck row's index, so it appears just before neck.
            // Nothing is added if the neck row is absent.
            rvAdapter.getIndexOf("Neck (at narrowest)").let {
                if (it != -1) {
                    val hipTemp = hip.localUnit("length")
                    rvAdapter.addAtIndex(
                        it,
                        viewModel.getHipCell(hipTemp)
                    )
                }
            }
        }
    }

    /**
     * The function does nothing when an image is clicked.
     *
     * @param cell The clicked cell.
     */
    override fun onImageClicked(cell: Cell) {

    }

    /**
     * The function handles text changes and updates the corresponding values based on the cell's
     * content.
     *
     * @param changedText The `changedText` parameter is a string that represents the text that has been
     * changed or entered by the user.
     * @param cell The cell whose text changed.
     */
    override fun onTextChange(changedText: String, cell: Cell) {
        if (cell is UserInputCell) {
            // Empty text leaves the previous stored value unchanged. A cleared field keeps its
            // last number until validation flags it.
            if (changedText.isNotEmpty())
                // These keys must match the cell keys produced by getFields and the labels used
                // with getIndexOf.
                when (cell.key) {
                "Waist (at navel)" -> {
                    waist = changedText.localeDouble().serverUnit("length")
                    setBodyFatMeasurementValues(SUBTYPES.WAIST, waist)
                }

                "Neck (at narrowest)" -> {
                    neck = changedText.localeDouble().serverUnit("length")
                    setBodyFatMeasurementValues(SUBTYPES.NECK, neck)
                }

                "Hip (at widest)" -> {
                    hip = changedText.localeDouble().serverUnit("length")
                    setBodyFatMeasurementValues(SUBTYPES.HIPS, hip)
                }

                "Height" -> {
                    height = changedText.localeDouble().serverUnit("height")
                    setBodyFatMeasurementValues(SUBTYPES.HEIGHT, height)
                }
            }
        }
    }

    /**
     * The function logs the position in an error message.
     *
     * @param position The position parameter represents the position or index in a list or collection.
     * @param cell The input cell on which the keyboard's next action was pressed.
     */
    override fun onKeyboardNextClicked(position: Int, cell: UserInputCell) {
        Timber.e(position.toString())
    }

    /**
     * The function returns the layout resource for the body fat calculator fragment.
     *
     * @return The layout resource ID for the fragment_body_fat_calculator layout.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_body_fat_calculator
    }
}
