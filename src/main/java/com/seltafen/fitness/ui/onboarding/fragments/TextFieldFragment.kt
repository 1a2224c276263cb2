/*
 * Drives one onboarding question screen that asks for a single number, such as height or weight,
 * and lets the user switch between a metric and an imperial unit. setUpView loads the question,
 * picks the unit pair and input rules, and restores a previous answer. It then applies the user's
 * stored unit system unless a unit button was tapped. Whatever unit is shown, unformattedData
 * keeps the metric value: the text watcher, the unit toggles, the feet/inch spinners for height
 * and onCalculated all convert into it. saveDataToFirestore writes that value through the view
 * model and then tells the host activity to move on; the host must implement OnDataSelected and
 * OnDataUpdated.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataUpdated
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractTextFieldFragment
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.helper.DecimalsInputFilter
import com.seltafen.repository.components.imperialUnit
import com.seltafen.repository.components.metricUnit
import com.seltafen.repository.components.UnitSystem
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.QuestionType
import com.seltafen.repository.data.SUBTYPES
import com.seltafen.repository.data.config.Unit
import com.seltafen.repository.util.UnitUtils
import kotlinx.android.synthetic.main.text_field_fragment.*
import kotlin.math.abs
import kotlin.math.roundToInt

class TextFieldFragment : AbstractTextFieldFragment(), View.OnClickListener {
    /**
     * Nullable because it is read with arguments?.getInt, which yields null when the fragment has
     * no arguments; in that case no question data is loaded.
     */
    private var currentFragmentIndex: Int? = 0
    private var responseData: OnBoardingViewModel.OnBoardingDataModel? = null
    private var type: String = QuestionType.MEASURABLES.value
    private var subType: String = SUBTYPES.HEIGHT.value
    /**
     * Metric value of the answer, whichever unit is displayed; this is what gets saved.
     */
    private var unformattedData: Double = 0.0

    /**
     * Read once from the arguments; when true, the keyboard is not opened on first display.
     */
    private var isSkipping = false

    //Initial Selection
    //left for metric, right for imperial
    private var leftSelected: Boolean = true

    /**
     * Raised only while setInputView calls setText, so the text watcher can tell its own update
     * from user typing.
     */
    private var isSettingInputView = false

    /**
     * The first element is the unit type key and the second is the resolved Unit. Both are
     * assigned in setUpUnitButtonsAndKeyboard, and every read must happen after that call or the
     * lateinit access throws.
     */
    private lateinit var metricUnitType: Pair<String, Unit?>
    private lateinit var imperialUnitType: Pair<String, Unit?>

    private val spinnerListFeet = mutableListOf<String>()
    private val spinnerListInches = mutableListOf<String>()

    /**
     * Set once the user taps a unit button, so the stored profile unit system no longer overrides
     * the choice.
     */
    private var isUserUnitSelected = false

    /**
     * Answer list sent by saveDataToFirestore; it is cleared on each save, so it holds a single
     * entry.
     */
    private val value = arrayListOf<String>()

    companion object {
        fun newInstance(
            currentFragmentIndex: Int,
            isSkipping: Boolean = false
        ) = TextFieldFragment().apply {
            // The keys must match the reads in setUpView and finalizeKeyboardState.
            arguments = Bundle().apply {
                putInt("currentFragmentIndex", currentFragmentIndex)
                putBoolean("is_skipping", isSkipping)
            }
        }
    }

    override fun getLayoutRes() = R.layout.text_field_fragment

    /**
     * The base initialization runs first, then setUpView reads the arguments and binds the views.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        setUpView()
    }

    /**
     * Empty input is ignored. A number is read in the currently shown unit, converted to metric
     * for storage and displayed as given. setInputView is called without an input type or filters,
     * so the current ones stay.
     */
    fun onCalculated(value: String) {
        val numberValue = if (value.isNotEmpty()) value.localeDouble() else null
        if (numberValue != null) {
            unformattedData = getUnformattedValue(numberValue, leftSelected)
            setInputView(value = numberValue)
        }
    }

    private fun setUpView() {

        // The default 0 applies only when arguments exist but lack the key.
        currentFragmentIndex = arguments?.getInt("currentFragmentIndex", 0)

        responseData = currentFragmentIndex?.let {
            getData(it)
        }

        responseData?.let {
            tvHeader.text = it.title

            var prevValue: Double? = null
            if (it.value.isNotEmpty())
                prevValue = it.value.localeDouble()

            // A value already in the view model map for this subtype wins over the one stored on
            // the question.
            prevValue = viewModel.getValueFromMap(it.subType) ?: prevValue

            // The host is told "no value" first, then corrected below if a previous answer exists.
            // For example, a stored 0.0 keeps the next button disabled, because only values above
            // zero count.
            var isValueFilled = false

            (activity as OnDataSelected).onDataSelected(isValueFilled)

            if (prevValue != null) {
                isValueFilled = prevValue > 0
                etUserInput.setText(prevValue.toString())
                (activity as OnDataSelected).onDataSelected(isValueFilled)
                unformattedData = prevValue

            }

            // These must be set before setUpUnitButtonsAndKeyboard, which picks the unit type and
            // input rules from them.
            type = it.type!!
            subType = it.subType!!
            setUpUnitButtonsAndKeyboard(prevValue)
            setUpUnitToggle()
            setUpListener()
        }
        // leftSelected is true on a fresh instance. If it is false here, the imperial button
        // styling and imperial view are restored.
        if (!leftSelected) {
            updateUi(leftSelected)
            showImperialView()
        }
        finalizeKeyboardState()
        finalizedUserUnit()

    }

    private fun finalizeKeyboardState() {
        // The flag is removed after reading, so any later setup of this view opens the keyboard.
        isSkipping = arguments?.getBoolean("is_skipping", false) == true
        arguments?.remove("is_skipping")
        if (!isSkipping) {
            etUserInput.requestFocus()
            KeyboardUtil.showKeyboard(etUserInput)
        }
    }

    private fun finalizedUserUnit() {
        // Only when the user has not tapped a unit. METRIC selects the left button and any other
        // non-null unit system selects the right one. With no current user, the toggle stays as
        // set up.
        if (!isUserUnitSelected) {
            UserRepository.getCurrentUser()?.user?.unitSystem?.let {
                if (it == UnitSystem.METRIC.unitName) {
                    onMetricUnitSelected()
                } else {
                    onImperialUnitSelected()
                }
            }
        }
    }

    private fun setUpListener() {
        getFocusForInputView()

        etUserInput.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                // Notifies the host on every change, including setInputView's own setText, so the
                // next button follows the visible text.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val text = s.toString()
                    (activity as OnDataSelected).onDataSelected(text.isNotEmpty() && text.localeDouble(
                    ) > 0)
                    // Skips the setText of setInputView, so the Double that setInputView already
                    // put in the tag and the stored metric value stay unrounded. Typed and pasted
                    // text is stored.
                    if (isSettingInputView) return
                    // The tag gets null when the text is not a plain Kotlin double literal, for
                    // example with a comma decimal. The unit toggles then fall back to the raw
                    // text.
                    etUserInput.tag = text.toDoubleOrNull()
                    if (text.trim().isNotEmpty()) {
                        unformattedData =
                            getUnformattedValue(text.localeDouble(), leftSelected)
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }
            }
        )
        btnLeft.setOnClickListener(this)
        btnRight.setOnClickListener(this)
    }

    /**
     * Starting look: the left (metric) button is shown selected and the right one unselected.
     */
    private fun setUpUnitToggle() {
        context?.apply {
            btnLeft.setBackgroundDrawable(
                this.getDrawableWithTheme(
                    R.drawable.onboarding_left_button_shape,
                    com.seltafen.fitness.ui.R.style.Custom_View_Theme_OnBoardingUnit
                )

            )
            btnRight.setBackgroundDrawable(
                this.getDrawableWithTheme(
                    R.drawable.onboarding_right_button_shape,
                    com.seltafen.fitness.ui.R.style.Custom_View_Theme_WhiteWhite
                )
            )

            btnLeft.setTextColor(ContextCompat.getColor(this, R.color.white))
            btnRight.setTextColor(ContextCompat.getColor(this, com.seltafen.fitness.ui.R.color.fd_light_grey))
        }
    }

    /**
     * Only height is handled among profile subtypes. It takes whole numbers, and decimalAfter 0
     * makes a restored value display rounded, e.g. 175.6 shows as "176".
     */
    private fun setUpProfile(subType: String, prevValue: Double?) {
        when {
            subType.equals(SUBTYPES.HEIGHT.value) -> {

                setInputView(
                    InputType.TYPE_CLASS_NUMBER,
                    arrayOf(DecimalsInputFilter(4, 0, 299.0)),
                    decimalAfter = 0,
                    value = prevValue,
                )
            }
        }
    }

    private fun setUpUnitButtonsAndKeyboard(prevValue: Double?) {
        // height uses its own subtype as unit type instead of the tag's
        val unitType: String? = if (subType == SUBTYPES.HEIGHT.value) {
            subType
        } else {
            TagsRepository.getTagWrap(type)?.unitTypeOf(subType)
        }
        metricUnitType =
            Pair(unitType.orEmpty(), unitType?.metricUnit())
        imperialUnitType =
            Pair(unitType.orEmpty(), unitType?.imperialUnit())

        // Must follow the two assignments above, because updateInputView reads
        // metricUnitType.first.
        updateInputView(subType, prevValue)

        val metricUnit = metricUnitType.second?.unit
        val imperialUnit = imperialUnitType.second?.unit

        changeVisibility(View.VISIBLE, btnLeft, btnRight, tvUnit)
        btnLeft.text = metricUnit
        btnRight.text = imperialUnit
        tvUnit.text = metricUnit

        // No unit choice is offered for percentage or unitless questions.
        if (metricUnitType.first == "percentage") {
            hideUnitSelector()
        } else if (metricUnitType.first == "none") {
            hideUnitSelector()
        }
        // The selector is also hidden when both sides resolve to the same unit and conversion.
        // This includes the case where both Unit values are null, since null equals null on both
        // checks.
        if (metricUnitType.second?.conversion == imperialUnitType.second?.conversion && metricUnitType.second?.unit == imperialUnitType.second?.unit) {
            hideUnitSelector()
        }

    }

    private fun updateInputView(subType: String?, prevValue: Double?) {
        when (type) {
            QuestionType.PROFILE.value -> {
                subType?.let {
                    setUpProfile(it, prevValue)
                }
            }

            // The filter depends on the subtype. Weight uses its own metric bound, percentage
            // types another, and every other measurable the widest one.
            QuestionType.MEASURABLES.value -> {
                setInputView(
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    if (subType == SUBTYPES.WEIGHT.value) {
                        arrayOf(DecimalsInputFilter(4, 1, 361.9))
                    } else if (metricUnitType.first == UnitUtils.UnitMap.PERCENTAGE.value) {
                        arrayOf(DecimalsInputFilter(4, 1, 99.9))
                    } else {
                        arrayOf(DecimalsInputFilter(4, 1, 9999.9))
                    },
                    value = prevValue
                )


                // Replaces the key listener after setInputView, so typing is limited to digits, a
                // dot and a comma.
                etUserInput.keyListener = DigitsKeyListener.getInstance("0123456789.,") //allow comma

                subType?.let {
                    setupMeasurablesSubTypeView(it)
                }
            }

            else -> {
                // Question types other than profile and measurables get no text field at all.
                etUserInput.visibility = View.GONE
            }
        }
    }

    private fun setupMeasurablesSubTypeView(subType: String) {
        when (subType) {
            // Only body fat offers the calculator button; every other measurable hides it.
            SUBTYPES.BODY_FAT.value -> {
                setBodyFatCalculator()
            }

            else -> {
                btn_calculate.visibility = View.GONE
            }
        }
    }

    private fun setBodyFatCalculator() {
        // The button is hidden only when the trainer feature flag is exactly true. A missing
        // trainer or a missing flag leaves it visible.
        val isVisible = TrainerRepository.trainer?.trainer?.features?.bodyFatDisabled != true
        if (isVisible) {
            btn_calculate.visibility = View.VISIBLE
            btn_calculate.setOnClickListener {
                KeyboardUtil.hideKeyboard(activity)
                // The calculator dialog gets the profile gender, which may be null, plus any body
                // fat inputs the view model already holds.
                val value: String? = viewModel.userData.data()?.profile?.gender
                BodyFatCalculatorFragment.newInstance(
                    value,
                    viewModel.getPrefilledDataForBodyFat()
                )
                    .show(parentFragmentManager, BodyFatCalculatorFragment.TAG)
            }
        } else {
            btn_calculate.visibility = View.GONE
        }
    }


    private fun hideUnitSelector() {
        btnLeft.visibility = View.GONE
        btnRight.visibility = View.GONE
    }

    /**
     * Null inputType or filters leave the current settings in place, and a null value leaves the
     * current text in place.
     */
    private fun setInputView(
        inputType: Int? = null,
        filters: Array<InputFilter>? = null,
        value: Double?,
        decimalAfter: Int = 1
    ) {
        etUserInput.apply {
            inputType?.let { setInputType(it) }
            filters?.let { this.filters = it }
            hint = ""
            value?.let {
                // Tag is set before setText and the watcher skips this setText, so it leaves
                // this exact value in place.
                setTag(value)
                isSettingInputView = true
                // With decimalAfter 0 the value is rounded to a whole number; otherwise it is
                // passed through the format extension with 1.
                setText(
                    if (decimalAfter == 0)
                        it.roundToInt().toString()
                    else
                        it.format(1)
                )
                isSettingInputView = false
            }
            // Also makes the field visible again after the spinners hid it.
            getFocusForInputView()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnLeft -> {
                isUserUnitSelected = true
                onMetricUnitSelected()
            }

            R.id.btnRight -> {
                isUserUnitSelected = true
                // Height in imperial uses spinners instead of the text field, so the keyboard is
                // dismissed first.
                if (metricUnitType.first == SUBTYPES.HEIGHT.value) KeyboardUtil.hideKeyboard(requireActivity())
                onImperialUnitSelected()
            }
        }
    }

    /**
     * Does nothing when imperial is already shown. The UI is switched before leftSelected changes,
     * so for height the spinners get their adapters before showImperialView sets their positions.
     */
    private fun onImperialUnitSelected() {
        if (leftSelected) {
            updateUi(false)
            leftSelected = false
            showImperialView()
        }
    }

    private fun onMetricUnitSelected() {
        // Restyles the buttons even when metric is already selected. Converting the value happens
        // only when leaving imperial.
        updateUi(true)
        if (!leftSelected) {
            // prefer the parsed value kept in the tag, fall back to the raw text
            val text = (etUserInput.tag as? Double ?: etUserInput.text).toString().trim()
            if (metricUnitType.first == SUBTYPES.HEIGHT.value) {
                val cmValue = convertFromFeet()
                // Spinner values lose precision, so the stored metric value is replaced only when
                // it differs by at least 1. For example, a stored 175.3 against a spinner result
                // of 175.26 is kept.
                if (abs((cmValue - unformattedData)) >= 1) {
                    unformattedData = cmValue
                }
            } else {
                if (text.isNotEmpty())
                    // leftSelected is still false here, so the text is read as imperial and
                    // converted to metric.
                    unformattedData = getUnformattedValue(text.localeDouble(), leftSelected)
            }
            // From here on, typed text is treated as metric by the watcher.
            leftSelected = true

            // With an empty field, height still shows the value taken from the spinners. Other
            // types pass null, so the field stays empty.
            updateInputView(
                subType,
                if (text.isEmpty()) {
                    if (metricUnitType.first == SUBTYPES.HEIGHT.value) unformattedData else null
                } else unformattedData
            )
        }
    }


    /**
     * Reads the text as metric, because the caller has not yet switched it. The text is stored as
     * the metric value and multiplied by the imperial conversion to give the value to display.
     */
    private fun showImperialView() {
        var cmValue: Double? = null
        // prefer the parsed value kept in the tag, fall back to the raw text
        val text = (etUserInput.tag as? Double ?: etUserInput.text).toString().trim()
        if (text.isNotEmpty()) {
            unformattedData =
                getUnformattedValue(text.localeDouble(), true)
            cmValue = unformattedData * (imperialUnitType.second?.conversion
                ?: 1.0)
        }

        if (metricUnitType.first == SUBTYPES.HEIGHT.value) {
            // For height, the converted value is used as feet, e.g. 5.75 selects 5 feet and 9
            // inches. With an empty field, 5 feet is preselected.
            setUpFeetInchView(valueInFeet = cmValue ?: 5.0) // defaults to 5 feet
            KeyboardUtil.hideKeyboard(activity)
        } else {
            setInputView(
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                if (subType == SUBTYPES.WEIGHT.value) {
                    // Same filter choice as updateInputView, except that imperial weight has its
                    // own bound.
                    arrayOf(DecimalsInputFilter(4, 1, 797.9))
                } else if (metricUnitType.first == UnitUtils.UnitMap.PERCENTAGE.value) {
                    arrayOf(DecimalsInputFilter(4, 1, 99.9))
                } else {
                    arrayOf(DecimalsInputFilter(4, 1, 9999.9))
                },
                value = cmValue
            )
        }
    }


    /**
     * metricValue true returns the number unchanged; false divides it by the imperial conversion.
     */
    private fun getUnformattedValue(data: Double, metricValue: Boolean): Double {
        return if (metricValue) data else convertToMetric(data)
    }

    private fun convertToMetric(data: Double): Double {
        // A missing imperial unit gives a factor of 1, so the value passes through unchanged.
        return data / (imperialUnitType.second?.conversion ?: 1.0)
    }

    private fun setUpFeetInchView(valueInFeet: Double) {
        // The fractional part becomes inches. If it rounds to 12, the inches carry into the next
        // foot: 5.99 gives 11.88 inches, so the spinners show 6 feet and 0 inches.
        var feet = valueInFeet.toInt()
        var inch = (valueInFeet - feet) * 12

        if (inch.roundToInt() == 12) {
            feet += 1
            inch = 0.0
        }

        // The spinner shows the rounded inch, while the tag keeps the unrounded one for
        // convertFromFeet.
        spInches.setSelection(inch.roundToInt())
        spInches.setTag(R.id.inch_unformatted, inch)
        // Feet values start at 1 at position 0, so the position is one less than the foot count.
        spFeet.setSelection(feet - 1)
        (activity as OnDataSelected).onDataSelected(true)
    }

    private fun convertFromFeet(): Double {
        // The inch tag may hold an Int (from the listener) or a Double (from setUpFeetInchView).
        // Going through toString and localeDouble reads both.
        val feet = (spFeet.selectedItem.toString().localeDouble() + spInches.getTag(R.id.inch_unformatted).toString().localeDouble(
        ) / 12)
        val cm = feet / (imperialUnitType.second?.conversion ?: 1.0)
        // Rounds to two decimals, e.g. 175.264 becomes 17526.4, rounds to 17526, and gives 175.26.
        return (cm * 100).roundToInt() / 100.0
    }

    /**
     * Does nothing without a context. The metric flag decides which button looks selected and
     * which label tvUnit copies.
     */
    private fun updateUi(metric: Boolean) {
        context?.let {
            btnLeft.setBackgroundDrawable(
                requireContext().getDrawableWithTheme(
                    R.drawable.onboarding_left_button_shape,
                    if (metric) com.seltafen.fitness.ui.R.style.Custom_View_Theme_OnBoardingUnit else com.seltafen.fitness.ui.R.style.Custom_View_Theme_WhiteWhite
                )
            )

            btnRight.setBackgroundDrawable(
                requireContext().getDrawableWithTheme(
                    R.drawable.onboarding_right_button_shape,
                    if (metric)
                        com.seltafen.fitness.ui.R.style.Custom_View_Theme_WhiteWhite
                    else com.seltafen.fitness.ui.R.style.Custom_View_Theme_OnBoardingUnit
                )
            )

            btnLeft.setTextColor(
                ContextCompat.getColor(
                    it,
                    if (metric) R.color.white else com.seltafen.fitness.ui.R.color.fd_light_grey
                )
            )
            btnRight.setTextColor(
                ContextCompat.getColor(
                    it,
                    if (metric) com.seltafen.fitness.ui.R.color.fd_light_grey else R.color.white
                )
            )
            tvUnit.text = if (metric) btnLeft.text else btnRight.text

            // Height swaps between the text field and the feet/inch spinners; other types just
            // bring the text field back.
            if (metricUnitType.first == SUBTYPES.HEIGHT.value) {
                showSpinner(!metric)
            } else {
                getFocusForInputView()
            }
        }
    }

    private fun showSpinner(active: Boolean) {

        if (active) {
            // The lists are cleared first, so showing the spinners again does not add duplicate
            // entries.
            spinnerListFeet.clear()
            spinnerListInches.clear()
            // Feet 1 to 9 sit at positions 0 to 8; inches 0 to 11 sit at their own positions.
            for (i in 1..9) {
                spinnerListFeet.add(i - 1, i.toString())
            }
            for (i in 0..11) {
                spinnerListInches.add(i, i.toString())
            }

            hideInputView()
            context?.let {
                val spinnerAdapterFeet = ArrayAdapter(
                    it, com.seltafen.fitness.ui.R.layout.spinner_item_text_height,
                    spinnerListFeet
                )
                val spinnerAdapterInches = ArrayAdapter(
                    it, com.seltafen.fitness.ui.R.layout.spinner_item_text_height,
                    spinnerListInches
                )
                spinnerAdapterFeet.setDropDownViewResource(R.layout.spinner_dropdown_item)
                spinnerAdapterInches.setDropDownViewResource(R.layout.spinner_dropdown_item)
                spFeet.adapter = spinnerAdapterFeet
                spInches.adapter = spinnerAdapterInches
                spInches.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(p0: AdapterView<*>?) {
                        // Nothing selected counts as 0 inches.
                        spInches.setTag(R.id.inch_unformatted, 0)
                    }

                    override fun onItemSelected(
                        p0: AdapterView<*>?,
                        p1: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Replaces the unrounded inch tag only when the picked position differs
                        // from its rounded value, e.g. tag 11.4 at position 11 is kept, so
                        // converting back stays precise.
                        val prev = spInches.getTag(R.id.inch_unformatted) as? Number
                        if (prev?.toDouble()?.roundToInt() == position) return
                        spInches.setTag(R.id.inch_unformatted, position)
                    }
                }

                changeVisibility(View.VISIBLE, spFeet, spInches, tvUnitInch, tvUnitFeet)
                tvUnit.visibility = View.GONE
            }
        } else {
            // Leaving imperial hides the spinners and shows the text field with the single unit
            // label again.
            changeVisibility(View.GONE, spFeet, spInches, tvUnitInch, tvUnitFeet)
            getFocusForInputView()
            tvUnit.visibility = View.VISIBLE
        }
    }

    private fun hideInputView() {
        etUserInput.visibility = View.GONE
        KeyboardUtil.hideKeyboard(activity)
    }

    private fun getFocusForInputView() {
        etUserInput.visibility = View.VISIBLE
        etUserInput.requestFocus()
        // Puts the cursor after any existing text.
        if (etUserInput.text.toString().isNotEmpty()) {
            etUserInput.setSelection(etUserInput.text.toString().length)
        }
    }

    fun saveDataToFirestore() {
        value.clear()
        if (type == QuestionType.MEASURABLES.value) {
            // The measurables map is keyed by subtype. Weight is also saved as a profile value
            // under its unit type key.
            viewModel.updateMeasurableMap(subType, unformattedData)
            when (subType) {
                SUBTYPES.WEIGHT.value -> viewModel.saveProfileValuesInFirestore(
                    metricUnitType.first,
                    unformattedData
                )
            }

        } else if (type == QuestionType.PROFILE.value) {
            // Spinner changes do not update unformattedData, so height in imperial is read from
            // the spinners at save time.
            if (metricUnitType.first == SUBTYPES.HEIGHT.value && !leftSelected) {
                unformattedData = convertFromFeet()
            }
            viewModel.updateMeasurableMap(metricUnitType.first, unformattedData)
            viewModel.saveProfileValuesInFirestore(metricUnitType.first, unformattedData)
        }
        // Added after the spinner conversion above, so the answer list gets the converted value.
        value.add(unformattedData.toString())
        // Nothing is sent when the question has no id. The activity is still told to advance.
        responseData?.id?.let { viewModel.saveOnboardingValuesToFirestore(it, value) }
        startNext()
    }

    private fun startNext() {
        (activity as OnDataUpdated).setOnDataUpdated()
    }
}
