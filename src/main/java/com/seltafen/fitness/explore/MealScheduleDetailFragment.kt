/*
 * Shows a meal schedule from the explore section as a list with a header that changes on scroll
 * and a bottom area for purchase or scheduling, and drives the steps of adding that schedule to
 * the user's plan. The fragment reads an ExploreItemCell from its arguments and hands it to the
 * view model, which is shared with the host activity; after that the fragment mostly reacts to
 * LiveData events for list cells, loader state, schedule results and requests to open a date
 * picker. Tapping the bottom area sends locked users to purchase or to a pending notice, and opens
 * MealScheduleDateDialogFragment for everyone else. A date picked in either picker is written back
 * to the view model and the date dialog is reopened. A successful schedule ends the activity with
 * RESULT_OK, sometimes after an auto-trial offer.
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
import android.widget.ProgressBar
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
import com.seltafen.fitness.explore.dialog.MealScheduleDateDialogFragment
import com.seltafen.fitness.explore.viewmodel.MealScheduleDetailViewModel
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.utils.CustomWeekdayCalenderDayValidator
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.data.LaunchSource
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.utils.openDocumentChooser
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.planLoggableEndDate
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramResponse
import com.seltafen.repository.util.AnalyticsUtils
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Acts as the list's interaction listener, so cell taps in ScheduleDetailAdapter land in the three
 * on...Clicked overrides at the end of the class.
 */
class MealScheduleDetailFragment : BaseFragment<MealScheduleDetailViewModel>(),
    FragmentNavigation,
    ScheduleDetailAdapter.ScheduleDetailInteractionListener {

    /**
     * Stays null until setupRecyclerView runs; the cell observer and the scroll listener both use
     * safe calls on it.
     */
    var mListAdapter: ScheduleDetailAdapter? = null

    /**
     * sharedViewModel scopes the view model to the host activity, so dialogs in the same activity
     * can see the same instance and its fields, such as mPickedDate and isReschedule.
     */
    override val viewModel: MealScheduleDetailViewModel by sharedViewModel()

    override fun getLayoutRes(): Int = R.layout.fragment_schedule_details

    override fun statusBarColor(): Int = R.color.title_view_background

    companion object {

        /**
         * This key is used twice: as the argument key for the serialized cell here, and as the
         * extra key for a meal plan id in onMealClicked.
         */
        const val EXPLORE_ITEM_CELL = "explore_item_cell"

        /**
         * The cell is stored as a Serializable, so setupView can restore it after the fragment is
         * recreated.
         */
        fun newInstance(item: ExploreItemCell): MealScheduleDetailFragment {
            return MealScheduleDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(EXPLORE_ITEM_CELL, item)
                }
            }
        }
    }

    /**
     * The order matters: setupView creates the adapter and gives the cell to the view model before
     * any observer is attached. If the observers came first, the cell list could arrive while
     * mListAdapter is still null, and the update would be silently skipped.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        setupView()
        setupListener()
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        // A change to the user profile can change lock and purchase state, so the bottom area is
        // rebuilt each time.
        viewModel.mUserProfileLive.observe(viewLifecycleOwner) {
            setupPurchaseView()
        }

        // Loader
        viewModel.loader.observe(
            viewLifecycleOwner,
            EventObserver<Boolean> {
                Visibility(it, requireView().findViewById<ProgressBar>(R.id.loader))
            }
        )

        // Schedule detail cells
        viewModel.mCellListLive.observe(
            viewLifecycleOwner,
            EventObserver<List<Cell>> {
                // After the cells arrive, the purchase area is shown and rebuilt, because its
                // label depends on mExploreCell, which is set by now.
                mListAdapter?.updateItems(it)
                Visibility(true, requireView().findViewById<View>(R.id.layoutPurchase))
                setupPurchaseView()
            }
        )

        // Meal Schedule Program
        viewModel.mScheduleMealResponseLive.observe(
            viewLifecycleOwner,
            EventObserver<DataState<ExploreScheduleProgramResponse>> {
                // A non-empty autotrial value in a successful response means the user is first
                // offered an auto trial. A null or empty value goes straight to the success
                // dialog. Failures only show their message and keep the screen open.
                if (it is DataState.Success) {
                    val autoTrial = it.data.autotrial
                    if (autoTrial.isNullOrEmpty()) {
                        showSuccessDialogAndExit()
                    } else {
                        showAutoTrialDialog(it)
                    }
                } else if (it is DataState.Failure) {
                    showLongToast(it.errorMessage)
                }
            }
        )

        // AutoTrial Meal Schedule Program
        viewModel.mScheduleAutoTrialProgramResponse.observe(
            viewLifecycleOwner,
            EventObserver { isAccepted ->
                if (isAccepted) {
                    // Only an accepted auto-trial result closes the screen here. Any other value
                    // leaves the screen as it is.
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                }
            }
        )

        //Show Date picker Dialog
        viewModel.mDialogDatePickerLive.observe(
            viewLifecycleOwner,
            EventObserver {
                if (it) {
                    // The schedule's min_start is passed in, but openDatePickerDialog reads the
                    // same field again from the view model when it works out the start day.
                    openDatePickerDialog(viewModel.mExploreSchedule?.min_start)
                }
            }
        )

        //Show Weekday Date picker Dialog
        viewModel.mDialogWeekdayPickerLive.observe(
            viewLifecycleOwner,
            EventObserver {
                if (it) {
                    openWeekdayDatePickerDialog()
                }
            }
        )
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. "No" closes the screen with
     * RESULT_OK, because the main schedule has already succeeded. "Yes" enqueues the auto-trial
     * program.
     */
    private fun showAutoTrialDialog(it: DataState.Success<ExploreScheduleProgramResponse>) {
        DialogPopup.setTitle(context?.keyToString("mealScheduleAutotrialTitle") ?: "")
            .setMessage(context?.keyToString("mealScheduleAutotrialBody") ?: "")
            .isCancellable(false)
            .setNegativeButtonText(getString(R.string.no)) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
            .setPositiveButtonText(getString(R.string.yes)) {
                val activePlan = PlanRepository.activePlan
                val plan = activePlan?.plan
                // The plan start and today are both yyyyMMdd numbers, so the numeric maximum is
                // the later day. A missing or unparsable value becomes 0 and never wins. For
                // example, a plan that started before today gives today as the start.
                val scheduleStartDate = plan?.startDate?.toLongOrNull() ?: 0L
                val currentDate: Long =
                    DateHelper.getCurrentDate("yyyyMMdd").toLongOrNull() ?: 0L
                val actualStartDate = Math.max(scheduleStartDate, currentDate)
                // The true flag is what makes the view model report the result through
                // mScheduleAutoTrialProgramResponse rather than the normal schedule response.
                viewModel.enqueueScheduleProgram(
                    it.data.autotrial ?: "",
                    actualStartDate.toString(),
                    true
                )
            }
            .show(childFragmentManager)
    }

    /**
     * The dialog cannot be cancelled, so the only way out is "done", which reports RESULT_OK to
     * the caller and closes the activity.
     */
    private fun showSuccessDialogAndExit() {
        DialogPopup
            .setTitle(getString(R.string.mealPlanScheduleSuccessTitle))
            .setMessage(
                getString(R.string.mealPlanAddToScheduleSuccess)
            ).isCancellable(false)
            .setNegativeButtonText(getString(R.string.done)) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
            .show(childFragmentManager)
    }

    private fun setupView() {
        // The safe cast means a missing or wrong-typed argument simply skips setExploreCell; the
        // list and purchase area are still set up.
        val item =
            arguments?.getSerializable(EXPLORE_ITEM_CELL) as? ExploreItemCell
        item?.let { viewModel.setExploreCell(it) }
        setupRecyclerView()
    }

    /**
     * Sets the label and layout of the bottom area and records on the view model whether the
     * action is a reschedule. It is called again each time the profile changes and each time cells
     * arrive, so it must rebuild every view it touches.
     */
    private fun setupPurchaseView() {
        // Users who should see a purchase prompt only get the button text changed; the visibility
        // of the title and action views is left as it was.
        if (UserRepository.currentUser?.showExplorePurchase() == true) {
            requireView().findViewById<View>(R.id.layoutPurchase)
                .findViewById<AppCompatButton>(R.id.btnPurchase)
                .setText(getString(R.string.purchaseButton))
        } else {
            // The active meal master is read as a pair: the first value is compared as a plan id
            // and the second as a master object with an id and a startDate.
            val activePlan = PlanRepository.activePlan?.getActiveMealMaster()
            val planId = activePlan?.first
            val master = activePlan?.second

            // The branches are checked in order: the same plan as the active one, the same master
            // as the active one, some other active meal plan, and no active meal plan. The first
            // three can mark the action as a reschedule.
            val text: CharSequence = when {
                planId == viewModel.mExploreCell?.exploreId -> {
                    viewModel.isReschedule = true
                    getString(R.string.currentMealPlanInfo)
                }

                master != null && master.id == viewModel.mExploreCell?.exploreId -> {
                    viewModel.isReschedule = true
                    // The label reads as the plan-start text, " - ", and the master start date
                    // reformatted from yyyyMMdd to dd MMM yyyy.
                    SpannableString(
                        getString(R.string.planStarts) + " - " +
                                DateHelper.formatDate(
                                    "yyyyMMdd", "dd MMM yyyy", master.startDate
                                )
                    ).also {
                        ResourcesCompat.getFont(requireContext(), R.font.montserratsemibold)
                            ?.apply {
                                // The semibold font covers everything from the " - " separator to
                                // the end, so only the date part is emphasized. If the font fails
                                // to load, the label stays plain.
                                it.setSpan(
                                    CustomTypefaceSpan("", this),
                                    it.indexOf(" - "),
                                    it.length,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                )
                            }
                    }
                }

                planId != null || master != null -> {
                    // With another meal plan active, this is only a reschedule when that plan
                    // already has something scheduled ahead. Otherwise the user gets a plain
                    // add-to-schedule button.
                    if (PlanRepository.activePlan?.hasScheduleInFuture() == true) {
                        viewModel.isReschedule = true
                        getString(R.string.otherMealPlanInfo)
                    } else {
                        viewModel.isReschedule = false
                        getString(R.string.addToSchedule)
                    }

                }

                else -> {
                    viewModel.isReschedule = false
                    getString(R.string.addToSchedule)
                }

            }

            // A reschedule shows the title and underlined "update schedule" link and hides the
            // button; otherwise only the button shows, carrying the computed text. Both tvAction
            // and btnPurchase call checkPurchaseState, so either state leads to the same flow.
            if (viewModel.isReschedule) {
                Visibility(
                    true,
                    requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById<AppCompatTextView>(R.id.tvTitle),
                    requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById<AppCompatTextView>(R.id.tvAction)
                )
                Visibility(
                    false, requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById<AppCompatButton>(R.id.btnPurchase)
                )
                requireView().findViewById<View>(R.id.layoutPurchase)
                    .findViewById<AppCompatTextView>(R.id.tvTitle).text = text
                requireView().findViewById<View>(R.id.layoutPurchase)
                    .findViewById<AppCompatTextView>(R.id.tvAction).text =
                    getString(R.string.updateSchedule)
                requireView().findViewById<View>(R.id.layoutPurchase)
                    .findViewById<AppCompatTextView>(R.id.tvAction).apply {
                        // The flag is OR-ed in, so any paint flags already on the view are kept.
                        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    }
            } else {
                Visibility(
                    false,
                    requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById<AppCompatTextView>(R.id.tvTitle),
                    requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById<AppCompatTextView>(R.id.tvAction)
                )
                Visibility(
                    true, requireView().findViewById<View>(R.id.layoutPurchase)
                        .findViewById<AppCompatButton>(R.id.btnPurchase)
                )
                requireView().findViewById<View>(R.id.layoutPurchase)
                    .findViewById<AppCompatButton>(R.id.btnPurchase).text = text
            }
        }
    }

    /**
     * Creates the list and a scroll listener that switches the header between a transparent
     * overlay style and a solid white bar with the first title cell's text.
     */
    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager =
            LinearLayoutManager(context)
        mListAdapter = ScheduleDetailAdapter(this@MealScheduleDetailFragment)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mListAdapter

        requireView().findViewById<RecyclerView>(R.id.rv).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstCompletelyVisibleItemPosition =
                    (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()

                // A value above 1 means the first two rows are no longer fully on screen. A value
                // of -1, when no row is fully visible, falls into the overlay branch.
                if (firstCompletelyVisibleItemPosition > 1) {
                    // Only the first DetailTitleCell supplies the header text. If the list has
                    // none, the header stays in overlay style even after scrolling down.
                    mListAdapter?.items
                        ?.filterIsInstance<DetailTitleCell>()
                        ?.getOrNull(0)
                        ?.let {
                            requireView().findViewById<AppCompatTextView>(
                                R.id.tv_title
                            ).text = it.text?.trim()?.toString()

                            Visibility(
                                true,
                                requireView().findViewById<AppCompatTextView>(R.id.tv_title)
                            )
                            requireView()
                                .findViewById<ConstraintLayout>(R.id.cv_header)
                                .setBackgroundColor(resources.getColor(R.color.white))
                            requireView()
                                .findViewById<AppCompatImageView>(R.id.iv_back)
                                .setImageResource(R.drawable.ic_back_black)
                            // The circle behind the back icon is themed white here, to match the
                            // white bar and the black icon.
                            requireView()
                                .findViewById<AppCompatImageView>(R.id.iv_back)
                                .background =
                                context?.getDrawableWithTheme(
                                    R.drawable.circular_background_theme,
                                    R.style.Custom_View_Theme_WhiteWhite
                                )
                        } ?: run {
                        // These overlay-style settings repeat in three places: the branch with no
                        // title cell, the near-top branch and the initial setup. They must be
                        // changed together.
                        Visibility(
                            false,
                            requireView().findViewById<AppCompatTextView>(R.id.tv_title)
                        )
                        requireView()
                            .findViewById<ConstraintLayout>(R.id.cv_header)
                            .setBackgroundColor(resources.getColor(R.color.transparent))
                        requireView()
                            .findViewById<AppCompatImageView>(R.id.iv_back)
                            .setImageResource(R.drawable.ic_back_white)
                        requireView()
                            .findViewById<AppCompatImageView>(R.id.iv_back)
                            .background =
                            context?.getDrawableWithTheme(
                                R.drawable.circular_background_theme,
                                R.style.Custom_View_Theme_Black50
                            )
                    }
                } else {
                    Visibility(
                        false,
                        requireView().findViewById<AppCompatTextView>(R.id.tv_title)
                    )
                    requireView()
                        .findViewById<ConstraintLayout>(R.id.cv_header)
                        .setBackgroundColor(resources.getColor(R.color.transparent))
                    requireView()
                        .findViewById<AppCompatImageView>(R.id.iv_back)
                        .setImageResource(R.drawable.ic_back_white)
                    requireView()
                        .findViewById<AppCompatImageView>(R.id.iv_back)
                        .background =
                        context?.getDrawableWithTheme(
                            R.drawable.circular_background_theme,
                            R.style.Custom_View_Theme_Black50
                        )
                }
            }
        })

        // This sets the initial header state to match the near-top case, because the listener only
        // runs once the list scrolls.
        Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.tv_title))
        requireView()
            .findViewById<ConstraintLayout>(R.id.cv_header)
            .setBackgroundColor(resources.getColor(R.color.transparent))
        requireView()
            .findViewById<AppCompatImageView>(R.id.iv_back)
            .setImageResource(R.drawable.ic_back_white)
        requireView()
            .findViewById<AppCompatImageView>(R.id.iv_back)
            .background =
            context?.getDrawableWithTheme(
                R.drawable.circular_background_theme,
                R.style.Custom_View_Theme_Black50
            )
    }

    private fun setupListener() {
        requireView()
            .findViewById<AppCompatImageView>(R.id.iv_back)
            .setSafeOnClickListener {
                // The back icon goes through the activity's back handling, so it acts the same as
                // the system back button.
                activity?.onBackPressed()
            }

        requireView()
            .findViewById<View>(R.id.layoutPurchase)
            .findViewById<AppCompatButton>(R.id.btnPurchase)
            .setSafeOnClickListener {
                checkPurchaseState()
            }

        requireView()
            .findViewById<View>(R.id.layoutPurchase)
            .findViewById<AppCompatTextView>(R.id.tvAction)
            .setSafeOnClickListener {
                checkPurchaseState()
            }
    }

    /**
     * Locked users who may purchase go to the plan purchase screen. Locked users who may not
     * purchase get a dismissible pending-activation notice. Unlocked users go on to pick schedule
     * dates.
     */
    private fun checkPurchaseState() {
        if (UserRepository.currentUser?.isExploreLocked() == true) {
            if (UserRepository.currentUser?.showExplorePurchase() == true) {
                openPlanPurchase()
            } else {
                DialogPopup
                    .setTitle(getString(R.string.pendingActivation))
                    .setMessage(
                        getString(R.string.exploreContentSelectMessage)
                    ).isCancellable(true)
                    .setNegativeButtonText(getString(R.string.okay)) {}
                    .show(childFragmentManager)
            }
        } else {
            openScheduleDateDialog()
        }
    }

    private fun openScheduleDateDialog() {
        // The dialog is shown on the parent fragment manager and tagged with its class name. It is
        // reopened the same way after each date picker, so the user returns to it.
        MealScheduleDateDialogFragment().show(
            parentFragmentManager, MealScheduleDateDialogFragment::class.java.name
        )
    }

    /**
     * An analytics event is logged before the purchase screen launches. The planFromExplore extra
     * marks the launch as coming from explore.
     */
    private fun openPlanPurchase() {
        AnalyticsUtils.logEvent(
            "screen_launched_explore_plans", hashMapOf("source" to "app")
        )
        val intent =
            Intent(requireActivity(), PlanPurchaseActivity::class.java)
        intent.putExtra("planFromExplore", true)
        startActivity(intent)
    }

    /**
     * Opens a platform date picker whose earliest day is the latest of the schedule's minimum
     * start, the active plan's start and today. The last selectable day is the plan's loggable
     * end, or today plus the user's duration in days.
     */
    private fun openDatePickerDialog(minStartDate: String?) {

        // This starts as the current moment. It stays that way, as the minimum, when neither a
        // minimum start nor a plan start is set.
        val today = Calendar.getInstance()
        // start date is the latest of schedule min start, plan start and today
        if (!minStartDate.isNullOrEmpty() || !PlanRepository.activePlan?.plan?.startDate.isNullOrEmpty()) {
            val scheduleStart = viewModel.mExploreSchedule?.min_start?.toLongOrNull() ?: 0L
            val activePlan = PlanRepository.activePlan?.plan
            val planStart = activePlan?.startDate?.toLongOrNull() ?: 0L
            val currentDate: Long = DateHelper.getCurrentDate("yyyyMMdd").toLongOrNull() ?: 0L
            // Each value is a yyyyMMdd number, with 0 for missing. Taking the maximum therefore
            // picks the latest real day. For example, with no plan start and a min_start after
            // today, the picker opens on min_start.
            val actualStartDate = Math.max(scheduleStart, Math.max(planStart, currentDate))
            today.time = DateHelper.parse("yyyyMMdd", actualStartDate.toString())
        }

        val maxDate = Calendar.getInstance()
        val activePlanEndDate = PlanRepository.activePlan?.plan?.planLoggableEndDate()
        // maxDate as plan's loggable end date, else today plus user duration
        if (activePlanEndDate != null) {
            maxDate.time = DateHelper.parse("yyyyMMdd", activePlanEndDate)
        } else {
            // With no plan end date, the range runs as many days past now as the user's duration.
            // A missing duration adds 0, so the last day is today.
            CalendarExtension.addField(
                maxDate,
                Calendar.DAY_OF_YEAR,
                UserRepository.currentUser?.user?.duration ?: 0
            )
        }

        // DatePickerDialog reports a zero-based month, which is what Calendar.MONTH expects, so it
        // is stored unchanged. Only the date part is used when formatting, so the current time of
        // day left in cal does not matter.
        val dateListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            val cal = Calendar.getInstance()
            cal[Calendar.YEAR] = year
            cal[Calendar.MONTH] = monthOfYear
            cal[Calendar.DAY_OF_MONTH] = dayOfMonth

            // A failed format stores an empty string, not null.
            viewModel.mPickedDate = DateHelper.parseDate(cal.time, "yyyyMMdd") ?: ""

            // Picking a date returns the user to the schedule date dialog, which can then read
            // mPickedDate.
            openScheduleDateDialog()
        }

        context?.let {
            DatePickerDialog(
                it,
                R.style.CalendarDialogTheme,
                dateListener,
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // Both limits come from the same Calendar objects that set the initial date, so
                // the dialog opens on its own minimum day.
                this.datePicker.minDate = today.timeInMillis
                this.datePicker.maxDate = maxDate.timeInMillis
                this.show()
            }
        }
    }

    /**
     * Opens a Material date picker that only allows the schedule's start weekday. A null
     * weekday_start falls back to 1. All calendars are in UTC because Material date picker bounds
     * and selections are UTC-midnight millis.
     */
    private fun openWeekdayDatePickerDialog() {
        val dayValue = viewModel.mExploreSchedule?.weekday_start ?: 1
        val today = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

        // start date is the latest of schedule min start, plan start and today
        val scheduleStart = viewModel.mExploreSchedule?.min_start?.toLongOrNull() ?: 0L
        val activePlan = PlanRepository.activePlan?.plan
        val planStart = activePlan?.startDate?.toLongOrNull() ?: 0L
        val currentDate: Long = DateHelper.getCurrentDate("yyyyMMdd").toLongOrNull() ?: 0L
        // The same latest-of rule as openDatePickerDialog applies: schedule minimum, plan start or
        // today, with each missing value counted as 0.
        val actualStartDate = Math.max(scheduleStart, Math.max(planStart, currentDate))
        today.time = DateHelper.parse("yyyyMMdd", actualStartDate.toString())
        // The returned yyyyMMdd string, not actualStartDate, becomes the first selectable day and
        // the day the picker opens on.
        val firstValidDate = CustomWeekdayCalenderDayValidator.getFirstXDayOfMonth(
            actualStartDate.toString(), listOf(dayValue)
        )

        today.timeInMillis = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            time = DateHelper.parse("yyyyMMdd", firstValidDate)
        }.timeInMillis

        // The range starts from the first valid day, so the no-end-date branch allows 101 days
        // after that day, not after today.
        val maxDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        maxDate.timeInMillis = today.timeInMillis
        val activePlanEndDate = PlanRepository.activePlan?.plan?.planLoggableEndDate()
        // maxDate as plan's loggable end date, else 101 days ahead
        if (activePlanEndDate != null) {
            maxDate.time = DateHelper.parse("yyyyMMdd", activePlanEndDate)
        } else {
            // If the first valid day is day D, the last selectable day is D plus 101.
            CalendarExtension.addField(maxDate, Calendar.DAY_OF_YEAR, 101)
        }
        val datePicker = MaterialDatePicker.Builder.datePicker()
        val constraint = CalendarConstraints.Builder()

        constraint.setStart(CalendarExtension.materialCalenderMillis(today))
        constraint.setEnd(CalendarExtension.materialCalenderMillis(maxDate))
        constraint.setOpenAt(CalendarExtension.materialCalenderMillis(today))
        // The validator gets the same bounds and weekday list as the constraints. Days outside the
        // range or on another weekday are shown but cannot be picked.
        constraint.setValidator(
            CustomWeekdayCalenderDayValidator(
                today,
                maxDate,
                listOf(dayValue)
            )
        )
        datePicker.setCalendarConstraints(constraint.build())
        datePicker.setTitleText(getString(R.string.select_start_date))
        datePicker.setTheme(R.style.MaterialCalendarTheme)

        val picker = datePicker.build()
        picker.show(childFragmentManager, picker.toString())
        // Formatting in UTC keeps the stored yyyyMMdd on the day the user tapped. Formatting UTC
        // midnight in a zone behind UTC would give the day before.
        picker.addOnPositiveButtonClickListener {

            // Picker returns UTC midnight of the selected day
            val selectedDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            selectedDay.timeInMillis = it

            viewModel.mPickedDate = DateHelper.format(
                (selectedDay as GregorianCalendar).time, "yyyyMMdd",
                TimeZone.getTimeZone("UTC")
            )
            dumpError(it.toString())
        }
        // The dismiss listener runs however the picker closes, including after a positive click,
        // so the schedule date dialog reopens whether or not a date was chosen.
        picker.addOnDismissListener {
            openScheduleDateDialog()
        }
    }

    override fun onWorkoutClicked(cell: ScheduleWorkoutInfoCell) {
        // No action for workouts on this screen
    }

    /**
     * The lock handling matches checkPurchaseState. Unlocked taps only open details when the
     * meal's main entry is a meal plan; any other type does nothing.
     */
    override fun onMealClicked(cell: ScheduleMealInfoCell) {
        if (UserRepository.currentUser?.isExploreLocked() == true) {
            if (UserRepository.currentUser?.showExplorePurchase() == true) {
                openPlanPurchase()
            } else {
                DialogPopup
                    .setTitle(getString(R.string.pendingActivation))
                    .setMessage(
                        getString(R.string.exploreContentSelectMessage)
                    ).isCancellable(true)
                    .setNegativeButtonText(getString(R.string.okay)) {}
                    .show(childFragmentManager)
            }
        } else {
            if (cell.scheduleMeal?.main?.type == ExploreEntryType.MEAL_PLANS.value) {
                Intent(requireContext(), MealPlanDetailsActivity::class.java).let {
                    // Here the extra carries the meal plan id rather than a serialized cell, even
                    // though the key matches the fragment argument key.
                    it.putExtra(EXPLORE_ITEM_CELL, cell.scheduleMeal?.main?.id)
                    it.putExtra("bundle_launch_source", LaunchSource.EXPLORE_MEAL_SCHEDULE.value)
                    startActivity(it)
                }
            }
        }
    }

    /**
     * An empty or null link does nothing. Otherwise the MIME type is guessed from the link, and
     * text/html is used when no type can be found.
     */
    override fun onMadeByClicked(cell: ScheduleDetailMadeByCell) {
        if (!cell.madeBy.link.isNullOrEmpty()) {
            val mimeType = FileUtils.getMimeType(Uri.parse(cell.madeBy.link))
            val activity = activity
            // The host activity is captured once, so no document chooser is opened when the
            // fragment is detached.
            if (activity != null) {
                activity.openDocumentChooser(
                    cell.madeBy.link ?: "",
                    mimeType ?: "text/html"
                )
            }
        }
    }
}
