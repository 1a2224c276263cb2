/*
 * Shows a bottom sheet where the user confirms the start date for adding or rescheduling a meal
 * schedule, keeping all choices in the shared MealScheduleDetailViewModel. onViewCreated sets the
 * texts, shows the preferred-day row when allowed, then runs exactly one config method picked from
 * the schedule's start rules. Each config method stores the date in viewModel.mPickedDate as
 * yyyyMMdd and shows it as dd MMM yyyy. The confirm button passes mPickedDate to
 * enqueueScheduleProgram. Picked week and day come back through onPreferredDaySelected and are
 * reset to 1 on dismissal unless shouldResetPreferDay was cleared first.
 */
package com.seltafen.fitness.explore.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.viewmodel.MealScheduleDetailViewModel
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
 * Bottom sheet for choosing a start date; it implements the preferred-day listener so the week and
 * day chosen in PreferredDayDialogFragment are written into the view model and the message text is
 * rebuilt.
 */
class MealScheduleDateDialogFragment : BottomSheetDialogFragment(),
    PreferredDayDialogFragment.OnPreferredDayListener {
    /**
     * Koin's sharedViewModel takes the instance from the host activity, so mPickedDate,
     * mPickedWeek and mPickedDay outlive this dialog and are visible to the date pickers the view
     * model opens.
     */
    val viewModel: MealScheduleDetailViewModel by sharedViewModel()

    /**
     * While true, dismissing resets the picked week and day to 1; paths that continue the flow
     * (confirm or date tap) set it to false before dismissing so the selection is kept.
     */
    var shouldResetPreferDay = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set in onCreate, before the dialog is built, to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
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
        // Back or outside taps dismiss with the flag still true, so week and day reset, while
        // mPickedDate is left as is; only the close icon clears it.
        isCancelable = true

        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text =
            getString(R.string.selectStartDate)
        requireView().findViewById<AppCompatTextView>(R.id.tvInfo).text =
            if (viewModel.isReschedule) getString(R.string.updateMealPlanMessage) else getString(R.string.addMealPlanMessage)
        requireView().findViewById<AppCompatButton>(R.id.btnPurchase).text =
            if (viewModel.isReschedule) getString(R.string.updateSchedule) else getString(R.string.addToSchedule)

        setupPreferStart()

        requireView().findViewById<AppCompatTextView>(R.id.tvStart).setTextColor(ConfigUtils.getMealColor())

        // Fixed start wins over weekday start, then minimum start; otherwise start today
        viewModel.mExploreSchedule?.let {
            when {
                it.hasFixedStartDate() -> {
                    configFixedStart()
                }
                it.hasWeekdayStart() -> {
                    configWeekdayStart()
                }
                it.hasMinStartDate() -> {
                    configMinStart()
                }
                else -> {
                    configTodayStart()
                }
            }
        } ?: kotlin.run {
            configTodayStart()
        }

        // The config methods attach their own date-tap listeners; this adds the confirm, close and
        // edit handlers.
        setupListeners()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (shouldResetPreferDay) {
            viewModel.mPickedWeek = 1
            viewModel.mPickedDay = 1
            shouldResetPreferDay = true
        }
    }

    private fun setupPreferStart() {
        // Both checks must be true; a null user or schedule counts as false and hides the
        // preferred-day row.
        if (UserRepository.currentUser?.isMealOffsetScheduleEnabled() == true && viewModel.mExploreSchedule?.canPreferStart() == true) {
            Visibility(
                true,
                requireView().findViewById(R.id.tvPreferredDayMessage),
                requireView().findViewById(R.id.tvPreferredDayEdit)
            )
            changePreferredDayString()
        } else {
            Visibility(
                false,
                requireView().findViewById(R.id.tvPreferredDayMessage),
                requireView().findViewById(R.id.tvPreferredDayEdit)
            )
        }
    }

    private fun setupListeners() {
        // Clearing the flag first makes onDismiss keep mPickedWeek and mPickedDay instead of
        // resetting them to 1.
        requireView().findViewById<AppCompatButton>(R.id.btnPurchase).setSafeOnClickListener {
            shouldResetPreferDay = false
            viewModel.enqueueScheduleProgram(
                startDate = viewModel.mPickedDate
            )
            dismissAllowingStateLoss()
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivClose)
            .setSafeOnClickListener {
                // An empty pick makes the next opening compute a fresh default instead of reusing
                // this date; the flag stays true, so week and day reset as well.
                viewModel.mPickedDate = ""
                dismissAllowingStateLoss()
            }

        requireView().findViewById<AppCompatImageView>(R.id.tvPreferredDayEdit)
            .setSafeOnClickListener {
                openPreferDayPicker()
                // This redraws the label with the current values; the picker's choice arrives
                // later through onPreferredDaySelected, which redraws it again.
                changePreferredDayString()
            }
    }

    private fun openPreferDayPicker() {
        // Falls back to a duration of 7 weeks when no schedule is loaded, and passes the current
        // week and day so the picker opens on them.
        PreferredDayDialogFragment.newInstance(
            viewModel.mExploreSchedule?.duration ?: 7,
            viewModel.mExploreSchedule?.durationType ?: DurationType.WEEK.value,
            viewModel.mPickedWeek,
            viewModel.mPickedDay
        ).show(childFragmentManager, PreferredDayDialogFragment::class.java.name)
    }

    // Starts on the first matching weekday from the latest of minimum start, plan start and today
    private fun configWeekdayStart() {
        // A missing weekday_start defaults to 1.
        val weekdayStart = viewModel.mExploreSchedule?.weekday_start ?: 1
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val minStartDate = viewModel.mExploreSchedule?.min_start?.toLongOrNull() ?: 0L
        val scheduleStartDate =
            PlanRepository.activePlan?.plan?.startDate?.toLongOrNull() ?: 0L
        val currentDate =
            DateHelper.getCurrentDate("yyyyMMdd").toLongOrNull() ?: 0L
        // yyyyMMdd values compared as numbers sort by date, and a missing or unparseable value
        // becomes 0 and never wins; for example, with no min_start and a plan start before today,
        // today is used.
        val validStartDate = maxOf(minStartDate, scheduleStartDate, currentDate)
        cal.time = DateHelper.parse("yyyyMMdd", validStartDate.toString())
        // The result is parsed as yyyyMMdd below and becomes the proposed start date.
        val firstMatchingDay = CustomWeekdayCalenderDayValidator.getFirstXDayOfMonth(
            validStartDate.toString(),
            listOf(weekdayStart)
        )
        val fixedStartCal =
            Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        fixedStartCal.time =
            DateHelper.parse("yyyyMMdd", firstMatchingDay)
        cal.timeInMillis = fixedStartCal.timeInMillis
        // An earlier pick takes priority over the computed weekday; if it cannot be reformatted,
        // the computed date is used.
        val defaultDate = if (viewModel.mPickedDate.isEmpty())
            DateHelper.parseDate(cal.time, "dd MMM yyyy")
        else DateHelper.formatDate(
            "yyyyMMdd", "dd MMM yyyy", viewModel.mPickedDate
        ) ?: DateHelper.parseDate(cal.time, "dd MMM yyyy")
        // Round-trips the shown date back to yyyyMMdd; if parsing fails, an empty string is
        // stored.
        viewModel.mPickedDate =
            DateHelper.formatDate("dd MMM yyyy", "yyyyMMdd", defaultDate) ?: ""
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = defaultDate
        requireView().findViewById<AppCompatTextView>(R.id.tvDate)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_pencil_white, 0)
        requireView().findViewById<AppCompatTextView>(R.id.tvStart).text =
            getString(R.string.select_start_date)
        // Tapping the date keeps week and day, asks the view model to open the weekday-restricted
        // picker, and closes this sheet.
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).setSafeOnClickListener {
            shouldResetPreferDay = false
            viewModel.openWeekdayDatePicker()
            dismissAllowingStateLoss()
        }
    }

    private fun configTodayStart() {
        // Same priority as the weekday case: an earlier valid pick first, otherwise today's date.
        val pickedDate = if (viewModel.mPickedDate.isEmpty())
            DateHelper.getCurrentDate("dd MMM yyyy")
        else DateHelper.formatDate(
            "yyyyMMdd", "dd MMM yyyy", viewModel.mPickedDate
        ) ?: DateHelper.getCurrentDate("dd MMM yyyy")
        viewModel.mPickedDate =
            DateHelper.formatDate("dd MMM yyyy", "yyyyMMdd", pickedDate) ?: ""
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

    private fun configMinStart() {
        // An earlier pick is reused as is, without comparing it again with the minimum or plan
        // start.
        val minStartDate = if (viewModel.mPickedDate.isNotEmpty())
            viewModel.mPickedDate
        else {
            val minStartDate = viewModel.mExploreSchedule?.min_start?.toLongOrNull() ?: 0L
            val scheduleStartDate =
                PlanRepository.activePlan?.plan?.startDate?.toLongOrNull() ?: 0L
            val currentDate =
                DateHelper.getCurrentDate("yyyyMMdd").toLongOrNull() ?: 0L
            // The latest of minimum start, active plan start and today, again as a yyyyMMdd
            // number.
            maxOf(minStartDate, scheduleStartDate, currentDate).toString()
        }
        viewModel.mPickedDate = minStartDate
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = DateHelper.formatDate(
            "yyyyMMdd", "dd MMM yyyy", minStartDate
        )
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

    private fun configFixedStart() {
        // Replaces the selectStartDate title set in onViewCreated.
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text =
            getString(R.string.addToSchedule)
        // Uses the default time zone, unlike the UTC calendars in configWeekdayStart, and is
        // compared with the current time below.
        val fixedStartCal = Calendar.getInstance()
        fixedStartCal.time =
            DateHelper.parse("yyyyMMdd", viewModel.mExploreSchedule?.fixed_start)
        val startDate =
            DateHelper.formatDate(
                "yyyyMMdd",
                "dd MMM yyyy",
                viewModel.mExploreSchedule?.fixed_start
            )
        // The fixed date always overwrites any earlier pick.
        viewModel.mPickedDate = viewModel.mExploreSchedule?.fixed_start ?: ""
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = startDate
        // No pencil icon and no click listener are set, so a fixed date cannot be changed from
        // this sheet.
        requireView().findViewById<AppCompatTextView>(R.id.tvDate)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        requireView().findViewById<AppCompatTextView>(R.id.tvStart).text =
            if (fixedStartCal.before(Calendar.getInstance())) {
                getString(R.string.startedOn)
            } else {
                getString(R.string.startsOn)
            }
    }

    override fun onPreferredDaySelected(weekValue: Int, dayValue: Int) {
        // Stores the child picker's result in the view model, where the confirm path and onDismiss
        // read it.
        viewModel.mPickedWeek = weekValue
        viewModel.mPickedDay = dayValue
        changePreferredDayString()
    }

    private fun changePreferredDayString() {
        // Week 1 Day 1 counts as the default and gets a shorter label and a different message
        // string.
        val isFirstDay =
            (viewModel.mPickedWeek == 1 && viewModel.mPickedDay == 1)

        // For week 2, day 3 this gives "Week 2  Day 3" with two spaces; the default gives "Day 1",
        // with the first letter of each resource word capitalized.
        val preferredDay = if (isFirstDay) {
            "${getString(R.string.day).capitalize()} ${viewModel.mPickedDay}"
        } else {
            "${getString(R.string.week).capitalize()} ${viewModel.mPickedWeek}" +
                    "  ${getString(R.string.day).capitalize()} ${viewModel.mPickedDay}"
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvPreferredDayMessage).apply {
            val spanText = SpannableString(
                getString(
                    if (isFirstDay) R.string.preferredStartDayMessageCustom
                    else R.string.preferredStartDayMessage,
                    preferredDay
                )
            )
            // indexOf returns -1 if the formatted message does not contain the label, and then no
            // spans are applied.
            spanText.indexOf(preferredDay).also {
                if (it != -1) {
                    // Bold font and black colour are applied only if the font resource loads; the
                    // underline below is applied either way.
                    ResourcesCompat.getFont(requireContext(), R.font.montserratbold)?.let { font ->
                        spanText.setSpan(
                            CustomTypefaceSpan("", font),
                            it,
                            it + preferredDay.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        spanText.setSpan(
                            ForegroundColorSpan(Color.BLACK),
                            it,
                            it + preferredDay.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }
                    spanText.setSpan(
                        UnderlineSpan(),
                        it,
                        it + preferredDay.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }
            text = spanText
        }
        // The label text is passed to makeLinks together with a listener that opens the
        // preferred-day picker.
        requireView().findViewById<AppCompatTextView>(R.id.tvPreferredDayMessage)
            .makeLinks(
                links = *arrayOf(preferredDay to View.OnClickListener { openPreferDayPicker() }),
            )
    }
}
