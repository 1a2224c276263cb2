/*
 * Bottom sheet for choosing a program's start date and, where allowed, a preferred start week and
 * day, before scheduling through the shared view model. onViewCreated sets the texts and the
 * preferred-day row, then picks one date setup in priority order: fixed start, weekday start,
 * minimum start, else today. Each setup stores the pick in the view model's mPickedDate as
 * yyyyMMdd and shows it as dd MMM yyyy. The week/day pair lives in mPickedWeek and mPickedDay,
 * which the child picker updates through onPreferredDaySelected, and shouldResetPreferDay decides
 * whether dismissing clears that pair.
 */
package com.seltafen.fitness.explore.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.viewmodel.ProgramScheduleDetailViewModel
import com.seltafen.fitness.modules.profile.utils.DurationType
import com.seltafen.fitness.support.extension.makeLinks
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.CustomWeekdayCalenderDayValidator
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.model.explorehome.canPreferStart
import com.seltafen.repository.model.explorehome.hasFixedStartDate
import com.seltafen.repository.model.explorehome.hasMinStartDate
import com.seltafen.repository.model.explorehome.hasWeekdayStart
import com.seltafen.repository.util.ConfigUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar
import java.util.TimeZone

/**
 * Implements the preferred-day listener so the PreferredDayDialogFragment it shows on
 * childFragmentManager can report the chosen week and day back here.
 */
class ProgramDateDialogFragment : BottomSheetDialogFragment(), PreferredDayDialogFragment.OnPreferredDayListener {

    /**
     * Stays true for plain closes so onDismiss resets week and day. The schedule button and the
     * date taps set it false because they hand over to another step that still needs the current
     * pair.
     */
    var shouldResetPreferDay = true

    /**
     * Koin's sharedViewModel takes the view model from the hosting activity, so the picked date,
     * week and day outlive this sheet and are shared with the other fragments that use it.
     */
    val viewModel: ProgramScheduleDetailViewModel by sharedViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_schedule_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text =
            getString(R.string.selectStartDate)
        // isReschedule only switches the wording of the info text and the button.
        requireView().findViewById<AppCompatTextView>(R.id.tvInfo).text = if (viewModel.isReschedule) {
            getString(R.string.updateProgramMessage)
        } else {
            getString(R.string.addProgramMessage)
        }
        requireView().findViewById<AppCompatButton>(R.id.btnPurchase).text = if (viewModel.isReschedule) {
            getString(R.string.updateSchedule)
        } else {
            getString(R.string.addToSchedule)
        }
        setupPreferStart()
        // The first matching case wins, so a schedule flagged both fixed and weekday uses the
        // fixed date, and a null mExploreSchedule falls to today.
        when {
            viewModel.mExploreSchedule?.hasFixedStartDate() == true -> configFixedStart()
            viewModel.mExploreSchedule?.hasWeekdayStart() == true -> configWeekdayStart()
            viewModel.mExploreSchedule?.hasMinStartDate() == true -> configMinStart()
            else -> configTodayStart()
        }

        setupListeners()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // After a close with the X or a swipe, week and day go back to 1, which
        // changePreferredDayString shows as the single-day label.
        if (shouldResetPreferDay) {
            viewModel.mPickedWeek = 1
            viewModel.mPickedDay = 1
            shouldResetPreferDay = true
        }
    }

    /**
     * The preferred-day row only shows when the current user has offset scheduling enabled and the
     * schedule allows a preferred start. A missing user counts as disabled.
     */
    private fun setupPreferStart() {
        val scheduleEnabled =
            UserRepository.currentUser?.isWorkoutOffsetScheduleEnabled() ?: false
        if (!scheduleEnabled || viewModel.mExploreSchedule?.canPreferStart() != true) {
            Visibility(
                false,
                requireView().findViewById<AppCompatTextView>(R.id.tvPreferredDayMessage)
                , requireView().findViewById<AppCompatImageView>(R.id.tvPreferredDayEdit)
            )
            return
        }
        Visibility(
            true,
            requireView().findViewById<AppCompatTextView>(R.id.tvPreferredDayMessage),
            requireView().findViewById<AppCompatImageView>(R.id.tvPreferredDayEdit)
        )

        changePreferredDayString()

    }

    private fun setupListeners() {
        requireView().findViewById<AppCompatButton>(R.id.btnPurchase).setSafeOnClickListener {
            // Keeps the picked week and day through the dismiss. mPickedDate was already set to
            // yyyyMMdd by whichever date setup ran.
            shouldResetPreferDay = false
            viewModel.enqueueScheduleProgram(startDate = viewModel.mPickedDate)
            dismissAllowingStateLoss()
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setSafeOnClickListener {
            // Clearing the pick makes the next opening recompute the default date instead of
            // reusing this one, because every setup except the fixed start checks for an empty
            // mPickedDate.
            viewModel.mPickedDate = ""
            dismissAllowingStateLoss()
        }

        requireView().findViewById<AppCompatImageView>(R.id.tvPreferredDayEdit).setSafeOnClickListener {
            // show() only queues the child dialog, so the refresh below runs before any choice is
            // made. The refresh that follows a choice comes through onPreferredDaySelected.
            openPreferDayPicker()
            changePreferredDayString()
        }
    }

    private fun openPreferDayPicker() {
        // When no schedule is loaded the picker falls back to a duration of 7 with the week
        // duration type.
        PreferredDayDialogFragment.newInstance(
            viewModel.mExploreSchedule?.duration ?: 7,
            viewModel.mExploreSchedule?.durationType ?: DurationType.WEEK.value,
            viewModel.mPickedWeek,
            viewModel.mPickedDay
        ).show(childFragmentManager, PreferredDayDialogFragment::class.java.name)
    }

    /**
     * Computes the first allowed weekday on or after the latest of three yyyyMMdd values, each
     * read as a Long. Because yyyyMMdd sorts in date order, maxOf picks the latest day. A missing
     * min_start and no active plan both give 0, so today's date wins in that case.
     */
    private fun configWeekdayStart() {
        val weekday = viewModel.mExploreSchedule?.weekday_start ?: 1
        val currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

        // Latest of the schedule's minimum start, the active plan's start and today
        var minStart =
            viewModel.mExploreSchedule?.min_start?.toLongOrNull() ?: 0
        val min = PlanRepository.getActivePlan()?.plan?.startDate?.toLongOrNull() ?: 0
        val currentDate = DateHelper.getCurrentDate("yyyyMMdd").toLongOrNull() ?: 0
        minStart = maxOf(minStart, maxOf(min, currentDate))
        currentCalendar.time = DateHelper.parse("yyyyMMdd", minStart.toString())

        // The helper takes the floor date and the single schedule weekday (1 when none is set) and
        // returns a yyyyMMdd string, which is parsed into the calendar below.
        val nextValidDate = CustomWeekdayCalenderDayValidator.getFirstXDayOfMonth(
            minStart.toString(),
            listOf(weekday)
        )

        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.time = DateHelper.parse("yyyyMMdd", nextValidDate)
        currentCalendar.timeInMillis = calendar.timeInMillis

        // A stored pick that still parses as yyyyMMdd is kept. Otherwise the computed weekday date
        // is shown. Converting the shown text back keeps mPickedDate in yyyyMMdd, and it becomes
        // "" if that conversion fails.
        val pickedDate = if (viewModel.mPickedDate.isEmpty()) {
            DateHelper.parseDate(currentCalendar.time, "dd MMM yyyy")
        } else {
            DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", viewModel.mPickedDate)
                ?: DateHelper.parseDate(currentCalendar.time, "dd MMM yyyy")
        }
        viewModel.mPickedDate = DateHelper.formatDate("dd MMM yyyy", "yyyyMMdd", pickedDate)
            ?: ""

        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = pickedDate
        requireView().findViewById<AppCompatTextView>(R.id.tvDate)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_pencil_white, 0)
        requireView().findViewById<AppCompatTextView>(R.id.tvStart).text =
            getString(R.string.select_start_date)
        requireView().findViewById<AppCompatTextView>(R.id.tvStart)
            .setTextColor(ConfigUtils.getWorkoutColor())

        // Tapping the date dismisses this sheet and hands over to the view model's weekday-limited
        // picker.
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).setSafeOnClickListener {
            shouldResetPreferDay = false
            viewModel.openWeekdayDatePicker()
            dismissAllowingStateLoss()
        }
    }

    /**
     * With no rule on the schedule, the default is today, unless a pick that still parses as
     * yyyyMMdd already exists.
     */
    private fun configTodayStart() {
        val pickedDate = if (viewModel.mPickedDate.isEmpty()) {
            DateHelper.getCurrentDate("dd MMM yyyy")
        } else {
            DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", viewModel.mPickedDate)
                ?: DateHelper.getCurrentDate("dd MMM yyyy")
        }
        viewModel.mPickedDate = DateHelper.formatDate("dd MMM yyyy", "yyyyMMdd", pickedDate)
            ?: ""
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = pickedDate
        requireView().findViewById<AppCompatTextView>(R.id.tvDate)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_pencil_white, 0)
        requireView().findViewById<AppCompatTextView>(R.id.tvStart).text =
            getString(R.string.select_start_date)
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).setSafeOnClickListener {
            shouldResetPreferDay = false
            viewModel.openDatePicker()
            dismissAllowingStateLoss()
        }
    }

    /**
     * An existing pick is kept exactly as stored. Otherwise the default is the latest of
     * min_start, the active plan's start and today, compared as yyyyMMdd numbers where a missing
     * value counts as 0.
     */
    private fun configMinStart() {
        val minStart =
            if (viewModel.mPickedDate.isNotEmpty())
                viewModel.mPickedDate
            else {
                val min = viewModel.mExploreSchedule?.min_start?.toLongOrNull() ?: 0
                val programsStart =
                    PlanRepository.getActivePlan()?.plan?.startDate?.toLongOrNull() ?: 0
                val currentDate = DateHelper.getCurrentDate("yyyyMMdd").toLongOrNull() ?: 0
                maxOf(min, maxOf(programsStart, currentDate)).toString()
            }

        viewModel.mPickedDate = minStart
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text =
            DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", minStart)
        requireView().findViewById<AppCompatTextView>(R.id.tvDate)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_pencil_white, 0)
        requireView().findViewById<AppCompatTextView>(R.id.tvStart).text =
            getString(R.string.select_start_date)
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).setSafeOnClickListener {
            shouldResetPreferDay = false
            viewModel.openDatePicker()
            dismissAllowingStateLoss()
        }

    }

    /**
     * The fixed date always replaces any earlier pick. No edit icon or click listener is set, so
     * the date cannot be changed here. Unlike the weekday setup, the calendar here uses the
     * default time zone.
     */
    private fun configFixedStart() {
        val calendar = Calendar.getInstance()
        calendar.time = DateHelper.parse("yyyyMMdd", viewModel.mExploreSchedule?.fixed_start)

        val pickedDate =
            DateHelper.formatDate(
                "yyyyMMdd",
                "dd MMM yyyy",
                viewModel.mExploreSchedule?.fixed_start
            )
        viewModel.mPickedDate = viewModel.mExploreSchedule?.fixed_start ?: ""

        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = pickedDate
        requireView().findViewById<AppCompatTextView>(R.id.tvDate)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // The label reads as already started when the parsed fixed date is before the current
        // instant, and as upcoming otherwise.
        requireView().findViewById<AppCompatTextView>(R.id.tvStart).text =
            if (calendar.before(Calendar.getInstance())) getString(R.string.startedOn) else getString(
                R.string.startsOn
            )
    }

    /**
     * Called by the child picker. It stores the choice in the shared view model and rebuilds the
     * message at once.
     */
    override fun onPreferredDaySelected(weekValue: Int, dayValue: Int) {
        viewModel.mPickedWeek = weekValue
        viewModel.mPickedDay = dayValue
        changePreferredDayString()
    }

    /**
     * Builds the preferred-day message. When week and day are both 1, the label is just the
     * capitalized day string and 1. Otherwise, for week 2 and day 3, it is the week string, 2, two
     * spaces, the day string, and 3.
     */
    private fun changePreferredDayString() {
        val monthPlan = viewModel.mPickedWeek == 1 && viewModel.mPickedDay == 1
        val pickedDay = if (monthPlan) {
            "${getString(R.string.day).capitalize()} ${viewModel.mPickedDay}"
        } else {
            "${getString(R.string.week).capitalize()} ${viewModel.mPickedWeek}  ${
                getString(R.string.day).capitalize()
            } ${viewModel.mPickedDay}"
        }
        val tvPreferredDay =
            requireView().findViewById<AppCompatTextView>(R.id.tvPreferredDayMessage)
        val spannable = SpannableString(
            getString(
                if (monthPlan) R.string.preferredStartDayMessageCustom else R.string.preferredStartDayMessage,
                pickedDay
            )
        )

        // The label is found inside the formatted resource text. If a translation does not contain
        // it, indexOf gives -1 and the message stays unstyled.
        val indexDay = spannable.indexOf(pickedDay)
        if (indexDay != -1) {
            // The bold font and black colour are only applied when the font loads. The underline
            // is applied whenever the label was found.
            ResourcesCompat.getFont(requireContext(), R.font.montserratbold)?.let {
                spannable.setSpan(
                    CustomTypefaceSpan("", it),
                    indexDay,
                    indexDay + pickedDay.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannable.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    indexDay,
                    indexDay + pickedDay.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            spannable.setSpan(
                UnderlineSpan(),
                indexDay,
                indexDay + pickedDay.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        tvPreferredDay.text = spannable

        // Turns the same label text into a link that reopens the picker, as the edit icon does.
        requireView().findViewById<AppCompatTextView>(R.id.tvPreferredDayMessage)
            .makeLinks(links = *arrayOf(pickedDay to View.OnClickListener { openPreferDayPicker() }))
    }
}
