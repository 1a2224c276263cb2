/*
 * Lets the user record a finished workout (date, start time, duration, feedback, calories, heart
 * rates and notes), then sends it to MarkCompleteViewModel.markWorkoutComplete and goes back.
 * viewInitialization binds the rows and wires the listeners. It then creates a fragment-scoped
 * view model whose aggregate LiveData, or a fallback from WorkoutDetailViewModel, feeds setDayWise
 * to prefill the form. The date, time and sync handlers read and write the start time held in
 * WorkoutDayWiseRepository.localCopy, which onDestroyView clears outside the summary flow. Google
 * Fit or FitBit sync results come back through mFitnessTrackerData and overwrite the calorie and
 * heart-rate fields.
 */
package com.seltafen.fitness.ui.workout.workoutmarkcomplete

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.utils.WorkoutFeedback
import com.seltafen.fitness.modules.workout.viewmodel.WorkoutDetailViewModel
import com.seltafen.fitness.support.extension.getStringText
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.extension.toSafeInt
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.wheelview.WheelViewDialog
import com.seltafen.fitness.ui.workout.MarkCompleteViewModel
import com.seltafen.repository.components.WorkoutAggregateWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.WorkoutSource
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.Timestamp
import kotlinx.android.synthetic.main.fragment_workout_mark_complete.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements IWheelItemSelect so the duration wheel opened by openDurationDialog reports the
 * picked row back through onItemSelected.
 */
class WorkoutMarkCompleteFragment : BaseFragment<MarkCompleteViewModel>(),
    WheelViewDialog.IWheelItemSelect {

    /**
     * Activity-shared instance required by BaseFragment; in this class it is only read for the
     * workout id in the summary-flow prefill, while loading and saving go through
     * markCompleteViewModel.
     */
    override val viewModel: MarkCompleteViewModel by sharedViewModel()
    /**
     * A separate instance built in viewInitialization through a factory and scoped to this
     * fragment; it must be assigned before setupViewModelObserver runs, since that method uses it.
     */
    lateinit var markCompleteViewModel: MarkCompleteViewModel
    /**
     * Shared with the workout detail screen; supplies dayId, exercise count, workout source,
     * progress percentage and tracker sync results, and receives the delete call and the
     * stats-edited flag.
     */
    val workoutDetailViewModel: WorkoutDetailViewModel by sharedViewModel()

    //region Views
    private lateinit var workoutDateKey: AppCompatTextView
    /**
     * Filled only by the picker callbacks and setDayWise; the save button refuses to continue
     * while this field or the start time is empty.
     */
    private lateinit var workoutDateValue: AppCompatEditText
    private lateinit var workoutStartTimeKey: AppCompatTextView
    private lateinit var workoutStartTimeValue: AppCompatEditText
    private lateinit var workoutDurationKey: AppCompatTextView
    /**
     * Shows a label only; the duration actually saved is workoutDuration, in seconds.
     */
    private lateinit var workoutDurationValue: AppCompatTextView
    /**
     * Each feedback row's key label is also the tappable option, and its right-hand drawable shows
     * the checked or unchecked box.
     */
    private lateinit var workoutFeedbackEasy: AppCompatTextView
    private lateinit var workoutFeedbackRight: AppCompatTextView
    private lateinit var workoutFeedbackHard: AppCompatTextView
    //endregion

    private val timeFormat = "hh:mm a"
    /**
     * Workout length in seconds, set by setDayWise (300 when nothing is stored) and by
     * onItemSelected; while still null, save sends 0 and the sync window covers only the padding.
     */
    protected var workoutDuration: Int? = null
    /**
     * Ordinal of the chosen WorkoutFeedback; starts at 0 and is overwritten by the three click
     * handlers, which setDayWise also calls to restore stored feedback.
     */
    protected var feedBackSelected = 0
    /**
     * Read from the arguments in setDayWiseForWorkoutSummaryFlow; when true, saving raises
     * isWorkoutStatsEditComplete and onDestroyView keeps localCopy.
     */
    private var isFromWorkoutSummaryFlow = false
    /**
     * Injected through Koin and handed to the factory that builds markCompleteViewModel.
     */
    val appPreference by inject<AppPreference>()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_workout_mark_complete
    }


    companion object {

        /**
         * Argument key for the summary-flow flag, read back in setDayWiseForWorkoutSummaryFlow.
         */
        const val FROM_WORKOUT_SUMMARY_FLOW = "workout_summary_flow"

        /**
         * Packs the workout, its type string and the summary-flow flag into the arguments;
         * "workoutData" and "WorkoutType" are read back elsewhere in this class by the same
         * literal strings, so renaming only one side loses the value.
         */
        fun newInstance(
            workout: Workout,
            workoutType: String,
            isFromWorkoutSummaryFlow: Boolean = false
        ): WorkoutMarkCompleteFragment {
            val bd = Bundle()
            bd.putParcelable("workoutData", workout)
            bd.putString("WorkoutType", workoutType)
            bd.putBoolean(FROM_WORKOUT_SUMMARY_FLOW, isFromWorkoutSummaryFlow)
            val fragment = WorkoutMarkCompleteFragment()
            fragment.arguments = bd
            return fragment
        }
    }

    /**
     * Order matters here: setUpView assigns the lateinit views that setViewValue and
     * setClickListener use, and markCompleteViewModel must exist before setupViewModelObserver
     * calls it. The summary-flow prefill runs last, after listeners are in place.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setUpView()
        setViewValue()
        setClickListener()
        // ViewModelProviders.of(this, ...) ties this instance to the fragment rather than to the
        // activity, so it is not the same object as viewModel.
        markCompleteViewModel = ViewModelProviders.of(
            this, MarkCompleteViewModel.PrefViewModelFactory(
                requireActivity().application,
                appPreference
            )
        ).get(MarkCompleteViewModel::class.java)
        setupViewModelObserver()
        setDayWiseForWorkoutSummaryFlow()
    }

    /**
     * Connects the form to three sources: the aggregate result for this workout, the detail view
     * model's progress when that result is unsuccessful, and tracker sync results. The aggregate
     * branch is skipped entirely when the arguments hold no workout.
     */
    private fun setupViewModelObserver() {
        val workoutData = requireArguments().getParcelable<Workout>("workoutData")
        workoutData?.let {
            // The empty observer keeps the mediator active; a MediatorLiveData only listens to its
            // sources while it has an active observer.
            markCompleteViewModel.dayMediatorLiveData.observe(viewLifecycleOwner, {})
            markCompleteViewModel.workoutAggregateObserver()
                .observe(viewLifecycleOwner, {
                    if (it.isSuccessful) {
                        val wrap = it.data()
                        // Aggregate entries are keyed by day id and workout id joined by a colon;
                        // for example, day 3 and workout w1 give "3:w1".
                        val day = "${workoutDetailViewModel.dayId}:${workoutData.id}"
                        val dayWise = wrap?.map?.get(day)
                        if (dayWise != null) {
                            with(dayWise) {
                                setDayWise(
                                    startTime,
                                    cals,
                                    max_hr,
                                    min_hr,
                                    avg_hr,
                                    feedback,
                                    notes,
                                    duration
                                )
                            }
                        } else {
                            // No stored entry for this key, so the form gets defaults: now as the
                            // date and time, and 5 minutes as the duration.
                            setDayWise()
                        }
                    } else {
                        // An unsuccessful aggregate result falls back to the progress already held
                        // by the detail view model, or to defaults when there is none.
                        if (workoutDetailViewModel.workOutWiseProgress != null) {
                            workoutDetailViewModel.workOutWiseProgress?.apply {
                                setDayWise(
                                    dayWise.start_time,
                                    dayWise.cals,
                                    dayWise.max_hr,
                                    dayWise.min_hr,
                                    dayWise.avg_hr,
                                    dayWise.feedback,
                                    dayWise.notes,
                                    dayWise.duration
                                )
                            }
                        } else {
                            setDayWise()
                        }
                    }
                })

            // Runs after both observers are attached, so any value it posts to those LiveData
            // reaches them.
            markCompleteViewModel.setUp(it, workoutDetailViewModel.dayId)
        }

        // Sync results started by syncFitnessData arrive here; each non-null metric overwrites its
        // field, and missing metrics leave whatever the user typed.
        workoutDetailViewModel.mFitnessTrackerData.observe(
            viewLifecycleOwner
        ) { response ->
            if (response.isSuccessful) {
                val progress = response.data()
                progress?.let { data ->
                    data.calories?.let { calories -> setLayoutKeyValue(R.id.layout_calories, calories.toString(), true) }
                    data.heartRateMin?.let { minHR ->
                        setLayoutKeyValue(R.id.layout_min_hr, minHR.toString(), true)
                    }
                    data.heartRateMax?.let { maxHR ->
                        setLayoutKeyValue(R.id.layout_max_hr, maxHR.toString(), true)
                    }
                    data.heartRateAvg?.let { avgHR ->
                        setLayoutKeyValue(R.id.layout_avg_hr, avgHR.toString(), true)
                    }
                }
            } else if (response.error != null) {
                // A failure shows the error's message, or a generic message when the error has
                // none.
                showLongToast(
                    response.error()?.message
                        ?: getString(R.string.something_went_wrong_try_again)
                )
            }
        }
    }

    /**
     * All rows share one layout with tvKeyName, tvKeyValue and tvKeyNotation children, so each
     * child is found from its row container.
     */
    private fun setUpView() {
        workoutDateKey =
            layout_date.findViewById(R.id.tvKeyName)
        workoutDateValue =
            layout_date.findViewById(R.id.tvKeyValue)
        workoutStartTimeKey =
            layout_start_time.findViewById(R.id.tvKeyName)
        workoutStartTimeValue =
            layout_start_time.findViewById(R.id.tvKeyValue)

        workoutDurationKey =
            layout_duration.findViewById(R.id.tvKeyName)
        workoutDurationValue =
            layout_duration.findViewById(R.id.tvKeyValue)

        workoutFeedbackEasy =
            layout_feedback_easy.findViewById(R.id.tvKeyName)
        workoutFeedbackRight =
            layout_feedback_just_right.findViewById(R.id.tvKeyName)
        workoutFeedbackHard =
            layout_feedback_hard.findViewById(R.id.tvKeyName)

        /*set layout keys according to the design*/
        setLayoutKeyName(R.id.layout_calories, getString(R.string.calories))
        // The notation child holds the unit label shown beside the value.
        setLayoutKeyNotation(R.id.layout_calories, getString(R.string.calories_notation))
        setLayoutKeyName(
            R.id.layout_min_hr,
            "${getString(R.string.minimum).capitalize()} ${getString(R.string.heartRate)}"
        )
        setLayoutKeyNotation(R.id.layout_min_hr, getString(R.string.bpm))
        setLayoutKeyName(
            R.id.layout_max_hr,
            "${getString(R.string.maximum).capitalize()} ${getString(R.string.heartRate)}"
        )
        setLayoutKeyNotation(R.id.layout_max_hr, getString(R.string.bpm))
        setLayoutKeyName(
            R.id.layout_avg_hr,
            "${getString(R.string.average).capitalize()} ${getString(R.string.heartRate)}"
        )
        setLayoutKeyNotation(R.id.layout_avg_hr, getString(R.string.bpm))

    }

    /**
     * Searches from the row container because every row reuses the same child ids; a search from
     * the root would return the first row's child instead.
     */
    private fun setLayoutKeyName(id: Int, key: String) {
        requireView().findViewById<View>(id).findViewById<AppCompatTextView>(R.id.tvKeyName).text =
            key
    }

    private fun setLayoutKeyNotation(id: Int, key: String) {
        requireView().findViewById<View>(id).findViewById<AppCompatTextView>(R.id.tvKeyNotation)
            .text = key
    }

    /**
     * isEditText selects the cast and setter for the value child; every caller in this class
     * passes true.
     */
    private fun setLayoutKeyValue(id: Int, key: String, isEditText: Boolean) {
        if (isEditText) {
            requireView().findViewById<View>(id).findViewById<AppCompatEditText>(R.id.tvKeyValue)
                .setText(key)
        } else {
            requireView().findViewById<View>(id).findViewById<AppCompatTextView>(R.id.tvKeyValue)
                .text = key
        }
    }

    /**
     * Sets the static labels and draws Just Right in black with the unchecked box, before any
     * stored feedback is applied.
     */
    private fun setViewValue() {
        workoutDateKey.text = getString(R.string.date)
        workoutStartTimeKey.text = getString(R.string.startTime)
        workoutDurationKey.text = getString(R.string.duration)

        workoutFeedbackEasy.text = getString(R.string.easy)
        workoutFeedbackRight.text = getString(R.string.justRight)

        //set justRight Highlighted
        workoutFeedbackRight.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.black
            )
        )

        workoutFeedbackRight.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.checkbox_unchecked,
            0
        )
        workoutFeedbackHard.text = getString(R.string.hard)

    }

    /**
     * In the summary flow, prefills once from the current value of
     * AggregateRepository.observeWorkout() instead of observing it, so an absent or unsuccessful
     * value leaves the form unchanged. The key uses the shared viewModel's workout id, while the
     * observer path uses the workout from the arguments.
     */
    private fun setDayWiseForWorkoutSummaryFlow() {
        if (arguments != null && arguments?.getBoolean(FROM_WORKOUT_SUMMARY_FLOW) == true) {
            isFromWorkoutSummaryFlow = true
            val workoutAggregateWrapResource = AggregateRepository.observeWorkout().value
            workoutAggregateWrapResource?.let {
                if (it.isSuccessful) {
                    // The held data is cast to WorkoutAggregateWrap, with null kept, before the
                    // map lookup.
                    val wrap = it.data() as WorkoutAggregateWrap?
                    val day = "${workoutDetailViewModel.dayId}:${viewModel.workout?.id}"
                    val dayWise = wrap?.map?.get(day)
                    if (dayWise != null) {
                        with(dayWise) {
                            setDayWise(
                                startTime,
                                cals,
                                max_hr,
                                min_hr,
                                avg_hr,
                                feedback,
                                notes,
                                duration
                            )
                        }
                    } else {
                        setDayWise()
                    }
                }
            }
        }
    }

    /**
     * Only date and start time are required to save; the metric fields may be blank and are
     * validated in markWorkoutAsComplete.
     */
    private fun setClickListener() {

        workoutFeedbackEasy.setOnClickListener {
            workoutFeedbackEasyClick()
        }

        workoutFeedbackRight.setOnClickListener {
            workoutFeedbackJustRightClick()
        }

        workoutFeedbackHard.setOnClickListener {
            workoutFeedbackHardClick()
        }

        val workoutData = requireArguments().getParcelable<Workout>("workoutData")

        workoutDateValue.setOnClickListener { openDateCalender() }
        workoutStartTimeValue.setOnClickListener { openTimeClock() }

        btn_workout_save.setOnClickListener {
            if (workoutDateValue.getStringText().isEmpty()) {
                context?.showShortToast(getString(R.string.date_empty))
            } else if (workoutStartTimeValue.getStringText().isEmpty()) {
                context?.showShortToast(getString(R.string.start_time_empty))
            } else {
                markWorkoutAsComplete()
            }
        }

        workoutDurationValue.setOnClickListener {
            openDurationDialog()
        }

        iv_back_button.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        // The delete icon is shown only when the detail view model reports progress above zero.
        iv_delete.apply {
            Visibility(workoutDetailViewModel.currentProgressPercentage > 0, this)
        }

        sync_fit.setOnClickListener {
            syncFitnessData()
        }

        // Removes the stored day record through the detail view model, then leaves the screen
        // without saving.
        iv_delete.setOnClickListener {
            workoutDetailViewModel.deleteDayWise()
            requireActivity().onBackPressed()
        }
    }

    /**
     * Fills the wheel with the duration labels; the chosen index comes back through
     * onItemSelected.
     */
    private fun openDurationDialog() {
        val dialog = WheelViewDialog.newInstance()
        dialog.setListItems(getDurationList())
        dialog.addListener(this)
        dialog.setTitle(getString(R.string.duration))
        dialog.show(parentFragmentManager, WheelViewDialog::class.java.name)
    }

    /**
     * Labels and values come from two resource arrays indexed in parallel, so both must have the
     * same length and order.
     */
    private fun getDurationList(): List<String> {
        return resources.getStringArray(R.array.durationArray).asList()
    }

    private fun getDurationValueList(): List<Int> {
        return resources.getIntArray(R.array.durationValues).asList()
    }

    /**
     * The dialog opens on today's date whatever the stored start time is; only its callback reads
     * the stored value.
     */
    private fun openDateCalender() {
        val myCalendar = Calendar.getInstance()

        val datePickerDialog =
            DatePickerDialog(
                requireContext(),
                { _, year, monthOfYear, dayOfMonth ->
                    myCalendar.time =
                        WorkoutDayWiseRepository.localCopy?.dayWise?.start_time?.toDate() ?: myCalendar.time
                    myCalendar.set(Calendar.YEAR, year)
                    myCalendar.set(Calendar.MONTH, monthOfYear)
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    // The stored start time takes the picked date and keeps its clock time.
                    WorkoutDayWiseRepository.localCopy?.dayWise?.start_time =
                        Timestamp(myCalendar.time)
                    workoutDateValue.setText(
                        DateHelper.format(
                            "dd MMM yyyy",
                            myCalendar.time,
                            Locale.getDefault()
                        )
                    )
                },
                myCalendar[Calendar.YEAR],
                myCalendar[Calendar.MONTH],
                myCalendar[Calendar.DAY_OF_MONTH]
            )

        // Dates are compared as yyyyMMdd strings, whose lexical order matches calendar order.
        val todayDateFormat = DateHelper.format("yyyyMMdd", Date())
        val activePlan = PlanRepository.getActivePlan()
        // With no active plan, or a plan without a start date, today is the earliest selectable
        // day.
        val startDate = activePlan?.plan?.startDate ?: todayDateFormat
        val initDate =
            DateHelper.parse(
                "yyyyMMdd",
                startDate
            )
        datePickerDialog.datePicker.minDate = initDate.time
        // If the plan started on or before today, any day from the plan start up to now can be
        // picked; a future start date makes min and max equal, so only that day can be picked.
        datePickerDialog.datePicker.maxDate =
            if (startDate <= todayDateFormat) Calendar.getInstance().timeInMillis else initDate.time

        datePickerDialog.show()
    }

    /**
     * Opens at the current clock time in 12-hour mode, not at the stored start time.
     */
    private fun openTimeClock() {

        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)

        val mTimePicker = TimePickerDialog(
            requireContext(),
            TimePickerDialog.OnTimeSetListener { _, hourOfDay, min ->

                cal.time =
                    WorkoutDayWiseRepository.localCopy?.dayWise?.start_time?.toDate() ?: Date()
                // Only hour and minute are replaced; the stored date, seconds and milliseconds
                // stay. With nothing stored, today's date and the current seconds are used.
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, min)
                // When localCopy or its dayWise is null nothing is stored, and only the text
                // changes; saving and sync then see no start time.
                WorkoutDayWiseRepository.localCopy?.dayWise?.start_time =
                    Timestamp(cal.time)
                workoutStartTimeValue.setText(
                    DateHelper.format(
                        timeFormat,
                        cal.time,
                        Locale.getDefault()
                    )
                )
            },
            hour,
            minute,
            false
        )
        mTimePicker.show()
    }

    /**
     * Each feedback handler records its ordinal, paints its own label black with the tick, and
     * resets the other two to the muted color and unchecked box; the three handlers differ only in
     * which option they select.
     */
    private fun workoutFeedbackEasyClick() {

        feedBackSelected = WorkoutFeedback.EASY.ordinal

        workoutFeedbackEasy.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.black
            )
        )
        workoutFeedbackRight.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.concat_text_color
            )
        )
        workoutFeedbackHard.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.concat_text_color
            )
        )

        workoutFeedbackEasy.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.ic_check_white_tick,
            0
        )
        workoutFeedbackRight.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.checkbox_unchecked,
            0
        )
        workoutFeedbackHard.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.checkbox_unchecked,
            0
        )
    }

    /**
     * Same pattern as workoutFeedbackEasyClick, selecting Just Right.
     */
    private fun workoutFeedbackJustRightClick() {

        feedBackSelected = WorkoutFeedback.JUST_RIGHT.ordinal

        workoutFeedbackRight.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.black
            )
        )
        workoutFeedbackEasy.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.concat_text_color
            )
        )
        workoutFeedbackHard.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.concat_text_color
            )
        )


        workoutFeedbackRight.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.ic_check_white_tick,
            0
        )
        workoutFeedbackEasy.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.checkbox_unchecked,
            0
        )
        workoutFeedbackHard.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.checkbox_unchecked,
            0
        )
    }

    /**
     * Same pattern as workoutFeedbackEasyClick, selecting Hard.
     */
    private fun workoutFeedbackHardClick() {

        feedBackSelected = WorkoutFeedback.HARD.ordinal

        workoutFeedbackHard.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.black
            )
        )
        workoutFeedbackRight.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.concat_text_color
            )
        )
        workoutFeedbackEasy.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.concat_text_color
            )
        )

        workoutFeedbackHard.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.ic_check_white_tick,
            0
        )
        workoutFeedbackEasy.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.checkbox_unchecked,
            0
        )
        workoutFeedbackRight.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.checkbox_unchecked,
            0
        )


    }

    /**
     * Reads the four metric fields, checks the heart rates, works out the day for explore
     * workouts, then saves and goes back. Any failed check shows a toast and returns before
     * anything is saved.
     */
    private fun markWorkoutAsComplete() {
        val layoutCalories = requireView().findViewById<View>(R.id.layout_calories)
        val layoutMinHeartRate = requireView().findViewById<View>(R.id.layout_min_hr)
        val layoutMaxHeartRate = requireView().findViewById<View>(R.id.layout_max_hr)
        val layoutAvgHeartRate = requireView().findViewById<View>(R.id.layout_avg_hr)

        val caloriesV = layoutCalories.findViewById<AppCompatEditText>(R.id.tvKeyValue)
        // Calories use toSafeInt's own fallback, whatever that is; unlike the heart rates, no -1
        // is passed.
        val calories = caloriesV.text.toString().toSafeInt()
        // -1 is passed as the fallback of toSafeInt, and the checks below treat -1 as not entered;
        // a typed 0 counts as entered.
        val minHr = layoutMinHeartRate.findViewById<AppCompatEditText>(R.id.tvKeyValue)
            .text
            .toString()
            .toSafeInt(-1)
        val maxHr = layoutMaxHeartRate.findViewById<AppCompatEditText>(R.id.tvKeyValue)
            .text
            .toString()
            .toSafeInt(-1)
        val avgHr = layoutAvgHeartRate.findViewById<AppCompatEditText>(R.id.tvKeyValue)
            .text
            .toString()
            .toSafeInt(-1)

        // Min and max must be given together; entering exactly one of them, such as min 60 with
        // max blank, is rejected.
        if ((minHr == -1) != (maxHr == -1)) {
            requireContext().showShortToast(getString(R.string.no_min_hr))
            return
        }

        // With min (and therefore max) and an average given, the average must lie between them;
        // min 60, max 150, avg 170 fails the max check. An average given without min and max is
        // not checked.
        if (minHr > -1 && avgHr > -1) {
            if (avgHr < minHr) {
                requireContext().showShortToast(getString(R.string.min_hr_toast))
                return
            } else if (avgHr > maxHr) {
                requireContext().showShortToast(getString(R.string.max_hr_toast))
                return
            }
        } else if (minHr > -1 && avgHr <= -1) {
            if (minHr > maxHr) {
                requireContext().showShortToast(getString(R.string.no_avg_max_hr_toast))
                return
            }
        }

        val edtReview = requireView().findViewById<AppCompatEditText>(R.id.edtReview)
        // A null Editable becomes an empty string, so the notes sent are never null.
        val reviewText = edtReview.text ?: ""

        // Only explore-source workouts send a day, formatted as yyyyMMdd from the stored start
        // time; other sources, or a missing start time, send null.
        val day =
            if ((requireArguments().getParcelable<Workout>("workoutData"))?.source == WorkoutSource.EXPLORE.value) {
                WorkoutDayWiseRepository.localCopy?.dayWise?.start_time?.toDate()?.let {
                    DateHelper.format(
                        "yyyyMMdd",
                        it, Locale.getDefault()
                    )
                }
            } else {
                null
            }

        // The duration falls back to 0 seconds if never set, and the workout type falls back to an
        // empty string.
        markCompleteViewModel.markWorkoutComplete(
            workoutDuration ?: 0,
            feedBackSelected,
            workoutDetailViewModel.totalExercisesCount,
            calories,
            minHr,
            maxHr,
            avgHr,
            (requireArguments().getString("WorkoutType")) ?: "",
            workoutDetailViewModel.workout.source,
            reviewText.toString(),
            day
        )

        // When a day was derived, the detail view model's day id is reset to it.
        day?.takeIf { it.isNotEmpty() }
            ?.let {
                workoutDetailViewModel.resetDayId(it)
            }
        // The summary flow is told through this flag that the stats edit finished.
        if (isFromWorkoutSummaryFlow) {
            workoutDetailViewModel.isWorkoutStatsEditComplete.value = true
        }
        // Leaves the screen right after handing off the save, without waiting for its result.
        activity?.onBackPressed()
    }

    /**
     * @param workoutTimeStamps workout start time
     * @param calories unit, calories
     * @param maxHr unit, bpm
     * @param minHr unit, bpm
     * @param avgHr unit, bpm
     * @param feedback a [WorkoutFeedback] ordinal
     * @param notes how did i feel notes
     * @param duration unit, seconds
     */
    private fun setDayWise(
        workoutTimeStamps: Timestamp? = null,
        calories: Int? = null,
        maxHr: Int? = null,
        minHr: Int? = null,
        avgHr: Int? = null,
        feedback: Int? = null,
        notes: String? = "",
        duration: Int? = null
    ) {
        // A missing start time defaults to now, and that value is also written to localCopy, so
        // later picker edits and sync start from what is on screen.
        var date = workoutTimeStamps?.toDate() ?: Date()
        workoutDateValue.setText(
            DateHelper.parseDate(
                date,
                "dd MMM yyyy"
            )
        )
        workoutStartTimeValue.setText(DateHelper.parseDate(date, timeFormat))
        WorkoutDayWiseRepository.localCopy?.dayWise?.start_time = Timestamp(date)
        // Zero or negative stored metrics count as absent and leave their fields unchanged.
        calories?.let { if (it > 0) setLayoutKeyValue(R.id.layout_calories, it.toString(), true) }
        minHr?.let { if (it > 0) setLayoutKeyValue(R.id.layout_min_hr, it.toString(), true) }
        maxHr?.let { if (it > 0) setLayoutKeyValue(R.id.layout_max_hr, it.toString(), true) }
        avgHr?.let { if (it > 0) setLayoutKeyValue(R.id.layout_avg_hr, it.toString(), true) }

        // Feedback that matches none of the three ordinals, including null, leaves the current
        // selection.
        when (feedback) {
            WorkoutFeedback.EASY.ordinal -> {
                workoutFeedbackEasyClick()
            }
            WorkoutFeedback.JUST_RIGHT.ordinal -> {
                workoutFeedbackJustRightClick()
            }
            WorkoutFeedback.HARD.ordinal -> {
                workoutFeedbackHardClick()
            }
        }

        requireView().findViewById<AppCompatEditText>(R.id.edtReview).setText(notes ?: "")

        // Duration is in seconds: 5400 gives 90 minutes, shown as "1 hr 30 min"; 3600 gives "1
        // hr"; 2700 gives "45 min"; 30 gives "0 min" but keeps 30 seconds. Null or 0 becomes 300
        // seconds, shown as "5 min".
        val minutes = (duration ?: 0) / 60
        workoutDuration = duration ?: 5 * 60
        if ((duration ?: 0) == 0) {
            workoutDuration = 5 * 60
            workoutDurationValue.text = "5 min"
        } else {
            var text = if (minutes > 60) "${minutes / 60} hr ${minutes % 60} min" else "$minutes min"
            if (minutes == 60) text = "1 hr"
            workoutDurationValue.text = text
        }
    }

    /**
     * position indexes both resource arrays; the values are minutes and are stored as seconds, so
     * 45 becomes 2700.
     */
    override fun onItemSelected(position: Int) {
        workoutDurationValue.setText(getDurationList()[position])
        workoutDuration = (getDurationValueList()[position] * 60)
    }

    /**
     * Builds a window from 5 minutes before the stored start (or now) to 5 minutes after the
     * workout's end. It asks Google Fit if that is available, otherwise FitBit if authorized, and
     * otherwise shows a toast. A 10:00 start with 1800 seconds gives 09:55 to 10:35. Results
     * arrive through the mFitnessTrackerData observer.
     */
    private fun syncFitnessData() {
        val paddingTime = (5 * 60).toInt() //seconds

        val from: Calendar = Calendar.getInstance()
        from.time =
            WorkoutDayWiseRepository.localCopy?.dayWise?.start_time?.toDate() ?: Date()
        from.add(
            Calendar.SECOND,
            -paddingTime
        )


        val to = Calendar.getInstance()
        to.time = from.time
        to.add(Calendar.SECOND, (workoutDuration ?: 0) + 2 * paddingTime)


        if (GoogleFitApi.checkGoogleFitStatus(requireContext())) {
            return workoutDetailViewModel.getFitnessDataViaGoogleFit(
                workoutDuration,
                from,
                to
            )
        }

        // FitBit receives the padded start and the raw duration, not the computed end time.
        if (FitBitApiManager.isAuthorized()) {
            return workoutDetailViewModel.getFitnessDataViaFitBit(
                workoutDuration,
                from
            )
        }
        showLongToast(getString(R.string.woSyncNotAvailable))
    }

    /**
     * Clears the shared localCopy unless this screen was opened from the summary flow, which keeps
     * it; the keyboard is hidden in both cases.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (!isFromWorkoutSummaryFlow) {
            WorkoutDayWiseRepository.localCopy = null
        }
        KeyboardUtil.alwaysHideKeyboard(requireActivity())
    }

}
