/*
 * Lets the user record reps, and for weighted exercises a weight, for the current set of the live
 * workout's active exercise cell, then saves the values and moves the workout on. Each value can
 * be entered through text fields with the soft keyboard or through scroll pickers: one for reps,
 * and two for weight holding a whole-number part and a decimal part. Text watchers move the
 * pickers when the text changes, and picker listeners rewrite the text, so the two stay in step.
 * The input mode shown is stored in AppPreference.workoutLogInputKeyboard and applied again on
 * every start. Saving reads from whichever mode is active, converts the weight with serverUnit,
 * passes it to the view model scoped to the parent fragment, jumps to another cell and removes
 * this fragment from the parent's child fragment manager.
 */
package com.seltafen.fitness.ui.workout

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.hideKeyboard
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.roundedValueAfterDecimal
import com.seltafen.fitness.support.extension.toSafeInt
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.views.DecimalDigitsInputFilter
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.prefs.AppPreference
import com.github.stephenvinouze.materialnumberpickercore.MaterialNumberPicker
import com.weigan.loopview.LoopView
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlin.math.max

class WeightRepLogFragment : BaseFragment<LiveWorkoutViewModel>() {

    /**
     * View model held by the parent fragment's store. It is assigned in viewInitialization before
     * the arguments check, so saveAndJump and the close button act on the parent's instance. It is
     * separate from viewModel, which sharedViewModel supplies.
     */
    lateinit var liveViewModel: LiveWorkoutViewModel

    override fun getLayoutRes(): Int = R.layout.fragment_weight_rep_log

    override fun navigationBarColor(): Int = com.seltafen.fitness.ui.R.color.live_workout_ex_header_bg

    override fun statusBarColor(): Int = com.seltafen.fitness.ui.R.color.live_workout_bg

    override val viewModel: LiveWorkoutViewModel by sharedViewModel()

    /**
     * Builds the decimal-part labels from the digits0position_weight array, read from resources
     * again on every call. Empty entries stay empty. Other entries go through format(2), lose
     * their first character through drop(1), and get a trailing "0" when two characters remain, so
     * ".5" becomes ".50". List order must match the decimal picker's indices, because
     * valueOfWeightPicker indexes into this list.
     */
    private fun digits0thPosWeight(): List<String> {
        val stringArray = resources.getStringArray(R.array.digits0position_weight)
        return stringArray.map {
            if (it.isEmpty()) ""
            else {
                val format = it.toDouble().format(2).drop(1)
                if (format.length == 2) "${format}0"
                else format
            }
        }
    }

    val appPreference: AppPreference by inject()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // The factory is used only when the parent's store has no LiveWorkoutViewModel yet;
        // otherwise the existing instance is returned.
        liveViewModel = ViewModelProviders.of(requireParentFragment(), LiveWorkoutViewModel.PrefViewModelFactory(requireActivity().application, appPreference)).get(LiveWorkoutViewModel::class.java)
        // All setup below depends on arguments, which instance always sets.
        if (arguments != null) {
            // Unlike saveAndJump, this cast has no type check, so the active cell must be an
            // ExerciseCell when the view is created.
            val cell = liveViewModel.getActiveCell() as ExerciseCell
            view.findViewById<AppCompatTextView>(R.id.tvSetCountPrefix).text = cell.currentSet.toString()
            view.findViewById<AppCompatTextView>(R.id.tvSetCountSuffix).text = " / ${cell.group.sets}"
            view.findViewById<AppCompatTextView>(R.id.exerciseName).text = cell.exWrap()?.exDetail?.nameLocalized
                    ?: "--"
            // The meta's ref_type wins when present; the exercise detail's type decides only when
            // it is null. saveAndJump makes the same choice twice, so all three places must agree.
            val exerciseType = when (cell.exMeta().ref_type) {
                null -> cell.exWrap()?.exDetail?.type
                else -> cell.exMeta()?.ref_type
            }
            // Any other type leaves every container at its layout default.
            when (exerciseType) {
                ExerciseType.REPS.value -> {
                    Visibility(false, view.findViewById(R.id.tvEnterWeights), view.findViewById(R.id.weightPickerContainer), view.findViewById(R.id.weightLogKeyboardContainer))
                    Visibility(true, view.findViewById(R.id.tvEnterReps), view.findViewById(R.id.repPickerContainer), view.findViewById(R.id.repsLogKeyboardContainer))
                }
                ExerciseType.REPS_W_WEIGHT.value -> {
                    Visibility(true, view.findViewById(R.id.tvEnterReps), view.findViewById(R.id.repPickerContainer), view.findViewById(R.id.tvEnterWeights), view.findViewById(R.id.weightPickerContainer), view.findViewById(R.id.weightLogKeyboardContainer), view.findViewById(R.id.repsLogKeyboardContainer))
                    view.findViewById<AppCompatTextView>(R.id.tvEnterWeights).text = "weight".localUnit()
                    view.findViewById<AppCompatTextView>(R.id.weightsEtSuffix).text = "weight".localUnit()
                }
            }

            val font: Typeface? = ResourcesCompat.getFont(requireContext(), R.font.montserratmedium)
            view.findViewById<LoopView>(R.id.lvRep0thDigit).setUpLoopViewUI(font)
            view.findViewById<LoopView>(R.id.lvWt0thDigit).setUpLoopViewUI(font)
            view.findViewById<LoopView>(R.id.lvWt1thDigit).setUpLoopViewUI(font)
            // Items are the strings "0" to "999" in order, so an item's index equals its value,
            // and counts below are passed straight in as positions.
            val digitsUnitPos = (0..999).map { "$it" }
            view.findViewById<LoopView>(R.id.lvRep0thDigit).apply {
                setItems(digitsUnitPos)
                // The tag is what valueOfPicker switches on.
                tag = TAG_REP_0
                // Scrolling writes the count into repsEt. Its watcher then moves this picker to
                // the same index.
                setListener { i: Int -> view.findViewById<AppCompatEditText>(R.id.repsEt)?.setText("$i") }
            }

            val digits = (0..999).map { "$it" }
            view.findViewById<LoopView>(R.id.lvWt0thDigit).apply {
                setItems(digits0thPosWeight())
                tag = TAG_WEIGHT_0
            }
            view.findViewById<LoopView>(R.id.lvWt1thDigit).apply {
                setItems(digits)
                tag = TAG_WEIGHT_1
            }
            val defaultRep = defaultRepForLogging(cell)
            // max keeps a negative default from becoming a negative position, while the text field
            // still shows the raw default.
            view.findViewById<LoopView>(R.id.lvRep0thDigit).setInitPosition(max(0, defaultRep))
            view.findViewById<AppCompatEditText>(R.id.repsEt).setText("$defaultRep")
            // Starts from the last weight logged for this cell, falling back to 10.0 when the cell
            // has no exWrap or nothing is returned. A logged 0.0 is also turned into 10.0 before
            // defaultWeightForLogging picks the value shown.
            val weight = if (cell.exWrap() != null) liveViewModel.lastWeightLogged(cell)
                    ?: 10.0 else 10.0
            val lastWeight = defaultWeightForLogging(cell, if (weight == 0.0) 10.0 else weight)
            // For 12.40 with hundredths 40, this gives whole position 12 and decimal position 2.
            val (wt0Position, wt1Position) = weightPickerPositions(lastWeight)
            view.findViewById<LoopView>(R.id.lvWt0thDigit).setInitPosition(wt0Position)
            view.findViewById<LoopView>(R.id.lvWt1thDigit).setInitPosition(wt1Position)
            // A zero weight leaves the field empty instead of showing "0.00".
            view.findViewById<AppCompatEditText>(R.id.weightsEt).setText(if (lastWeight == 0.0) "" else lastWeight.format(2))
            // Scrolling either weight picker rebuilds the whole weight text from both pickers.
            view.findViewById<LoopView>(R.id.lvWt1thDigit).setListener { setWeightInKeyboard() }
            view.findViewById<LoopView>(R.id.lvWt0thDigit).setListener { setWeightInKeyboard() }
            // Applies the saved input mode; onStart applies it again.
            if (appPreference.workoutLogInputKeyboard) setKeyboardOpen() else setKeyboardCollapse()
            view.findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
                // Closing resumes the workout without saving anything.
                liveViewModel.requestResume()
                removeThisFragment()
            }
            view.findViewById<AppCompatTextView>(R.id.skip).setOnClickListener {
                // A skip stores 0.0 weight and 0 reps, then moves on like a normal save.
                saveAndJump(true)
            }
            view.findViewById<ConstraintLayout>(R.id.loggingParent).setOnClickListener {
                // Swallows taps on the background
            }
            view.findViewById<AppCompatImageView>(R.id.openKeyboardIv).setOnClickListener {
                // Toggles the mode; each branch stores the new mode in the preference.
                if (appPreference.workoutLogInputKeyboard) setKeyboardCollapse() else setKeyboardOpen()
            }
            view.findViewById<AppCompatEditText>(R.id.repsEt).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Moves the rep picker to the typed count, with defaultRep given to toSafeInt.
                    val repValue = s.toString().toSafeInt(defaultRep)
                    view.findViewById<LoopView>(R.id.lvRep0thDigit).setCurrentPosition(repValue)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })
            (view.findViewById<AppCompatEditText>(R.id.weightsEt)).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Typed weight is placed on both pickers by the same rounding and carry rule
                    // used for the initial value.
                    val (wtPos0, wtPos1) = weightPickerPositions(s.toString().localeDouble())
                    view.findViewById<LoopView>(R.id.lvWt0thDigit).setCurrentPosition(wtPos0)
                    view.findViewById<LoopView>(R.id.lvWt1thDigit).setCurrentPosition(wtPos1)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })
            (view.findViewById<AppCompatEditText>(R.id.weightsEt)).filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(2, 3))
        }
    }

    private fun hideKeyboard() {
        // Returns silently when the host is not an AppCompatActivity.
        val activityCall = (activity as? AppCompatActivity) ?: return
        activityCall.hideKeyboard()
    }

    /**
     * Combines the whole picker's value with the decimal label: 12 and ".50" give "12.50", which
     * parses to 12.5 and is written back with format(2). Zero clears the field. Setting the text
     * fires weightsEt's watcher, which positions the pickers again from the new value.
     */
    private fun setWeightInKeyboard() {
        val wt1 = requireView().findViewById<LoopView>(R.id.lvWt1thDigit)
        val wtPos1 = valueOfPicker(wt1)
        val wt0 = requireView().findViewById<LoopView>(R.id.lvWt0thDigit)
        val weight = "$wtPos1${valueOfWeightPicker(wt0)}".localeDouble()
        view?.findViewById<AppCompatEditText>(R.id.weightsEt)?.setText(if (weight == 0.0) "" else weight.format(2))
    }

    /**
     * Switches to picker mode. space4's bottom is attached to the top of the spinner container,
     * and the keyboard container becomes INVISIBLE rather than GONE, so it keeps its space in the
     * layout. The stored preference makes the next start open in this mode.
     */
    private fun setKeyboardCollapse() {
        hideKeyboard()
        val set = ConstraintSet()
        // Cloning the current constraints means only the space4 connection changes.
        set.clone(view?.findViewById<ConstraintLayout>(R.id.loggingParent))
        set.connect(R.id.space4, ConstraintSet.BOTTOM, R.id.logSpinnerContainer, ConstraintSet.TOP)
        set.applyTo(view?.findViewById<ConstraintLayout>(R.id.loggingParent))
        view?.findViewById<AppCompatImageView>(R.id.openKeyboardIv)?.setImageResource(R.drawable.ic_keyboard_expand)
        view?.findViewById<ConstraintLayout>(R.id.logSpinnerContainer)?.visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.logKeyboardContainer)?.visibility = View.INVISIBLE
        appPreference.workoutLogInputKeyboard = false
    }

    /**
     * Switches to keyboard mode. The weight text is first rewritten from the pickers, so the field
     * shows what the pickers held.
     */
    private fun setKeyboardOpen() {
        setWeightInKeyboard()
        val set = ConstraintSet()
        set.clone(view?.findViewById<ConstraintLayout>(R.id.loggingParent))
        set.connect(R.id.space4, ConstraintSet.BOTTOM, R.id.logKeyboardContainer, ConstraintSet.TOP)
        set.applyTo(view?.findViewById<ConstraintLayout>(R.id.loggingParent))
        view?.findViewById<AppCompatImageView>(R.id.openKeyboardIv)?.setImageResource(R.drawable.ic_icon_spinner)
        view?.findViewById<AppCompatEditText>(R.id.repsEt)?.requestFocus()
        KeyboardUtil.showKeyboard(requireView().findViewById<AppCompatEditText>(R.id.repsEt))
        // Puts the cursor after the last character of the reps text, or at 0 when the view is
        // gone.
        view?.findViewById<AppCompatEditText>(R.id.repsEt)?.setSelection(view?.findViewById<AppCompatEditText>(R.id.repsEt)?.length()
                ?: 0)
        view?.findViewById<ConstraintLayout>(R.id.logSpinnerContainer)?.visibility = View.INVISIBLE
        view?.findViewById<ConstraintLayout>(R.id.logKeyboardContainer)?.visibility = View.VISIBLE
        appPreference.workoutLogInputKeyboard = true
    }

    /**
     * Shared picker styling: transparent divider, separate centre and outer text colours, 25f
     * text, seven visible rows and the given typeface.
     */
    private fun LoopView.setUpLoopViewUI(tf: Typeface?) {
        setDividerColor(ContextCompat.getColor(requireContext(), R.color.transparent))
        setCenterTextColor(ContextCompat.getColor(requireContext(), com.seltafen.fitness.ui.R.color.fd_separator))
        setOuterTextColor(ContextCompat.getColor(requireContext(), com.seltafen.fitness.ui.R.color.fd_dark_grey))
        setTextSize(25f)
        setItemsVisibleCount(7)
        setLineSpacingMultiplier(1f)
        setTypeface(tf)
    }

    private fun setUpOthPicker(np: MaterialNumberPicker) {
        np.minValue = 1
        np.maxValue = 10
        np.setFormatter { i: Int ->
            (if (i == 10) "0"
            else i.toString())

        }
        np.fontName
        np.value = 0
    }

    private fun setUpPicker(np: MaterialNumberPicker) {
        np.minValue = 0
        np.maxValue = 10
        np.setFormatter { i: Int ->
            (if (i == 0) " "
            else if (i == 10) "0" else i.toString())

        }
    }

    /**
     * Removes only this fragment from the parent's child fragment manager. commit schedules the
     * removal rather than running it at once.
     */
    private fun removeThisFragment() {
        val fm: FragmentManager = requireParentFragment().childFragmentManager
        val ft: FragmentTransaction = fm.beginTransaction()
        ft.remove(this)
        ft.commit()
    }

    /**
     * Returns at once when the active cell is not an ExerciseCell. A skip stores 0.0 weight and 0
     * reps. Otherwise values come from the text fields in keyboard mode or from the pickers in
     * picker mode. Types other than REPS and REPS_W_WEIGHT store 0.0 weight and 0 reps.
     */
    fun saveAndJump(isSkipped: Boolean = false, toPrevious: Boolean = false) {
        if (liveViewModel.getActiveCell() !is ExerciseCell) return
        val cell = liveViewModel.getActiveCell() as ExerciseCell
        var weight: Double
        var reps = 0
        when {
            (isSkipped) -> {
                weight = 0.0
                reps = 0
            }
            ExerciseType.REPS_W_WEIGHT.value == when (cell.exMeta().ref_type) {
                null -> cell.exWrap()?.exDetail?.type
                else -> cell.exMeta().ref_type
            } -> {
                if (appPreference.workoutLogInputKeyboard) reps = view?.findViewById<AppCompatEditText>(R.id.repsEt)?.text.toString().toSafeInt()
                else {
                    val rep0th = requireView().findViewById<LoopView>(R.id.lvRep0thDigit)
                    reps = valueOfPicker(rep0th)
                }
                // Typed weight is parsed and converted with serverUnit("weight") before saving.
                if (appPreference.workoutLogInputKeyboard) weight = view?.findViewById<AppCompatEditText>(R.id.weightsEt)?.text.toString().localeDouble().serverUnit("weight")
                else {
                    // wt0th holds the whole-number picker and wt1th the decimal one. "12" followed
                    // by ".50" gives "12.50", and trim removes surrounding whitespace before
                    // parsing and unit conversion.
                    val wt0th = requireView().findViewById<LoopView>(R.id.lvWt1thDigit)
                    val wtPos0 = valueOfPicker(wt0th)
                    val wt1th = requireView().findViewById<LoopView>(R.id.lvWt0thDigit)
                    weight = "$wtPos0${valueOfWeightPicker(wt1th)}".trim().localeDouble().serverUnit("weight")
                }
            }
            ExerciseType.REPS.value == when (cell.exMeta().ref_type) {
                null -> cell.exWrap()?.exDetail?.type
                else -> cell.exMeta().ref_type
            } -> {
                if (appPreference.workoutLogInputKeyboard) reps = view?.findViewById<AppCompatEditText>(R.id.repsEt)?.text.toString().toSafeInt()
                else {
                    val rep0th = requireView().findViewById<LoopView>(R.id.lvRep0thDigit)
                    reps = valueOfPicker(rep0th)
                }
                // Rep-only exercises always save 0.0 weight.
                weight = 0.0
            }
            else -> weight = 0.0
        }
        // The workout is resumed before the values are saved and the jump happens.
        liveViewModel.requestResume()
        // Sets are counted from 1 but stored from 0, so set 3 is saved at index 2.
        val index = cell.currentSet - 1
        // When isAmrap is true, the target is one past the current set, so set 3 gives 4.
        // Otherwise it is the group's planned set count, or 0 when that is null.
        val targetSet = if (isAmrap(cell)) cell.currentSet + 1 else cell.group.sets ?: 0
        liveViewModel.saveWeightReps(index, weight, reps, targetSet)
        // A toIndex of 0 or more from instance jumps straight to that index. The default -1, or
        // missing arguments, falls back to the next cell, or to the previous one when toPrevious
        // is set.
        val jumpIndex = arguments?.getInt(KEY_TO_INDEX, -1)
        if (jumpIndex != null && jumpIndex > -1) liveViewModel.jumpToIndex(jumpIndex) else {
            if (toPrevious) liveViewModel.jumpToPrevious() else liveViewModel.jumpToNext()
        }
        // The fragment is removed only after the save and the jump have been requested.
        removeThisFragment()
    }

    /**
     * Parses a picker's selected label as an Int. Every tag takes the same parse, which gives the
     * right value because rep and whole-weight labels equal their own index. A null picker gives
     * 0.
     */
    private fun valueOfPicker(lv: LoopView?): Int {
        lv?.let {
            return when (lv.tag) {
                TAG_REP_0 -> lv.selectedItem.toString().toSafeInt()
                TAG_WEIGHT_1 -> lv.selectedItem.toString().toSafeInt()
                else -> lv.selectedItem.toString().toSafeInt()
            }
        }
        return 0


    }

    /**
     * Returns the decimal label at the picker's selected index from a newly built
     * digits0thPosWeight list, or "" for a null picker.
     */
    private fun valueOfWeightPicker(lv: LoopView?): String {
        lv?.let {
            return digits0thPosWeight().get(lv.selectedItem)
        }
        return ""
    }

    /**
     * Applies the stored mode on every start, so layout, icon and keyboard match the preference
     * after returning to the screen.
     */
    override fun onStart() {
        super.onStart()
        if (appPreference.workoutLogInputKeyboard) setKeyboardOpen() else setKeyboardCollapse()
    }

    /**
     * Hides the soft keyboard when the fragment stops, so it does not stay open over other
     * screens.
     */
    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    // Decimal and whole picker positions of a weight. A value that rounds up carries into the
    // whole number, so hundredths of 95 move the whole picker up by one with decimal index 0. At
    // 999 there is no room to carry, so the decimal picker stops at its last index, 3.
    private fun weightPickerPositions(weight: Double): Pair<Int, Int> {
        // toInt truncates, so 12.96 first gives whole position 12. Its hundredths, 96, map to -1,
        // and the carry below turns this into 13 with decimal index 0.
        var wtPos1 = pickerValue(weight.toInt())
        var wtPos0 = pickerValueDecimal(weight.roundedValueAfterDecimal())
        if (wtPos0 < 0) {
            if (wtPos1 == 999) {
                wtPos0 = 3
            } else {
                wtPos1++
                wtPos0 = 0
            }
        }
        return wtPos0 to wtPos1
    }

    private fun pickerValue(value: Int): Int {
        // Each value is its own position.
        return value
    }

    // Index in the decimal picker for the given hundredths, or -1 when it rounds up to the next whole number
    private fun pickerValueDecimal(value: Int): Int {

        // Boundaries: 13 gives 0, 14 and 37 give 1, 38 and 63 give 2, 64 and 89 give 3. Any value
        // of 90 or more, or below 0, gives -1.
        return when (
                value) {
            in 0 until 14 -> 0
            in 14 until 38 -> 1
            in 38 until 64 -> 2
            in 64 until 90 -> 3
            else -> -1
        }

    }

    /**
     * The tags mark the three LoopViews, and valueOfPicker reads them back.
     */
    companion object {
        const val TAG_REP_0 = "rep0"
        const val TAG_WEIGHT_1 = "weight1"
        const val TAG_WEIGHT_0 = "weight0"

        private const val KEY_TO_INDEX = "key_to_index"

        private const val KEY_POSITION = "key_position"

        /**
         * Always sets both keys, which viewInitialization needs before it sets anything up.
         * toIndex defaults to -1, which saveAndJump reads as no fixed target.
         */
        fun instance(position: Int, toIndex: Int = -1): WeightRepLogFragment {
            return WeightRepLogFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_POSITION, position)
                    putInt(
                        KEY_TO_INDEX,
                        toIndex
                    )
                }
            }
        }
    }
}
