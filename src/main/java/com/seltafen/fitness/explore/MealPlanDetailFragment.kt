/*
 * Shows a meal plan's detail list and lets the user add the plan to their schedule, or sends
 * locked users to purchase or an activation notice. `newInstance` stores the schedule id and
 * launch source in the arguments. `viewInitialization` then builds the list, wires the back and
 * purchase buttons, and observes the view model. The purchase button leads through
 * `checkPurchaseState` to `MealPlanDateDialogFragment`. When the view model's date-picker event
 * fires, `openDatePickerDialog` writes the chosen day into `viewModel.mPickedDate` and reopens
 * that dialog on dismiss. The view model is obtained with Koin's `sharedViewModel`, so its state
 * is held at host-activity scope rather than per fragment.
 */
package com.seltafen.fitness.explore

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.MealPlanDetailAdapter
import com.seltafen.fitness.explore.cell.DetailTitleCell
import com.seltafen.fitness.explore.cell.MealFoodInfoCell
import com.seltafen.fitness.explore.dialog.MealPlanDateDialogFragment
import com.seltafen.fitness.explore.viewmodel.MealPlanDetailViewModel
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.activities.FoodDetailActivity
import com.seltafen.fitness.nutrition.adapters.FoodListAdapter
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.utils.SimpleCalenderDayValidator
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.data.LaunchSource
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.planLoggableEndDate
import com.seltafen.repository.util.AnalyticsUtils
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

class MealPlanDetailFragment : BaseFragment<MealPlanDetailViewModel>(), FragmentNavigation,
    MealPlanDetailAdapter.MealPlanDetailInteractionListener,
    FoodListAdapter.OnCellActionListener {

    companion object {

        /**
         * Argument key for the schedule id; `setupView` reads it back and hands it to the view
         * model.
         */
        const val EXPLORE_ITEM_CELL = "explore_item_cell"

        /**
         * `source` may be null; it is stored under "bundle_launch_source", and `setupPurchaseView`
         * compares it with `LaunchSource.EXPLORE_MEAL_SCHEDULE` to decide whether to hide the
         * purchase area.
         */
        fun newInstance(scheduleId: String, source: String?): MealPlanDetailFragment =
            MealPlanDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(EXPLORE_ITEM_CELL, scheduleId)
                    putString("bundle_launch_source", source)
                }
            }
    }

    /**
     * Created in `setupRecyclerView` and null before that, which is why the list observer reaches
     * it through a safe call.
     */
    var mListAdapter: MealPlanDetailAdapter? = null

    /**
     * Koin's `sharedViewModel` resolves the instance from the host activity, so values such as
     * `mPickedDate` persist beyond this fragment's view.
     */
    override val viewModel: MealPlanDetailViewModel by sharedViewModel()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_meal_plan_details
    }

    override fun statusBarColor(): Int {
        return R.color.title_view_background
    }

    /**
     * All three steps call `requireView()`, so they need the inflated view. `setupView` runs first
     * so the adapter exists before any observer delivers a cell list.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        setupView()

        setupListener()

        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        viewModel.loader.observe(viewLifecycleOwner, EventObserver { isLoading ->
            Visibility(isLoading, requireView().findViewById<ProgressBar>(R.id.loader))
        })


        // Every new list also makes the purchase area visible and reapplies `setupPurchaseView`.
        // That step may hide the area again for the schedule launch source.
        viewModel.mCellListLive.observe(viewLifecycleOwner, EventObserver { list ->
            mListAdapter?.updateItems(list)
            Visibility(true, requireView().findViewById<View>(R.id.layoutPurchase))
            setupPurchaseView()
        })

        viewModel.mScheduleMealPlanResponseLive.observe(viewLifecycleOwner, EventObserver {
            // Only `Failure` and `Success` are handled; any other `DataState` value passes through
            // without effect.
            when (it) {
                is DataState.Failure -> {
                    showLongToast(it.errorMessage)
                }
                is DataState.Success -> {
                    DialogPopup.setTitle(getString(R.string.mealPlanScheduleSuccessTitle))
                        .setMessage(getString(R.string.mealPlanAddToScheduleSuccess))
                        .isCancellable(false)
                        .setNegativeButtonText(getString(R.string.done)) {
                            // The popup is not cancellable, so this Done button is the only way
                            // out, and it also leaves the screen.
                            activity?.onBackPressed()
                        }
                        .show(childFragmentManager)
                }
            }
        })

        // A false value is ignored; only true opens the picker.
        viewModel.mDialogDatePickerLive.observe(viewLifecycleOwner, EventObserver {
            if (it)
                openDatePickerDialog()
        })

    }

    private fun setupView() {
        // A missing current user counts as not locked.
        val isFreeUser = UserRepository.currentUser?.isExploreLocked() ?: false
        // If the arguments or the id are absent, the view model is never given a cell, so no list
        // arrives and the purchase area stays in its layout state.
        arguments?.getString(EXPLORE_ITEM_CELL)?.let { viewModel.setExploreCell(it, isFreeUser) }

        setupRecyclerView()
    }

    private fun setupPurchaseView() {
        val isFreeUser = UserRepository.currentUser?.isExploreLocked() ?: false
        // Locked users see a purchase label. Everyone else gets the add-to-schedule label, and the
        // label is set even when the area has just been hidden.
        if (isFreeUser) {
            requireView().findViewById<View>(R.id.layoutPurchase)
                .findViewById<AppCompatButton>(R.id.btnPurchase).text =
                getString(R.string.purchaseButton)
        } else {
            if (arguments?.getString("bundle_launch_source") == LaunchSource.EXPLORE_MEAL_SCHEDULE.value) {
                Visibility(false, requireView().findViewById<View>(R.id.layoutPurchase))
            }
            requireView().findViewById<View>(R.id.layoutPurchase)
                .findViewById<AppCompatButton>(R.id.btnPurchase).text =
                getString(R.string.addToSchedule)
        }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager =
            LinearLayoutManager(context)
        mListAdapter = MealPlanDetailAdapter(this, this)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mListAdapter

        requireView().findViewById<RecyclerView>(R.id.rv).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                (recyclerView.layoutManager as LinearLayoutManager).run {
                    // `findFirstCompletelyVisibleItemPosition` returns -1 when no item is fully
                    // visible, which falls to the transparent branch. A value of 2 or more means
                    // the first two items are at least partly scrolled off, so the header turns
                    // solid.
                    if (findFirstCompletelyVisibleItemPosition() > 1) {
                        // The title comes from the first `DetailTitleCell` in the adapter; with
                        // none present, the `run` block below restores the transparent style
                        // instead.
                        mListAdapter?.items?.filterIsInstance<DetailTitleCell>()?.getOrNull(0)
                            ?.let {
                                requireView().findViewById<AppCompatTextView>(R.id.tv_title).text =
                                    it.text?.trim()?.toString()
                                Visibility(true, requireView().findViewById<AppCompatTextView>(R.id.tv_title))
                                requireView().findViewById<ConstraintLayout>(R.id.cv_header)
                                    .setBackgroundColor(resources.getColor(R.color.white))
                                requireView().findViewById<AppCompatImageView>(R.id.iv_back)
                                    .setImageResource(R.drawable.ic_back_black)
                                requireView().findViewById<AppCompatImageView>(R.id.iv_back)
                                    .background = context?.let { ctx ->
                                    getDrawableWithTheme(
                                        ctx,
                                        R.drawable.circular_background_theme,
                                        R.style.Custom_View_Theme_WhiteWhite
                                    )
                                }
                            } ?: kotlin.run {
                            Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.tv_title))
                            requireView().findViewById<ConstraintLayout>(R.id.cv_header)
                                .setBackgroundColor(resources.getColor(R.color.transparent))
                            requireView().findViewById<AppCompatImageView>(R.id.iv_back)
                                .setImageResource(R.drawable.ic_back_white)
                            requireView().findViewById<AppCompatImageView>(R.id.iv_back)
                                .background = context?.let {
                                getDrawableWithTheme(
                                    it,
                                    R.drawable.circular_background_theme,
                                    R.style.Custom_View_Theme_Black50
                                )
                            }
                        }
                    } else {
                        Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.tv_title))
                        requireView().findViewById<ConstraintLayout>(R.id.cv_header)
                            .setBackgroundColor(resources.getColor(R.color.transparent))
                        requireView().findViewById<AppCompatImageView>(R.id.iv_back)
                            .setImageResource(R.drawable.ic_back_white)
                        requireView().findViewById<AppCompatImageView>(R.id.iv_back).background =
                            context?.let {
                                getDrawableWithTheme(
                                    it,
                                    R.drawable.circular_background_theme,
                                    R.style.Custom_View_Theme_Black50
                                )
                            }
                    }
                }
            }
        })

        // Sets the unscrolled look up front so the header matches the top-of-list state before any
        // scroll event.
        Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.tv_title))
        requireView().findViewById<ConstraintLayout>(R.id.cv_header)
            .setBackgroundColor(resources.getColor(R.color.transparent))
        requireView().findViewById<AppCompatImageView>(R.id.iv_back)
            .setImageResource(R.drawable.ic_back_white)
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).background = context?.let {
            getDrawableWithTheme(
                it,
                R.drawable.circular_background_theme,
                R.style.Custom_View_Theme_Black50
            )
        }
    }

    private fun setupListener() {
        // Back is handled through the activity, so it behaves like the system back action.
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setSafeOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<View>(R.id.layoutPurchase)
            .findViewById<AppCompatButton>(R.id.btnPurchase).setSafeOnClickListener {
                checkPurchaseState()
            }
    }

    private fun checkPurchaseState() {
        // `!= true` lets a missing user through to scheduling, as a not-locked user.
        if (UserRepository.currentUser?.isExploreLocked() != true) {
            openScheduleDateDialog()
        } else {
            // Locked users either go to the purchase screen or, when purchase is not offered, see
            // a pending-activation popup.
            if (UserRepository.currentUser?.showExplorePurchase() == true) {
                openPlanPurchase()
            } else {
                DialogPopup.setTitle(getString(R.string.pendingActivation))
                    .setMessage(getString(R.string.exploreContentSelectMessage))
                    .isCancellable(true)
                    .setNegativeButtonText(getString(R.string.okay)) { }
                    .show(childFragmentManager)
            }
        }
    }

    /**
     * Shown on the parent fragment manager rather than this fragment's child manager, tagged with
     * the class name.
     */
    private fun openScheduleDateDialog(){
        MealPlanDateDialogFragment()
            .show(
                parentFragmentManager,
                MealPlanDateDialogFragment::class.java.name
            )
    }

    private fun openPlanPurchase() {

        // Logs an analytics event before launching purchase, with source fixed to "app".
        AnalyticsUtils.logEvent(
            "screen_launched_explore_plans", hashMapOf(
                "source" to "app"
            )
        )
        val i = Intent(requireActivity(), PlanPurchaseActivity::class.java)
        // Marks the purchase screen as opened from explore.
        i.putExtra("planFromExplore", true)
        startActivity(i)
    }

    private fun openDatePickerDialog() {
        // The calendar using UTC time zone
        val startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Dates are compared as yyyyMMdd numbers, whose numeric order matches calendar order, so
        // the later of plan start and today becomes the first selectable day. With no active plan,
        // `planStartDate` is 0 and today wins.
        val planStartDate = PlanRepository.getActivePlan()?.plan?.startDate?.toLongOrNull() ?: 0L
        val currentDate = DateHelper.getCurrentDate("yyyyMMdd").toLongOrNull() ?: 0L
        startCalendar.time = DateHelper.parse(
            "yyyyMMdd",
            (planStartDate.coerceAtLeast(currentDate)).toString()
        )

        // The end starts equal to the start. It is then replaced by the plan's loggable end date,
        // or, if that is null, moved forward by the user's duration in days. A missing duration
        // adds 0, leaving a single selectable day.
        val endCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        endCalendar.timeInMillis = startCalendar.timeInMillis
        PlanRepository.getActivePlan()?.plan?.planLoggableEndDate()?.let {
            endCalendar.time = DateHelper.parse(
                "yyyyMMdd",
                it
            )
        } ?: let {
            CalendarExtension.addField(
                endCalendar,
                Calendar.DAY_OF_YEAR,
                UserRepository.currentUser?.user?.duration ?: 0
            )
        }

        // Build the date picker dialog
        val builder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
        // The same start and end calendars bound the visible months and feed the day validator,
        // and the picker opens at the start month.
        val constraintsBuilder =
            CalendarConstraints.Builder()
                .setStart(CalendarExtension.materialCalenderMillis(startCalendar))
                .setEnd(CalendarExtension.materialCalenderMillis(endCalendar))
                .setOpenAt(CalendarExtension.materialCalenderMillis(startCalendar))
                .setValidator(
                    SimpleCalenderDayValidator(
                        startCalendar,
                        endCalendar
                    )
                )

        builder.setCalendarConstraints(constraintsBuilder.build())
        builder.setTitleText(getString(R.string.select_start_date))
        builder.setTheme(R.style.MaterialCalendarTheme)
        val picker = builder.build()
        // The picker is shown before its listeners are added; clicks can only arrive later on the
        // main thread, so none are missed.
        picker.show(childFragmentManager, picker.toString())

        // Add a listener to handle the selected date
        picker.addOnPositiveButtonClickListener { selection: Long ->
            val selectedDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            selectedDate.timeInMillis = selection
            // The picker's selection is a UTC millisecond value, and formatting in UTC keeps the
            // same calendar day whatever the device time zone is.
            viewModel.mPickedDate =
                DateHelper.format(
                    (selectedDate as GregorianCalendar).time,
                    "yyyyMMdd",
                    TimeZone.getTimeZone("UTC")
                )
            // Logs the raw selection millis.
            dumpError(selection.toString())
        }

        // Fires on every dismissal, whether after confirming or cancelling, so the user always
        // returns to the schedule date dialog with `mPickedDate` possibly updated.
        picker.addOnDismissListener {
            openScheduleDateDialog()
        }
    }

    override fun onCellLongPress(cell: Cell) {

    }

    override fun onCellSelected(cell: Cell) {
        when (cell) {
            is FoodItemCell -> {
                // Same locked-user routing as `checkPurchaseState`; a missing user falls to the
                // else branch here too.
                if (UserRepository.currentUser?.isExploreLocked() == true) {
                    if (UserRepository.currentUser?.showExplorePurchase() == true) {
                        openPlanPurchase()
                    } else {
                        DialogPopup.setTitle(getString(R.string.pendingActivation))
                            .setMessage(getString(R.string.exploreContentSelectMessage))
                            .isCancellable(true)
                            .setNegativeButtonText(getString(R.string.okay)) { }
                            .show(childFragmentManager)
                    }
                } else {

                    val intent = Intent(activity, FoodDetailActivity::class.java)
                    // The food, today's date, source and category are written into this fragment's
                    // own arguments and then copied into the intent. The intent therefore also
                    // carries the schedule id and launch source, and the arguments keep the added
                    // keys. With null arguments the activity still starts, but without extras.
                    arguments?.let { bundle ->
                        bundle.putParcelable("key_food_item", cell.food)
                        bundle.putString(
                            "key_selected_date",
                            DateHelper.getCurrentDate("yyyyMMdd")
                        )
                        bundle.putString("source", LaunchSource.EXPLORE.value)
                        bundle.putString("key_selected_category", cell.category)
                        intent.putExtras(bundle)
                    }
                    // Started with request code 57007.
                    startActivityForResult(intent, 57007)
                }
            }
        }
    }

    override fun onFoodClicked(cell: MealFoodInfoCell) {

    }
}
