/*
 * Shows a live workout's cells in a scrolling list and keeps a header in sync with the focused
 * cell, showing its name, set counter, counts and a timer. The lists, timers and modes all come
 * from a LiveWorkoutViewModel scoped to the parent fragment, so viewInitialization must run before
 * any callback that touches liveViewModel. Each new cell list updates the header and scrolls the
 * focused row to the top. Tapping a cell either opens the logging fragment or jumps straight to
 * that cell.
 */
package com.seltafen.fitness.ui.workout

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getMinuteSecond
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.workout.exercisedetail.ExerciseDetailSheetFragment
import com.seltafen.fitness.ui.workout.exercisedetail.SetDetailSheetFragment
import com.seltafen.repository.data.WorkoutSetType
import com.seltafen.repository.prefs.AppPreference
import kotlinx.android.synthetic.main.fragment_workout_playlist.*
import org.koin.android.ext.android.inject

/**
 * Acts as the adapter's listener for both cell selection and the more-info and note taps.
 */
class ExPickerFragment : BaseFragment<LiveWorkoutViewModel>(), OnCellSelectListener, ExPickerItemListener {
    override val viewModel by inject<LiveWorkoutViewModel>()
    /**
     * Used only to build the factory for the parent-scoped view model.
     */
    val appPreference by inject<AppPreference>()
    companion object{
        fun newInstance():ExPickerFragment{
            return ExPickerFragment()
        }
    }


    override fun getLayoutRes() = R.layout.fragment_workout_playlist
    lateinit var liveViewModel: LiveWorkoutViewModel

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Header text colors are applied only while the fragment is attached to an activity.
        activity?.let { fragmentActivity ->
            val typedArray = fragmentActivity.obtainStyledAttributes(intArrayOf(R.attr.live_wo_text_color))
            val overlayColor = typedArray.getColor(0, ContextCompat.getColor(fragmentActivity, R.color.white))

            // Turns the ARGB int into hex and parses it back, so opaque white 0xFFFFFFFF becomes
            // "#ffffffff".
            val overlayHexColor = "#" + Integer.toHexString(overlayColor)
            tvSetValueText.setTextColor(Color.parseColor(overlayHexColor))
            tvName.setTextColor(Color.parseColor(overlayHexColor))
            tvDuration.setTextColor(Color.parseColor(overlayHexColor))
            primaryCount.setTextColor(Color.parseColor(overlayHexColor))
            secondaryCount.setTextColor(Color.parseColor(overlayHexColor))
            typedArray.recycle()
        }
        val adapter = ExPickerAdapter(this, this)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter


        // Scoping to the parent fragment shares one instance with the parent and its other
        // children, and requireParentFragment throws if there is no parent.
        liveViewModel = ViewModelProviders.of(
            requireParentFragment(),
            LiveWorkoutViewModel.PrefViewModelFactory(requireActivity().application, appPreference)
        ).get(
            LiveWorkoutViewModel::class.java
        )

        // A focused rest cell is found after a focused exercise, so if both are focused the rest
        // cell sets the header and the scroll index. The scroll starts before the adapter gets the
        // new list.
        liveViewModel.stateCellsLiveData.observe(viewLifecycleOwner, { list ->
            var index = -1
            list.find { it is ExerciseCell && it.isFocused }?.let {
                index = list.indexOf(it)
                setFocusedExercise(it as ExerciseCell)
            }
            list.find { it is RestCell && it.isFocused }?.let {
                index = list.indexOf(it)
                setRestCell(it as RestCell)
            }
            if (index > -1) {
                scrollToIndex(index)
            }
            adapter.setData(list)
        })

        liveViewModel.durationTimerLiveData.observe(viewLifecycleOwner, {
            // A null timer value leaves the text unchanged.
            it?.toInt()?.run {
                tvDuration.text = getMinuteSecond(this)
            }
        })

        // The countdown before the workout starts reuses tvDuration and adds the "starts in"
        // label.
        liveViewModel.preDurationTimerLiveData.observe(viewLifecycleOwner, {
            it?.toInt()?.run {
                Visibility(true, tvDurationNotation)
                tvDuration.text = getMinuteSecond(this)
                tvDurationNotation.text = getString(com.seltafen.fitness.ui.R.string.startsInText)
            }
        })

        liveViewModel.restTimerLiveData.observe(viewLifecycleOwner, {
            tvDuration.text = getMinuteSecond(it)
        })


        liveViewModel.pickerMode.observe(viewLifecycleOwner, {
            // When picker mode turns off (false or null), the list returns to the active cell, if
            // there is one.
            if (it != true && liveViewModel.activeIndex > -1)
                scrollToIndex(liveViewModel.activeIndex)
        })

        // On a pause event the header is redrawn from the active cell, not from the list.
        liveViewModel.pauseListener.observe(viewLifecycleOwner, {
            if (liveViewModel.getActiveCell() is ExerciseCell) {
                setFocusedExercise(liveViewModel.getActiveCell() as ExerciseCell)
            } else if (liveViewModel.getActiveCell() is RestCell) {
                setRestCell(liveViewModel.getActiveCell() as RestCell)
            }

        })

    }

    private fun scrollToIndex(index: Int) {
        val scroller = HeaderHideSmoothScroller(recyclerView.context)
        scroller.targetPosition = index
        // The cast relies on the LinearLayoutManager set in viewInitialization.
        val layoutManger = recyclerView.layoutManager
        (layoutManger as LinearLayoutManager).startSmoothScroll(scroller)
    }

    private fun setFocusedExercise(cell: ExerciseCell) {
        tvName.text = cell.exWrap()?.exDetail?.nameLocalized ?: "--"
        Visibility(true, dot, tvSetName, tvSetValueText)

        // Duration exercises hide the count rows and show the timer instead.
        Visibility(!cell.isDuration(), primaryCount, primaryNotation, secondaryCount, secondaryNotation)
        // The side from the cell's metadata takes precedence, with the exercise detail as the
        // fallback.
        val side = cell.exMeta().side ?: cell.exWrap()?.exDetail?.side
        val showSide = cell.isDuration() && side.isNullOrEmpty().not()
        Visibility(showSide, tvDurationNotation)
        tvDurationNotation.text = cell.secondaryText()
        Visibility(cell.isDuration() && viewModel.showVideo, tvDuration)

        var type = cell.group.type
        // A null type, or one that matches the default type when lowercased, becomes "". The
        // circuit and AMRAP checks below then compare the original casing.
        type = type?.let { if (it.toLowerCase() != WorkoutSetType.DEFAULT.value) type else "" } ?: ""
        val defSetName = if (type == WorkoutSetType.CIRCUIT.value || type == WorkoutSetType.AMRAP.value) {
            resources.getString(com.seltafen.fitness.ui.R.string.round)
        } else {
            getString(com.seltafen.fitness.ui.R.string.set)
        }
        // With an empty type only the set or round label is shown, otherwise the capitalized type
        // goes before it.
        tvSetName.text = if (type.isEmpty())  defSetName   else "${type.capitalize()} $defSetName"
        // AMRAP has no fixed set count, so it shows "3", while other groups show "3 / 5".
        tvSetValueText.text =
            if (cell.isAmrap()) "${cell.currentSet}"
            else "${cell.currentSet} / ${cell.group.sets}"

        if (viewModel.showVideo) {
            primaryCount.text = primaryText(cell)
            // For example, "Reps per side" becomes "reps / side".
            primaryNotation.text = cell.secondaryText().toLowerCase().replace("per", "/")

            val primaryWt = primaryWt(cell)
            // The weight row appears only when primaryWt returns non-empty text.
            Visibility(primaryWt.isNotEmpty(), secondaryCount, secondaryNotation)
            secondaryCount.text = primaryWt
            secondaryNotation.text = secondaryWt(cell)
        } else {
            Visibility(false, primaryCount, primaryNotation, secondaryCount, secondaryNotation)
        }
        // The header's tag holds the cell it currently shows.
        exHeader.tag = cell
    }

    private fun setRestCell(cell: RestCell) {
        tvName.text = getString(com.seltafen.fitness.ui.R.string.rest)
        Visibility(false, primaryCount, primaryNotation, dot, tvSetName, tvSetValueText, secondaryCount, secondaryNotation)
        Visibility(true, tvDuration)
    }

    override fun onCellSelected(cell: Cell) {
        // Tapping the active cell does nothing.
        if (cell == liveViewModel.getActiveCell()) return

        // A jump into an AMRAP cell that canJump rejects shows a toast instead. The message
        // depends on whether the active cell is already in that AMRAP group.
        if (cell is ExerciseCell && cell.isAmrap() && liveViewModel.canJump(cell).not()) {
            if (liveViewModel.getActiveCell() is BaseExCell && (liveViewModel.getActiveCell() as BaseExCell).woGroup == cell.group) {
                showToast(getString(com.seltafen.fitness.ui.R.string.blockAmrapJump))
            } else {
                showToast(getString(com.seltafen.fitness.ui.R.string.blockAmrapJumpFromOutside))
            }
            return
        }


        // The index is -1 when the view model cannot find the cell.
        val index = liveViewModel.indexOfCell(cell)

        (parentFragment as? LiveWorkoutFragment)?.shouldAnimateCellChange = false

        // When logging is possible, the workout pauses and the logger gets both the current and
        // the target index. Without logging, the jump happens only for a found index.
        if (liveViewModel.canLog()) {
            liveViewModel.requestPause()
            startLoggingFragment(index)
        } else if (index > -1)
            liveViewModel.jumpToIndex(index)


    }


    private fun startLoggingFragment(toIndex: Int) {
        val loggingFragment: WeightRepLogFragment
                = WeightRepLogFragment.instance(liveViewModel.activeIndex, toIndex)
        // Replaces whatever is in logging_container and adds the change to the back stack, so Back
        // returns to the picker.
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(
            R.id.logging_container,
            loggingFragment,
            loggingFragment.fragmentTag()
        )
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Nothing happens when the exercise has no remote path. Otherwise the workout pauses before
     * the detail sheet opens.
     */
    override fun onMoreInfoClick(cell: ExerciseCell) {
        cell.exWrap()?.remotePath?.let {
            liveViewModel.requestPause(true)
            ExerciseDetailSheetFragment.instance(it)
                .show(parentFragmentManager, ExerciseDetailSheetFragment::class.java.simpleName)
        }
    }

    /**
     * Also requires a remote path. The sheet gets the group's notes and the current set.
     */
    override fun onNoteClick(cell: ExerciseCell) {
        cell.exWrap()?.remotePath?.let {
            liveViewModel.requestPause(true)
            SetDetailSheetFragment.instance(cell.group.notes, cell.currentSet, "")
                .show(parentFragmentManager, SetDetailSheetFragment::class.java.simpleName)
        }
    }

    /**
     * The scrollToIndex calls use this so the target row ends up at the top edge.
     */
    class HeaderHideSmoothScroller(context: Context?) : LinearSmoothScroller(context) {

        // Moves the target's bottom edge to the top of the list
        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // It ignores the box bounds and snap preference. With viewStart 120 and viewEnd 200, h
            // is 80 and it returns -200, so the row's bottom lands at 0.
            val h = viewEnd - viewStart
            return -viewStart  - h
        }

    }
}
