/*
 * Onboarding step that shows a slider for the scale question at a given index. viewInitialization
 * loads the step's ScaleModel, reports the step as complete, fills the header, slider and end
 * labels, and applies the keyboard rule. saveDataToFirestore sends the rounded slider value to the
 * view model and then advances.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.os.Bundle
import android.view.View
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataUpdated
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractScaleFragment
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.support.helper.KeyboardUtil
import kotlinx.android.synthetic.main.fragment_scale.*
import kotlin.math.min
import kotlin.math.roundToInt

class ScaleFragment : AbstractScaleFragment() {
    private var currentFragmentIndex: Int? = 0
    lateinit var scaleData: OnBoardingViewModel.ScaleModel

    companion object {
        fun newInstance(currentFragmentIndex: Int, isSkipping: Boolean = false): ScaleFragment {
            val fragment = ScaleFragment()
            val args = Bundle()
            args.putInt("currentFragmentIndex", currentFragmentIndex)
            args.putBoolean("is_skipping", isSkipping)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_scale

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // The index and scaleData are read here rather than in onCreate; setupView below needs
        // scaleData already set.
        currentFragmentIndex = arguments?.getInt("currentFragmentIndex", 0)
        currentFragmentIndex?.let {
            scaleData = getData(it)
        }
        (activity as OnDataSelected).onDataSelected(true)
        setupView()
        finalizeKeyboardState()
    }

    /**
     * Reads the "is_skipping" argument, removes it from the arguments and hides
     * the keyboard unless the fragment was opened while skipping.
     */
    private fun finalizeKeyboardState() {
        val isSkipping = arguments?.getBoolean("is_skipping", false) ?: false

        // Perform cleanup
        arguments?.remove("is_skipping")

        // Only hide the keyboard when not skipping
        if (!isSkipping) {
            KeyboardUtil.alwaysHideKeyboard(activity)
        }
    }

    private fun setupView() {
        tvHeader.text = scaleData.title
        // The slider runs from 1 to the step count. A saved value above the top is clamped, e.g.
        // step 10 with saved "12" shows 10, and an unparseable value such as "abc" shows 1.
        slider.valueFrom = 1.0f
        slider.valueTo = scaleData.step.toFloat()
        scaleData.value.toFloatOrNull()?.let {
            slider.value = min(it, slider.valueTo)
        } ?: run {
            slider.value = slider.valueFrom
        }
        labelLeft.text = scaleData.min
        labelRight.text = scaleData.max
    }

    /**
     * Reused buffer, cleared before each save so only one value is sent.
     */
    private val value = arrayListOf<String>()

    fun saveDataToFirestore() {
        value.clear()
        // The float is rounded to the nearest whole number, e.g. 6.6 becomes "7".
        value.add(slider.value.roundToInt().toString())
        val id = scaleData.id
        // The value is saved under the step's id before the host is asked to advance.
        viewModel.saveOnboardingValuesToFirestore(id, value)
        startNext()
    }

    private fun startNext() {
        (activity as OnDataUpdated).setOnDataUpdated()
    }
}
