/*
 * Shows a bottom sheet listing the logged sets of one exercise. On view creation it takes the
 * LiveWorkoutViewModel held by the parent fragment, or by the fragment in the workout_details
 * container. It reads that model's exerciseLogHistory and appends one numbered row per set, with
 * text built by getSetInfoSpannedText and emphasised by spanLarge. Dismissing the sheet calls
 * requestResume on the same view model.
 */
package com.seltafen.fitness.ui.workout

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.roundToDecimalForth
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.TimeUnits
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.data.ExLogs
import com.seltafen.repository.data.ExerciseType
import com.seltafen.repository.prefs.AppPreference
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.android.synthetic.main.dialog_exercise_log_history.view.*
import kotlinx.android.synthetic.main.item_log_history_set.view.*

import org.koin.android.ext.android.inject

class LogHistorySheetFragment : BottomSheetDialogFragment() {

    /**
     * Stays null until onViewCreated resolves it, so a dismissal before then makes no resume call.
     */
    var liveViewModel: LiveWorkoutViewModel? = null
    /**
     * Injected through Koin on first access and handed to the view model factory.
     */
    val appPreference: AppPreference by inject()

    companion object {
        // Takes no arguments, because everything shown comes from the shared view model; if
        // exerciseLogHistory is null, the sheet keeps only its layout defaults.
        fun instance(): LogHistorySheetFragment {
            return LogHistorySheetFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_exercise_log_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to the host fragment returns the view model instance that host already uses, so
        // the data read below is what it prepared. If there is neither a parent nor a fragment at
        // workout_details, the !! below throws.
        val fragment = parentFragment
                ?: requireActivity().supportFragmentManager.findFragmentById(R.id.workout_details)
        liveViewModel = ViewModelProviders.of(fragment!!, LiveWorkoutViewModel.PrefViewModelFactory(requireActivity().application, appPreference))
                .get(LiveWorkoutViewModel::class.java)

        liveViewModel?.let { model ->
            model.exerciseLogHistory?.let { exLog ->
                val logsList = exLog.exInfo.sets
                if (logsList != null) {
                    // Rows are numbered from 1 and appended to logsContainer in list order; a null
                    // sets list leaves the container empty.
                    for ((index, log) in logsList.withIndex()) {
                        val ind = index + 1
                        val setLayout = LayoutInflater.from(requireContext()).inflate(R.layout.item_log_history_set, requireView().logsContainer, false)
                        setLayout.setTitle.text = "$ind."

                        val tvSetInfo = setLayout.setInfo
                        // the exercise type is the last ':'-separated part of the id
                        val type = exLog.exInfoId.split(":").lastOrNull()
                        type?.let { tvSetInfo.text = getSetInfoSpannedText(type, log) }
                        requireView().logsContainer.addView(setLayout)
                    }
                }

                // Without a date, updatedOnTv keeps its layout text.
                exLog.exInfo.date?.let { dateTs ->
                    requireView().updatedOnTv.text = DateHelper.format(dateTs.toDate(), "dd MMM yyyy")
                }
                requireView().titleTv.text = exLog.exName
            }
        }
    }


    /**
     * Builds one set's line by exercise type. Reps types show the count enlarged, or '-' when the
     * value is null or not positive, followed by the reps label. Weighted reps add a bullet and
     * the weight converted with localUnit, rounded and shown with two decimals, again '-' when
     * absent or not positive. Any other type gives an empty string.
     */
    private fun getSetInfoSpannedText(type: String, exLog: ExLogs): CharSequence {
        var info: CharSequence = ""
        var comp: CharSequence

        var valueTxt = "-"

        val exCompleted = exLog.value ?: 0
        when {
            type == ExerciseType.REPS.value || type == ExerciseType.REPS_W_WEIGHT.value -> {
                // Reps
                comp = spanLarge(if (exCompleted > 0) exLog.value.toString() else "-")
                comp = TextUtils.concat(comp, " ${getString(com.seltafen.fitness.ui.R.string.reps)}")
                info = comp

                // Weight
                if (type == ExerciseType.REPS_W_WEIGHT.value) {
                    var weightComp: CharSequence
                    if ((exLog.weight ?: 0.0) > 0) {
                        val value = exLog.weight?.localUnit("weight")?.roundToDecimalForth()?.format(2)
                        if (value != null) valueTxt = value
                    }

                    weightComp = spanLarge(valueTxt)
                    weightComp = TextUtils.concat(weightComp, " ${"weight".localUnit()}")
                    info = TextUtils.concat(info, "  ", getString(R.string.bullet), "  ", weightComp)
                }
            }
            type == ExerciseType.DURATION.value -> {
                // Duration
                var timeComp: CharSequence = ""
                // A missing duration counts as 600 seconds, shown as 10 minutes; zero shows a dash
                // with the seconds unit.
                val dur = exLog.duration ?: 600
                if (dur == 0) {
                    timeComp = TextUtils.concat("- ", TimeUnits.SEC.value)
                } else {
                    // Zero parts are skipped. For 3725 seconds, hour is 1, the 62 minutes become 2
                    // after the modulo, and seconds are 5, giving three enlarged numbers, each
                    // followed by its unit.
                    val hour = (dur) / 3600
                    var min = ((dur) / 60)
                    if (min >= 60) min %= 60
                    val sec = (dur) % 60
                    if (hour > 0) timeComp = TextUtils.concat(spanLarge(hour.toString()), " ", TimeUnits.HOUR.value)
                    if (min > 0) timeComp = TextUtils.concat(timeComp, "  ", spanLarge(min.toString()), " ", TimeUnits.MIN.value)
                    if (sec > 0) timeComp = TextUtils.concat(timeComp, "  ", spanLarge(sec.toString()), " ", TimeUnits.SEC.value)
                }
                info = timeComp
            }
        }

        return info
    }

    /**
     * Enlarges the whole string to 1.6 times the surrounding text size and makes it bold.
     */
    private fun spanLarge(str: String): SpannableString {
        var spannableString = SpannableString(str)
        spannableString.setSpan(RelativeSizeSpan(1.6f), 0, spannableString.length, 33)
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return spannableString
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        liveViewModel?.requestResume()
    }
}
