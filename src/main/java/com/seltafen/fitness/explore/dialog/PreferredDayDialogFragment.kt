/*
 * Shows a bottom sheet with two wheels for picking a preferred week and day within a duration
 * given in the arguments. setupLoops splits the duration into seven-day weeks with a shorter last
 * week, and the day wheel is refilled whenever the week changes. Arguments and callback use
 * one-based positions while the wheels are zero-based. Every dismissal reports a week and day to a
 * listener taken from the host activity or parent fragment: the wheel selection after the done
 * button, otherwise the values the sheet opened with.
 */
package com.seltafen.fitness.explore.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.viewmodel.PreferredDayViewModel
import com.seltafen.fitness.modules.profile.utils.DurationType
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.weigan.loopview.LoopView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PreferredDayDialogFragment : BottomSheetDialogFragment() {
    val viewModel by sharedViewModel<PreferredDayViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_preferred_day, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true
        setupView()
    }

    private fun setupView() {
        // Bundle.getInt never returns null, so this block runs whenever arguments exist; a missing
        // duration reads as 0.
        arguments?.getInt(PREFERRED_DURATION)?.let {
            val durationType =
                arguments?.getString(PREFERRED_DURATION_TYPE) ?: DurationType.DAYS.value
            setupLoops(it, durationType)
        }

        requireView().findViewById<AppCompatButton>(R.id.btnDone).setSafeOnClickListener {
            isSubmit = true
            dismiss()
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setSafeOnClickListener {
            dismiss()
        }
    }

    private fun setupLoops(duration: Int, durationType: String) {
        val weekAndDayList = HashMap<Int, Int>()
        // For 17: weeks starts at 2, 17 / 7.0 is about 2.43, so weeks becomes 3 with remainder 3,
        // giving {1=7, 2=7, 3=3}. For 14 the division is exact, weeks stays 2 and both weeks get
        // 7.
        var weeks = (duration / 7)

        // A partial last week holds only the leftover days
        val weekRemainder = if (duration / 7.0 > weeks) {
            weeks++
            duration % 7
        } else 7

        // A duration of 0 leaves weeks at 0, so the range is empty and the week wheel gets no
        // items.
        for (i in 1..weeks) weekAndDayList[i] = if (i == weeks) weekRemainder else 7

        requireView().findViewById<LoopView>(R.id.loopWeek).setItems(
            weekAndDayList.entries.map {
                (getString(R.string.week) + " ${it.key}").capitalize()

            }
        )
        requireView().findViewById<LoopView>(R.id.loopWeek).tag = TAG_WEEK_LOOP

        // Starts with week 1's days; the updateDayLoop call below replaces them for the
        // preselected week.
        requireView().findViewById<LoopView>(R.id.loopDay)
            .setItems((1..(weekAndDayList[1] ?: 7)).map { (getString(R.string.day) + " $it").capitalize() })
        requireView().findViewById<LoopView>(R.id.loopDay).tag = TAG_DAY_LOOP

        requireView().findViewById<LoopView>(R.id.loopWeek).setListener {
            updateDayLoop(weekAndDayList, this, it)
        }
        // The ?: 1 fallback applies only when arguments are null, since getInt returns 0 for a
        // missing key.
        requireView().findViewById<LoopView>(R.id.loopWeek)
            .setCurrentPosition((arguments?.getInt(PREFERRED_WEEK) ?: 1) - 1)
        // Refreshes the day wheel for the preselected week so its item count is right before the
        // day position is applied.
        updateDayLoop(weekAndDayList, this, (arguments?.getInt(PREFERRED_WEEK) ?: 1) - 1)
        requireView().findViewById<LoopView>(R.id.loopDay)
            .setCurrentPosition((arguments?.getInt(PREFERRED_DAY) ?: 1) - 1)
    }

    private fun updateDayLoop(
        weekAndDayList: HashMap<Int, Int>,
        fragment: PreferredDayDialogFragment,
        index: Int
    ) {
        // index is the zero-based wheel position, so week N is key N; for example index 2 with
        // {1=7, 2=7, 3=3} gives 3 days, and an unknown week gives 7.
        val dayCount = weekAndDayList[index + 1] ?: 7

        fragment.requireView().findViewById<LoopView>(R.id.loopDay)
            .setItems((1..dayCount).map { (fragment.getString(R.string.day) + " $it").capitalize() })
    }

    var mOnPreferredDayListener: OnPreferredDayListener? = null
    private  val TAG_WEEK_LOOP = "weekloop"
    private  val TAG_DAY_LOOP = "dayloop"
    /**
     * Set only by the done button; onDismiss reads it to choose wheel or original values, then
     * resets it.
     */
    var isSubmit = false

    companion object {
        const val PREFERRED_DURATION = "duration"
        const val PREFERRED_DURATION_TYPE = "duration_type"
        const val PREFERRED_WEEK = "pref_week"
        const val PREFERRED_DAY = "pref_day"

        fun newInstance(
            weeksCount: Int,
            type: String,
            selectedWeek: Int,
            selectedDay: Int
        ): PreferredDayDialogFragment {
            val fragment = PreferredDayDialogFragment()
            val args = Bundle()
            args.putInt(PREFERRED_DURATION, weeksCount)
            args.putString(PREFERRED_DURATION_TYPE, type)
            args.putInt(PREFERRED_WEEK, selectedWeek)
            args.putInt(PREFERRED_DAY, selectedDay)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity takes precedence; the parent fragment is checked only when the activity
        // does not implement the interface.
        val listener = activity as? OnPreferredDayListener
        if (listener != null) mOnPreferredDayListener = listener
        if (mOnPreferredDayListener == null) {
            val fragmentListener = parentFragment as? OnPreferredDayListener
            if (fragmentListener != null) mOnPreferredDayListener = fragmentListener
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Both branches yield zero-based values, so 1 is added back when reporting; closing or
        // swiping away reports the original week and day.
        val selectedWeek =
            if (isSubmit) requireView().findViewById<LoopView>(R.id.loopWeek).selectedItem
            else (arguments?.getInt(PREFERRED_WEEK) ?: 1) - 1
        val selectedDay =
            if (isSubmit) requireView().findViewById<LoopView>(R.id.loopDay).selectedItem
            else (arguments?.getInt(PREFERRED_DAY) ?: 1) - 1
        mOnPreferredDayListener?.onPreferredDaySelected(selectedWeek + 1, selectedDay + 1)
        isSubmit = false
    }

    interface OnPreferredDayListener {
        fun onPreferredDaySelected(weekValue: Int, dayValue: Int)
    }
}
