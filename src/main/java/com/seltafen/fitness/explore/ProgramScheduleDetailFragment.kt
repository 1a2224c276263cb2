/*
 * Shows one explore program as a scrolling list and lets the user add it to their schedule or
 * re-time it. The ExploreItemCell passed in the arguments is handed to the shared view model in
 * setupView. The view model then sends list cells, loader state, date-picker requests and
 * scheduling results back as LiveData events, which setupViewModelObserver turns into UI. The
 * bottom purchase area is rebuilt whenever the profile or the cell list changes, and the label it
 * chooses also sets viewModel.isReschedule. Its action either opens plan purchase, shows a pending
 * notice, or opens ProgramDateDialogFragment, and picked dates are written to
 * viewModel.mPickedDate.
 */
package com.seltafen.fitness.explore

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ScheduleDetailAdapter
import com.seltafen.fitness.explore.cell.DetailTitleCell
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.cell.ScheduleDetailMadeByCell
import com.seltafen.fitness.explore.cell.ScheduleMealInfoCell
import com.seltafen.fitness.explore.cell.ScheduleWorkoutInfoCell
import com.seltafen.fitness.explore.dialog.ProgramDateDialogFragment
import com.seltafen.fitness.explore.viewmodel.ProgramScheduleDetailViewModel
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.utils.CustomWeekdayCalenderDayValidator
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.home.WorkoutListActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.fitness.utils.openDocumentChooser
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.planLoggableEndDate
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramResponse
import com.seltafen.repository.util.AnalyticsUtils
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

class ProgramScheduleDetailFragment : BaseFragment<ProgramScheduleDetailViewModel>(),
    FragmentNavigation, ScheduleDetailAdapter.ScheduleDetailInteractionListener {

    /**
     * Created in setupRecyclerView and null before that, so the cell-list observer's safe call
     * does nothing if it somehow runs earlier. The scroll listener also reads its items to find
     * the first DetailTitleCell.
     */
    var mListAdapter: ScheduleDetailAdapter? = null
    /**
     * Koin's sharedViewModel scopes this to the host activity, so state written here, such as
     * mPickedDate and isReschedule, lives as long as the activity rather than this fragment's
     * view.
     */
    override val viewModel: ProgramScheduleDetailViewModel by sharedViewModel()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_schedule_details
    }

    companion object {
        const val EXPLORE_ITEM_CELL = "explore_item_cell"
        /**
         * Stores the cell as a Serializable under EXPLORE_ITEM_CELL. setupView reads it back with
         * a safe cast, so a fragment built without this factory just skips setExploreCell.
         */
        fun newInstance(item: ExploreItemCell): ProgramScheduleDetailFragment {
            val fragment = ProgramScheduleDetailFragment()

            val bundle = Bundle().apply {
                putSerializable(EXPLORE_ITEM_CELL, item)
            }

            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The order matters: setupView creates the adapter and gives the view model its explore cell
     * before the observers are registered. The cell-list observer needs that adapter, and
     * setupPurchaseView compares against that cell's exploreId.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        setupView()
        setupListener()
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        // The profile decides showExplorePurchase, so any change to it rebuilds the purchase
        // area's labels.
        viewModel.mUserProfileLive.observe(viewLifecycleOwner) {
            setupPurchaseView()
        }

        viewModel.loader.observe(viewLifecycleOwner, EventObserver { showLoader ->
            Visibility(showLoader, requireView().findViewById(R.id.loader))
        })

        // Once cells arrive, the purchase bar is made visible and its labels are rebuilt against
        // the current plan state.
        viewModel.mCellListLive.observe(viewLifecycleOwner, EventObserver { cellLists ->
            mListAdapter?.updateItems(cellLists)
            Visibility(true, requireView().findViewById(R.id.layoutPurchase))
            setupPurchaseView()
        })

        // A success whose autotrial is null or empty ends with the plain success dialog. A
        // non-empty autotrial instead asks whether to schedule that program as well. A failure
        // only shows its error message.
        viewModel.mScheduleProgramResponseLive.observe(viewLifecycleOwner, EventObserver {
            when (it) {
                is DataState.Success -> {
                    val autotrial = it.data.autotrial
                    if (autotrial.isNullOrEmpty()) {
                        showSuccessDialogAndExit()
                    } else {
                        showAutoTrialDialog(it)
                    }
                }

                is DataState.Failure -> {
                    showLongToast(it.errorMessage)
                }
            }
        })

        // True means the auto-trial scheduling went through, so the activity closes with
        // RESULT_OK. False leaves the screen open.
        viewModel.mScheduleAutoTrialProgramResponse.observe(viewLifecycleOwner, EventObserver {
            if (it) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
        })

        // The view model asks for a free-day picker or a weekday-restricted picker. Each flag is
        // acted on only when true.
        viewModel.mDialogDatePickerLive.observe(viewLifecycleOwner, EventObserver {
            if (it) openDatePickerDialog(viewModel.mExploreSchedule?.min_start)
        })

        viewModel.mDialogWeekdayPickerLive.observe(viewLifecycleOwner, EventObserver {
            if (it)
                openWeekdayDatePickerDialog()
        })
    }

    /**
     * Not cancellable, so the user must answer. "No" closes the activity with RESULT_OK, since the
     * main program is already scheduled. "Yes" enqueues the autotrial program and leaves the
     * screen open; it closes later when mScheduleAutoTrialProgramResponse reports true.
     */
    private fun showAutoTrialDialog(it: DataState.Success<ExploreScheduleProgramResponse>) {
        DialogPopup.setTitle(context?.keyToString("scheduleAutotrialTitle") ?: "")
            .setMessage(context?.keyToString("scheduleAutotrialBody") ?: "")
            .isCancellable(false)
            .setNegativeButtonText(getString(R.string.no)) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
            .setPositiveButtonText(getString(R.string.yes)) {
                // A missing or non-numeric plan start becomes 0, so the max below falls back to
                // today.
                val startDate = PlanRepository.getActivePlan()?.plan?.startDate?.toLongOrNull() ?: 0L

                // Both values are yyyyMMdd strings read as numbers, and in that form numeric order
                // is calendar order. Math.max therefore picks whichever is later, the plan start
                // or today.
                viewModel.enqueueScheduleProgram(
                    it.data.autotrial ?: "", Math.max(
                        startDate,
                        DateHelper.getCurrentDate("yyyyMMdd").toLongOrNull() ?: 0L
                    ).toString(), true
                )
            }
            .show(childFragmentManager)
    }

    /**
     * The only way out is Done, which closes the activity with RESULT_OK.
     */
    private fun showSuccessDialogAndExit() {
        DialogPopup.setTitle(getString(R.string.addToScheduleSuccessTitle))
            .setMessage(getString(R.string.programAddToScheduleSuccess))
            .isCancellable(false)
            .setNegativeButtonText(getString(R.string.done)) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
            .show(childFragmentManager)
    }

    private fun setupView() {
        // The safe cast gives null for missing or wrong-typed arguments. In that case the view
        // model gets no explore cell, but the list is still set up.
        val exploreItem = (arguments?.getSerializable(EXPLORE_ITEM_CELL) as? ExploreItemCell)

        exploreItem?.let { viewModel.setExploreCell(it) }
        setupRecyclerView()
    }

    /**
     * When showExplorePurchase is true, only the button text is set, and isReschedule and the
     * visibility of the inner views are left as they were. Otherwise the first matching case wins.
     * The program may be the active master by the pair's first value, or the active master's
     * second entry by id, or the plan may have a future schedule of another program. Any of these
     * shows a reschedule link; if none matches, an add button is shown.
     */
    private fun setupPurchaseView() {
        if (UserRepository.getCurrentUser()?.showExplorePurchase() == true) {
            requireView().findViewById<View>(R.id.layoutPurchase)
                .findViewById<AppCompatButton>(R.id.btnPurchase).text = getString(R.string.purchaseButton)
        } else {
            val plan = PlanRepository.getActivePlan()
            val masterInfo = plan?.getActiveMaster()
            val activeMasterInfo = masterInfo?.second

            val title: CharSequence
            var buttonTitle: CharSequence = ""
            // masterInfo is a pair. Its first value is compared directly with the explore id, and
            // its second value is used below as an object with an id and a startDate.
            if (masterInfo?.first == viewModel.mExploreCell?.exploreId) {
                title = getString(R.string.currentProgramInfo)
                buttonTitle = getString(R.string.updateSchedule)
                viewModel.isReschedule = true
            } else if (activeMasterInfo != null && activeMasterInfo.id == viewModel.mExploreCell?.exploreId) {

                // Builds "<planStarts text> - dd MMM yyyy" from the master's yyyyMMdd start date.
                val spannableTitle = SpannableString(
                    getString(R.string.planStarts) + " - " + DateHelper.formatDate(
                        "yyyyMMdd",
                        "dd MMM yyyy",
                        activeMasterInfo.startDate
                    )
                )
                // getFont may return null. The title then stays in the default font without the
                // span.
                val typeface = ResourcesCompat.getFont(requireContext(), R.font.montserratsemibold)
                if (typeface != null) {
                    // The span runs from " - " to the end, so the dash and the formatted date are
                    // drawn semibold. SPAN_INCLUSIVE_INCLUSIVE would let appended text take the
                    // span too.
                    spannableTitle.setSpan(
                        CustomTypefaceSpan("", typeface),
                        spannableTitle.indexOf(" - "),
                        spannableTitle.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                title = spannableTitle
                buttonTitle = getString(R.string.updateSchedule)
                viewModel.isReschedule = true
            } else if (PlanRepository.getActivePlan()?.hasScheduleInFuture() == true) {
                title = getString(R.string.otherProgramInfo)
                buttonTitle = getString(R.string.updateSchedule)
                viewModel.isReschedule = true
            } else {
                title = getString(R.string.addToSchedule)
                viewModel.isReschedule = false
            }

            // Reschedule mode shows a title line plus an underlined text action and hides the
            // button. Add mode hides both texts and puts the title on the button itself.
            if (viewModel.isReschedule) {
                Visibility(
                    true,
                    requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById(R.id.tvTitle),
                    requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById(R.id.tvAction)
                )
                Visibility(
                    false, requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById(R.id.btnPurchase)
                )

                requireView().findViewById<View>(R.id.layoutPurchase)
                    .findViewById<AppCompatTextView>(R.id.tvTitle).text = title

                requireView().findViewById<View>(R.id.layoutPurchase)
                    .findViewById<AppCompatTextView>(R.id.tvAction).text = buttonTitle

                requireView().findViewById<View>(R.id.layoutPurchase)
                    .findViewById<AppCompatTextView>(R.id.tvAction)
                    .apply {
                        // OR-ing keeps the existing paint flags and only adds underlining.
                        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    }
            } else {
                Visibility(
                    false,
                    requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById(R.id.tvTitle),
                    requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById(R.id.tvAction)
                )
                Visibility(
                    true, requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById(R.id.btnPurchase)
                )
                requireView().findViewById<View>(R.id.layoutPurchase)
                    .findViewById<AppCompatButton>(R.id.btnPurchase).text = title

            }
        }
    }

    /**
     * Sets up the list and a scroll listener that turns the transparent overlay header into a
     * solid one with a title once the user scrolls past the top.
     */
    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv)
            .layoutManager = LinearLayoutManager(context)
        mListAdapter = ScheduleDetailAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mListAdapter
        requireView().findViewById<RecyclerView>(R.id.rv)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // This cast holds because the layout manager of this RecyclerView is set to a
                    // LinearLayoutManager just above.
                    val lManager = recyclerView.layoutManager as LinearLayoutManager

                    val position = lManager.findFirstCompletelyVisibleItemPosition()

                    // The solid header appears only once the first fully visible item is at
                    // position 2 or later. If no item is fully visible, the position is
                    // RecyclerView.NO_POSITION (-1), which also falls to the transparent branch.
                    if (position > 1) {
                        // Show the first title cell in the header once it has scrolled away
                        mListAdapter?.items?.filterIsInstance<DetailTitleCell>()?.firstOrNull()?.let { firstCell ->
                            requireView().findViewById<AppCompatTextView>(R.id.tv_title).text =
                                firstCell.text?.trim()
                            Visibility(
                                true,
                                requireView().findViewById<AppCompatTextView>(R.id.tv_title)
                            )
                            requireView().findViewById<ConstraintLayout>(
                                R.id.cv_header
                            ).setBackgroundColor(resources.getColor(R.color.white))
                            requireView().findViewById<AppCompatImageView>(
                                R.id.iv_back
                            ).setImageResource(R.drawable.ic_back_black)
                            requireView().findViewById<AppCompatImageView>(
                                R.id.iv_back
                            ).background = context?.getDrawableWithTheme(
                                R.drawable.circular_background_theme,
                                R.style.Custom_View_Theme_WhiteWhite
                            )
                        } ?: run {
                            // Reached only when the items hold no DetailTitleCell. The header then
                            // stays transparent however far the list is scrolled.
                            Visibility(
                                false,
                                requireView().findViewById<AppCompatTextView>(R.id.tv_title)
                            )
                            requireView().findViewById<ConstraintLayout>(R.id.cv_header)
                                .setBackgroundColor(resources.getColor(R.color.transparent))
                            requireView().findViewById<AppCompatImageView>(R.id.iv_back)
                                .setImageResource(R.drawable.ic_back_white)

                            requireView().findViewById<AppCompatImageView>(
                                R.id.iv_back
                            ).background = context?.getDrawableWithTheme(
                                R.drawable.circular_background_theme,
                                R.style.Custom_View_Theme_Black50
                            )
                        }
                    } else {
                        Visibility(
                            false,
                            requireView().findViewById<AppCompatTextView>(R.id.tv_title)
                        )
                        requireView().findViewById<ConstraintLayout>(R.id.cv_header)
                            .setBackgroundColor(resources.getColor(R.color.transparent))
                        requireView().findViewById<AppCompatImageView>(R.id.iv_back)
                            .setImageResource(R.drawable.ic_back_white)

                        requireView().findViewById<AppCompatImageView>(R.id.iv_back)
                            .background = context?.getDrawableWithTheme(
                            R.drawable.circular_background_theme,
                            R.style.Custom_View_Theme_Black50
                        )
                    }

                }
            })
        // Puts the header in the same state as the unscrolled branch, so it looks right before the
        // first scroll callback.
        Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.tv_title))
        requireView().findViewById<ConstraintLayout>(R.id.cv_header)
            .setBackgroundColor(resources.getColor(R.color.transparent))
        requireView().findViewById<AppCompatImageView>(R.id.iv_back)
            .setImageResource(R.drawable.ic_back_white)

        requireView().findViewById<AppCompatImageView>(R.id.iv_back)
            .background = context?.getDrawableWithTheme(
            R.drawable.circular_background_theme,
            R.style.Custom_View_Theme_Black50
        )
    }

    /**
     * setSafeOnClickListener is used for each tap target here.
     */
    private fun setupListener() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setSafeOnClickListener {
            activity?.onBackPressed()
        }

        // The button and the text action both lead to checkPurchaseState. setupPurchaseView's
        // non-purchase path shows only one of them at a time.
        requireView().findViewById<View>(R.id.layoutPurchase)
            .findViewById<AppCompatButton>(R.id.btnPurchase)
            .setSafeOnClickListener {
                checkPurchaseState()
            }

        requireView().findViewById<View>(R.id.layoutPurchase)
            .findViewById<AppCompatTextView>(R.id.tvAction)
            .setSafeOnClickListener {
                checkPurchaseState()
            }
    }

    /**
     * A locked user who can purchase goes to plan purchase. A locked user who cannot is shown a
     * cancellable notice whose OK handler does nothing beyond closing it. An unlocked user goes
     * straight to the schedule date dialog.
     */
    private fun checkPurchaseState() {
        if (UserRepository.getCurrentUser()?.isExploreLocked() == true) {
            if (UserRepository.getCurrentUser()?.showExplorePurchase() == true) {
                openPlanPurchase()
            } else {
                DialogPopup.setTitle(getString(R.string.pendingActivation))
                    .setMessage(getString(R.string.exploreContentSelectMessage))
                    .isCancellable(true)
                    .setNegativeButtonText(getString(R.string.okay)) {
                    }.show(childFragmentManager)

            }
        } else {
            openScheduleDateDialog()
        }
    }

    private fun openScheduleDateDialog() {
        // Shown on parentFragmentManager, with the class name as its tag. The date pickers below
        // reopen this same dialog after a choice.
        ProgramDateDialogFragment().show(parentFragmentManager, ProgramDateDialogFragment::class.java.name)
    }

    private fun openPlanPurchase() {
        // Logs the analytics event before the purchase screen is launched, with source fixed to
        // "app".
        AnalyticsUtils.logEvent(
            "screen_launched_explore_plans", hashMapOf(
                "source" to "app"
            )
        )
        startActivity(
            Intent(
                requireActivity(),
                PlanPurchaseActivity::class.java
            ).putExtra("planFromExplore", true)
        )
    }

    /**
     * minStart only decides whether a lower bound is computed; the bound itself reads min_start
     * again from the view model. Without min_start and without a plan start, the picker opens at
     * and is limited from the current time.
     */
    private fun openDatePickerDialog(minStart: String?) {

        val cal = Calendar.getInstance()
        if (!minStart.isNullOrEmpty() || !PlanRepository.getActivePlan()?.plan?.startDate.isNullOrEmpty()) {
            // The lower bound uses the same max rule as the weekday picker. It applies when
            // min_start or a plan start is present; otherwise the earliest day is now.
            val startDate = DateHelper.parse(
                "yyyyMMdd", Math.max(
                    viewModel.mExploreSchedule?.min_start?.toLongOrNull() ?: 0L,
                    Math.max(
                        PlanRepository.getActivePlan()?.plan?.startDate?.toLongOrNull() ?: 0L,
                        DateHelper.getCurrentDate("yyyyMMdd")
                            .toLongOrNull() ?: 0L
                    )
                ).toString()
            )
            cal.time = startDate
        }

        // The upper bound is the active plan's loggable end date when there is a plan. Otherwise
        // it is now plus the user's duration in days, where a missing duration adds 0.
        val calMax = Calendar.getInstance()
        val endDate = PlanRepository.getActivePlan()?.plan?.let {
            planLoggableEndDate(it)
        }

        if (endDate != null) {
            calMax.time =
                DateHelper.parse("yyyyMMdd", endDate)
        } else {
            CalendarExtension.addField(
                calMax,
                Calendar.DAY_OF_YEAR,
                UserRepository.getCurrentUser()?.user?.duration ?: 0
            )
        }

        // With no context attached, dpd stays null and every call below is skipped, so no picker
        // appears.
        val dpd = context?.run {
            DatePickerDialog(
                this, R.style.CalendarDialogTheme, { _, year, month, dayOfMonth ->
                    val selectedCalendar = Calendar.getInstance()
                    // DatePickerDialog reports a zero-based month, which matches Calendar.MONTH,
                    // so it is stored unchanged. The time of day stays at now, but only the day is
                    // kept by the yyyyMMdd format.
                    selectedCalendar[Calendar.YEAR] = year
                    selectedCalendar[Calendar.MONTH] = month
                    selectedCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth

                    // A null from parseDate becomes an empty string, so mPickedDate is never null
                    // after a pick.
                    viewModel.mPickedDate = DateHelper.parseDate(
                        selectedCalendar.time,
                        "yyyyMMdd"
                    ).orEmpty()

                    // After a date is chosen, the flow returns to ProgramDateDialogFragment, which
                    // can read mPickedDate from the shared view model.
                    openScheduleDateDialog()
                }, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            )
        }

        // The bounds go on the inner DatePicker after the dialog is built. They use full millis,
        // so the current time of day on cal is part of the minimum.
        dpd?.datePicker?.minDate = cal.timeInMillis
        dpd?.datePicker?.maxDate = calMax.timeInMillis
        dpd?.show()

    }

    /**
     * Builds a MaterialDatePicker limited to one weekday, taken from weekday_start or 1 when
     * absent. All calendars use UTC because MaterialDatePicker reports and takes dates as UTC
     * millis.
     */
    private fun openWeekdayDatePickerDialog() {
        val weekDay = viewModel.mExploreSchedule?.weekday_start ?: 1
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Same rule as the free picker: the latest of min_start, the plan start and today, each as
        // a yyyyMMdd number, with missing values counted as 0.
        val startDate = Math.max(
            viewModel.mExploreSchedule?.min_start?.toLongOrNull() ?: 0L,
            Math.max(
                PlanRepository.getActivePlan()?.plan?.startDate?.toLongOrNull() ?: 0L,
                DateHelper.getCurrentDate("yyyyMMdd")
                    .toLongOrNull() ?: 0L
            )
        )

        cal.time =
            DateHelper.parse("yyyyMMdd", startDate.toString())

        // Returns a yyyyMMdd string, and that day replaces startDate as the picker's lower bound.
        val minDate = CustomWeekdayCalenderDayValidator.getFirstXDayOfMonth(
            startDate.toString(),
            listOf(weekDay)
        )


        val newMinCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        newMinCal.time = DateHelper.parse("yyyyMMdd", minDate)

        cal.timeInMillis = newMinCal.timeInMillis

        val calMax = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // calMax starts at the lower bound, not now. Without a plan the range is therefore 101
        // days after the first allowed day; with a plan it is the plan's loggable end date.
        calMax.timeInMillis = cal.timeInMillis
        val endDate = PlanRepository.getActivePlan()?.plan?.let {
            planLoggableEndDate(it)
        }

        if (endDate != null) {
            calMax.time =
                DateHelper.parse("yyyyMMdd", endDate)
        } else {
            CalendarExtension.addField(calMax, Calendar.DAY_OF_YEAR, 101)
        }

        val builder = MaterialDatePicker.Builder.datePicker()
        val constraintBuilder: CalendarConstraints.Builder = CalendarConstraints.Builder()
        // Start, end and the opening month all come from the same two calendars that are given to
        // the validator. The validator is built with only the chosen weekday in its list.
        constraintBuilder.setStart(CalendarExtension.materialCalenderMillis(cal))
        constraintBuilder.setEnd(CalendarExtension.materialCalenderMillis(calMax))
        constraintBuilder.setOpenAt(CalendarExtension.materialCalenderMillis(cal))
        constraintBuilder.setValidator(
            CustomWeekdayCalenderDayValidator(
                cal, calMax, listOf(weekDay)
            )
        )

        builder.setCalendarConstraints(constraintBuilder.build())
        builder.setTitleText(getString(R.string.select_start_date))
        builder.setTheme(R.style.MaterialCalendarTheme)
        val picker = builder.build()
        // The listeners are attached right after show, and they fire for this picker instance
        // only.
        picker.show(childFragmentManager, picker.toString())

        // The timestamp is UTC midnight of the chosen day. Formatting it in UTC keeps the same
        // calendar day for users in any time zone.
        picker.addOnPositiveButtonClickListener { timestamp: Long ->
            val selectedCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            selectedCalendar.timeInMillis = timestamp
            viewModel.mPickedDate = DateHelper.format(
                (selectedCalendar as GregorianCalendar).time,
                "yyyyMMdd",
                TimeZone.getTimeZone("UTC")
            )
            // dumpError here only records the raw timestamp.
            dumpError("" + timestamp)
        }
        // Dismiss fires on every close, including after the positive button. The schedule dialog
        // therefore reopens either way, and a cancel leaves mPickedDate at its previous value.
        picker.addOnDismissListener {
            openScheduleDateDialog()
        }
    }

    override fun statusBarColor(): Int {
        return R.color.title_view_background
    }


    /**
     * Uses the same lock check as checkPurchaseState. When unlocked, a day with no other workouts
     * and no alternates opens the workout detail directly. Otherwise all options go to
     * WorkoutListActivity, and both paths are tagged with the explore source and today's date.
     */
    override fun onWorkoutClicked(cell: ScheduleWorkoutInfoCell) {
        if (UserRepository.getCurrentUser()?.isExploreLocked() == true) {
            if (UserRepository.getCurrentUser()?.showExplorePurchase() == true) {
                openPlanPurchase()
            } else {
                DialogPopup.setTitle(getString(R.string.pendingActivation))
                    .setMessage(getString(R.string.exploreContentSelectMessage))
                    .isCancellable(true)
                    .setNegativeButtonText(getString(R.string.okay)) {
                    }.show(childFragmentManager)

            }
        } else {
            // A null scheduleWorkout counts as empty on both sides and takes the detail branch,
            // with a null workoutId extra.
            if (cell.scheduleWorkout?.other.isNullOrEmpty() && cell.scheduleWorkout?.main?.alternates.isNullOrEmpty()) {
                val intent =
                    Intent(requireContext(), WorkoutDetailActivity::class.java)
                intent.putExtra("workoutId", cell.scheduleWorkout?.main?.id)
                intent.putExtra("selectedDate", DateHelper.getCurrentDate("yyyyMMdd"))
                intent.putExtra(
                    "workout_type",
                    cell.scheduleWorkout?.main?.dtype
                )
                intent.putExtra("workoutSource", "explore")
                startActivity(intent)
            } else {
                val scheduleData = cell.scheduleWorkout ?: return
                val date = DateHelper.getCurrentDate("yyyyMMdd")
                // Gives "<weekTitle> <weekNo> <bullet> <dayTitle>". With no dayTitle the bullet
                // part is dropped and a trailing space remains.
                val title =
                    "${getString(R.string.weekTitle)} ${cell.weekNo} ${if (cell.dayTitle.isNullOrEmpty()) "" else (getString(R.string.bullet) + " " + cell.dayTitle)}"

                val intent = Intent(requireActivity(), WorkoutListActivity::class.java)
                intent.putExtra(
                    "key_workout_cells", viewModel.getWorkoutCells(scheduleData)
                )
                intent.putExtra("selectedDate", date)
                intent.putExtra("workoutSource", "explore")
                // dayId gets the same yyyyMMdd string as selectedDate.
                intent.putExtra("dayId", date)
                intent.putExtra("bundleTitle", title)
                startActivity(intent)
                activity?.overridePendingTransition(
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left
                )
            }
        }
    }

    override fun onMealClicked(cell: ScheduleMealInfoCell) {
    }

    /**
     * Does nothing when the link is null or empty. Otherwise the MIME type is guessed from the
     * URI, falling back to text/html, and the link is handed to the activity's document chooser.
     */
    override fun onMadeByClicked(cell: ScheduleDetailMadeByCell) {
        if (!cell.madeBy.link.isNullOrEmpty()) {
            val uri = Uri.parse(cell.madeBy.link)
            val type: String? = FileUtils.getMimeType(uri)
            activity?.let {
                it.openDocumentChooser(cell.madeBy.link ?: "", type ?: "text/html")
            }
        }
    }


}
