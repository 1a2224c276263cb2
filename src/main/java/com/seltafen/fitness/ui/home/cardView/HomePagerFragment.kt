/*
 * Drives the home screen's day-by-day plan pager, showing either the plan's daily pages with a
 * calendar strip or a full-screen state layout for inactive, expired, unpurchased or
 * not-yet-onboarded users. Plan results arrive through the view model's planLiveData into
 * checkPlanData. That method derives a PlanState from the plan and the current user, fills the
 * pager and calendar through parsePlanData when the plan is active or in grace, and lets
 * updatePlanView set up layout_error and the header icons. Calendar selection, pager swipes and
 * system date changes all converge on onDateSelected and movePageToDate, which keep the header
 * text, calendar and pager on the same day. planStartDate, set in parsePlanData, has to exist
 * before any of those date paths run.
 */
package com.seltafen.fitness.ui.home.cardView

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.ExploreFavoriteActivity
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.home.calendar.CalendarEventListener
import com.seltafen.fitness.modules.home.view.AbstractHomePagerFragment
import com.seltafen.fitness.modules.home.viewmodel.PlanDataResource
import com.seltafen.fitness.modules.profile.utils.DurationType
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.toSafeLong
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.addDays
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.home.adapter.HomeViewPagerAdapter
import com.seltafen.fitness.ui.livesession.LiveSessionActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.utils.openAppPageInPlayStore
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PackPaymentMode
import com.seltafen.repository.data.Plan
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.data.SubscriptionDurationType
import com.seltafen.repository.data.WeekTag
import com.seltafen.repository.data.pageableDuration
import com.seltafen.repository.util.AnalyticsUtils
import kotlinx.android.synthetic.main.fragment_home_pager.*
import kotlinx.android.synthetic.main.fragment_home_pager.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import com.seltafen.fitness.ui.R as UiR

/**
 * Serves as the click listener for the header icons and as the calendar's event listener, so
 * calendar callbacks such as onDateSelected and onBookingCountUpdated land here. State is held in
 * the fields below and in the shared view model. The view model's currentDayIndex is written on
 * every page change and read again whenever the plan is parsed.
 */
class HomePagerFragment : AbstractHomePagerFragment(), FragmentNavigation,
  View.OnClickListener, CalendarEventListener {

  /**
   * Derived in checkPlanData and read by the Today-button rule in onDateSelected and by analytics;
   * stays Inactive until the first plan result is handled.
   */
  private var currentPlanState = PlanState.Inactive
  private var dotDataAvailable = false
  /**
   * Plan start as a yyyyMMdd string, set on each successful plan result; it is compared as text
   * with currentDate, which orders correctly because both are fixed-width digit strings.
   */
  private var startDate: String? = null
  private var currentDate: String? = null
  /**
   * Raised just before a live-session click and cleared on the first booking result, so the
   * booking observer opens the live-session screen only in answer to that click and not on later
   * re-deliveries of the same value.
   */
  private var listenBookingChanges = false
  /**
   * Same one-shot gate as listenBookingChanges, used for the explore-plans button and the
   * pack-on-sale result.
   */
  private var listenPackChanges = false
  /**
   * Parsed from the plan in parsePlanData; getIndexFromDate, getDateFromIndex and onDateSelected
   * all count days from it.
   */
  private var planStartDate: Date? = null

  private lateinit var homeViewPagerAdapter: HomeViewPagerAdapter

  override fun getLayoutRes(): Int {
    return R.layout.fragment_home_pager
  }

  /**
   * UI related initialization
   */
  override fun viewInitialization(view: View) {
    super.viewInitialization(view)
    (activity as? HomeActivity)?.changeBottomNavigationAppearance(R.id.launcher_home)
    // Listeners and the pager adapter are set up before the observers because the force-update and
    // plan observers touch homeViewPagerAdapter, a lateinit that throws if it is read before
    // setViewPager runs.
    setListeners()
    setViewPager()
    setObservers()
    // Kept as yyyyMMdd so the dot observer can compare it with startDate as text.
    currentDate = DateHelper.getCurrentDate("yyyyMMdd")
    // The spinner stays up until checkPlanData handles the first plan result and hides it.
    progress_bar.visibility = View.VISIBLE
    tvToday.setOnClickListener {
      // Jumps back to today's page by turning today's yyyyMMdd string into a day offset from
      // planStartDate.
      viewpager.currentItem = getIndexFromDate(
        DateHelper.parseDate(
          Date(),
          "yyyyMMdd"
        )!!
      )
    }
    getActivePlanData()
  }

  private fun setObservers() {
    // On a user update, the header is rebuilt for the day already on screen; tv_date.tag holds
    // that day's yyyyMMdd string, and -1 is passed as the index.
    viewModel.onUserUpdate.observe(viewLifecycleOwner, Observer {
      val currentHomeDate = tv_date.tag as? String
      if (currentHomeDate != null) {
        onDateSelected(-1, currentHomeDate)
      }
    })
  }

  override fun onResume() {
    super.onResume()
    // Registered here and removed in onPause, so the receiver lives only while the fragment is
    // resumed. The two calls must stay paired, since unregistering a receiver that is not
    // registered throws IllegalArgumentException.
    context?.registerReceiver(
      dateChangeReceiver,
      IntentFilter("android.intent.action.DATE_CHANGED")
    )
  }

  override fun onPause() {
    super.onPause()
    context?.unregisterReceiver(dateChangeReceiver)
  }

  private val dateChangeReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // Without a parsed plan start there is no day index to compute, so date changes are ignored
      // until parsePlanData has run.
      if (planStartDate != null) {
        movePageToDate(DateHelper.getCurrentDate("yyyyMMdd"))
      }
    }
  }

  /**
   * Get Active plan data
   */
  private fun getActivePlanData() {
    // Every plan result, including the null that stands for no plan, goes through checkPlanData.
    viewModel.planLiveData.observe(viewLifecycleOwner, Observer {
      checkPlanData(it)
    })

    viewModel.dotLiveData.observe(viewLifecycleOwner, Observer {
      if (it.isSuccessful()) {
        if (dotDataAvailable) {
          // The calendar week is currentDayIndex / 7 + 1, so day index 9 opens week 2. The plan
          // length falls back to weeks.size * 7 when planDuration is missing, and to 0 when both
          // are missing.
          calendar_view.setData(
            viewModel.currentDayIndex / 7 + 1,
            planStartDate!!,
            viewModel.planLiveData.value?.data()?.plan?.planDuration
              ?: (viewModel.planLiveData.value?.data()?.plan?.weeks?.size
                ?: 0) * 7,
            it.data()?.dotList, childFragmentManager
          )
          dotDataAvailable = true
        }

        // Dots are pushed only once today is on or after the plan start; the yyyyMMdd strings
        // compare in date order.
        if (currentDate != null && startDate != null && currentDate!! >= startDate!!) {
          calendar_view.changeCalendarData(it.data()?.index, it.data()?.dotList)
        }
      }
    })

    // The dialog appears only on true, but the pages are redrawn on every emission, whether or not
    // the dialog is shown.
    viewModel.appForceUpdate.observe(viewLifecycleOwner, Observer {
      if (it) {
        showForceUpdateDialog()
      }
      homeViewPagerAdapter.notifyDataSetChanged()
    })
  }

  /**
   * Maps a plan result to a PlanState and the matching screen. A null result means there is no
   * plan, and the state comes from the user record alone. A successful result is tested for
   * active, then inactive, then grace-or-expired. A failed result only shows a toast and keeps the
   * previous state.
   */
  private fun checkPlanData(planResource: Resource<PlanDataResource>?) {
    val userWrap = UserRepository.getCurrentUser()
    val user = userWrap?.user
    // Today in the same yyyyMMdd form that the plan and user dates use.
    val currentDate = SimpleDateFormat("yyyyMMdd").format(Date())
    progress_bar.visibility = View.GONE

    if (planResource == null) {

      val state = when {
        // An expired status on the user record wins. A user with neither a current purchase nor an
        // assigned plan must buy one. Anything else counts as inactive.
        user?.current_plan_status == PlanState.Expired.value -> {
          PlanState.Expired
        }
        user?.currPurchase == null && user?.plan_assign == null -> {
          PlanState.ShouldPurchase
        }
        else -> {
          PlanState.Inactive
        }
      }
      currentPlanState = state
      updatePlanView(state, null)
      viewModel.checkForProgramSelector(true)
      return
    }

    if (planResource.isSuccessful()) {
      // A successful result is expected to carry a plan with a start date; the !! throws
      // otherwise.
      startDate = planResource.data()?.plan?.startDate!!
      val isSubscriptionPlan =
        user?.currPurchase?.pack?.mode == PackPaymentMode.SUBSCRIPTION.value
      val endDate = user?.endDate
      val plan_state = planResource.data()?.plan?.planState ?: PlanState.Inactive.value
      // Order of decisions: active per checkIfPlanActive, else an explicit Inactive state
      // (case-insensitive), else grace or expired.
      if (checkIfPlanActive(plan_state, endDate, currentDate, isSubscriptionPlan)) {
        currentPlanState = PlanState.Activated
        parsePlanData(planResource)
        AnalyticsUtils.logEvent("plan_available")
      } else if (plan_state.equals(PlanState.Inactive.value, true)) {
        currentPlanState = PlanState.Inactive
      } else {
        // The grace window ends gracePeriodDays + pageableDays after the plan start. For example,
        // a grace of 7 and 28 pageable days puts the end 35 days after start, and the plan is
        // InGrace only while that moment is later than today. A grace period of 0 or a missing
        // grace period always yields Expired.
        val gracePeriodDays =
          TrainerRepository.getTrainer()?.trainer?.appConfig?.planGracePeriod ?: 0
        val pageableDays = planResource.data()?.plan?.pageableDuration() ?: 0
        startDate?.let { start ->
          val graceEndDate =
            DateHelper.addDays(start, gracePeriodDays + pageableDays)
          if (gracePeriodDays > 0 && graceEndDate.time > DateHelper.getDate(
              currentDate,
              "yyyyMMdd"
            ).time
          ) {
            currentPlanState = PlanState.InGrace
            parsePlanData(planResource)
          } else {
            currentPlanState = PlanState.Expired
          }
        }
      }
      // The sticky-notification and program-selector checks run for every successful result,
      // whatever state was chosen.
      viewModel.checkPlanStickyNotification(
        planResource.data()?.plan,
        isSubscriptionPlan,
        currentPlanState
      )
      viewModel.checkForProgramSelector(true)
    } else {
      // On failure the state is not recomputed, so the analytics and updatePlanView calls below
      // use the previous currentPlanState with no plan.
      Toast.makeText(requireActivity(), "Error occurred", Toast.LENGTH_LONG).show()
    }

    AnalyticsUtils.logEvent(
      "screen_launched_home",
      hashMapOf("home_page_type" to currentPlanState.value)
    )
    AnalyticsUtils.logEvent("screen_view", hashMapOf("screen_name" to "home"))

    val plan: Plan?
    if (planResource.isSuccessful()) {
      plan = planResource.data()?.plan
    } else {
      plan = null
    }
    updatePlanView(currentPlanState, plan)
  }

  /**
   * For subscriptions only the plan state matters. Otherwise the plan must also be Activated, and
   * the user's end date, read as a number, must be on or after today's yyyyMMdd number, so an end
   * date equal to today still counts as active. A missing end date becomes 0, which makes a
   * non-subscription plan inactive.
   */
  private fun checkIfPlanActive(
    currentPlanState: String?,
    endDate: String?,
    currentDate: String,
    isSubscription: Boolean
  ): Boolean {
    return if (isSubscription) {
      currentPlanState.equals(PlanState.Activated.value, true)
    } else {
      currentPlanState.equals(PlanState.Activated.value, true)
              && (endDate?.toSafeLong() ?: 0L) >= currentDate.toLong()
    }
  }

  private fun parsePlanData(planResource: Resource<PlanDataResource>) {
    // The adapter receives the trainer's week threshold plus one; with no configured threshold it
    // gets 2.
    val weekTagLimit =
      (TrainerRepository.getTrainer()?.trainer?.appConfig?.weekThresholdLimit ?: 1) + 1
    planResource.data()?.plan?.let { plan ->
      viewModel.planReference?.let {
        plan.weeks?.let { weeks ->
          homeViewPagerAdapter.setData(
            plan.pageableDuration(),
            weeks,
            viewModel.currentDayIndex,
            false,
            weekTagLimit
          )
        }
      }
    }

    // The calendar is set up only when both a plan start date and a preferred plan duration exist.
    if (planResource.data()?.plan?.startDate != null
      && PlanRepository.getPreferredPlanDuration() != null
    ) {
      planStartDate =
        DateHelper.getDate(planResource.data()?.plan?.startDate!!, "yyyyMMdd")

      planResource.data()?.plan?.let { plan ->
        val pageableDays = plan.pageableDuration()
        // The saved day index is clamped to the last pageable day. With 30 pageable days and a
        // saved index of 45, the position becomes 29, the calendar opens week 29 / 7 + 1 = 5, and
        // onDateSelected gets slot 29 % 7 = 1 with the date 29 days after start.
        val scrolledPosition =
          if (viewModel.currentDayIndex > pageableDays - 1) pageableDays - 1 else {
            viewModel.currentDayIndex
          }
        calendar_view.setData(
          scrolledPosition / 7 + 1,
          planStartDate!!,
          pageableDays,
          planResource.data()?.dotList,
          childFragmentManager
        )
        val weekDate = getDateFromIndex(scrolledPosition)
        // Selecting that date rebuilds the header and moves the pager to the same page.
        onDateSelected(scrolledPosition % 7, weekDate)
      }
    }
  }

  /**
   * Updates plan data
   */
  private fun updatePlanView(state: PlanState, plan: Plan?) {
    // Activated and InGrace both hide the state layout and show the pages, but only Activated
    // allows the live-session icon. Each branch sets live-session visibility before explore
    // visibility because the explore rule reads the live-session icons.
    when (state) {
      PlanState.Activated -> {
        planAssigned()
        setupLiveSessionVisibility(true)
        setupExploreFavVisibility(true)
      }
      PlanState.Inactive -> {
        // With no current user, this branch leaves layout_error's texts as they were.
        UserRepository.getCurrentUser()?.let {
          if (!it.isOnboardingComplete())
            incompleteOnboarding(it, plan)
          else
            planInactive(it, plan)
        }
        setupLiveSessionVisibility(false)
        setupExploreFavVisibility(true)
      }
      PlanState.InGrace -> {
        planAssigned()
        setupLiveSessionVisibility(false)
        setupExploreFavVisibility(true)
      }
      PlanState.Expired -> {
        planCompleted()
        setupLiveSessionVisibility(false)
        setupExploreFavVisibility(true)
      }
      PlanState.ShouldPurchase -> {
        planNotAssigned()
        setupLiveSessionVisibility(false)
        setupExploreFavVisibility(true)
      }
    }
  }

  /**
   * Shows the state layout prompting the user to finish onboarding. The header lines describe the
   * plan duration and start date when a user exists. The title, subtitle and button always point
   * to the onboarding screen.
   */
  private fun incompleteOnboarding(userWrap: UserWrap?, plan: Plan?) {
    val errorLayout = layout_error
    errorLayout.visibility = View.VISIBLE
    if (userWrap != null) {
      // A subscription plan with a non-empty subs_duration_type gets a subscription label;
      // otherwise the label comes from the user's duration type.
      val isSubscription = userWrap.user.currPurchase?.pack?.mode?.equals(
        PackPaymentMode.SUBSCRIPTION.value, false
      ) ?: false
      if (isSubscription && (plan?.subs_duration_type?.length ?: 0 > 0)) {
        applySubPlanDurationType(userWrap, plan)
      } else {
        applyPlanDurationType(userWrap)
      }

      // Both dates are read as yyyyMMdd numbers. A missing start date becomes 0, so today's number
      // exceeds it and the "Scheduled start" label is used.
      val currentDate = DateHelper.parseDate(
        Date(),
        "yyyyMMdd"
      )?.toLongOrNull() ?: 0
      val startDate = userWrap.user.startDate?.toLongOrNull() ?: 0

      // If today is numerically after the start date the label is "Scheduled start", otherwise the
      // planStarts string; either one is followed by the start date reformatted as dd MMM yyyy.
      val tag = if (currentDate > startDate) "Scheduled start"
      else getString(R.string.planStarts)
      errorLayout.tv_start_date.text = tag + " - " + DateHelper.formatDate(
        "yyyyMMdd",
        "dd MMM yyyy",
        userWrap.user.startDate
      )

    } else {
      // Without a user, the duration line shows the no-active-plan text at 80% size and the start
      // line is cleared.
      errorLayout.tv_plan_duration.text =
        SpannableString(getString(R.string.noActivePlan)).apply {
          setSpan(RelativeSizeSpan(0.8f), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
      errorLayout.tv_start_date.text = ""
    }

    errorLayout.iv_error.setImageResource(R.drawable.ic_incomplete_onboard)
    errorLayout.tv_subtitle.visibility = View.VISIBLE
    errorLayout.tv_title.text = activity?.keyToString(
      "completeOnboardingTitle",
      UiR.string.completeProfilePlaceholderTitle
    )
    errorLayout.tv_subtitle.text = activity?.keyToString(
      "completeOnboardingSubtitle",
      UiR.string.completeProfilePlaceholderDescription
    )

    errorLayout.btn_retry.visibility = View.VISIBLE

    errorLayout.btn_retry.text = activity?.keyToString(
      "completeOnboarding",
      UiR.string.completeProfile
    )

    // Replaces the listener set in setListeners, since a view keeps only one click listener.
    errorLayout.btn_retry.setOnClickListener {
      openOnBoarding()
    }
  }

  /**
   * Shows the state layout for an assigned but inactive plan. The header is filled as in
   * incompleteOnboarding. The message then depends on whether the plan starts in the future, and
   * showLogo picks the image.
   */
  private fun planInactive(userWrap: UserWrap?, plan: Plan?) {
    val errorLayout = layout_error
    errorLayout.visibility = View.VISIBLE

    if (userWrap != null) {

      val isSubscription = userWrap.user.currPurchase?.pack?.mode?.equals(
        PackPaymentMode.SUBSCRIPTION.value, false
      ) ?: false

      if (isSubscription && (plan?.subs_duration_type?.length ?: 0 > 0)) {
        applySubPlanDurationType(userWrap, plan)
      } else {
        applyPlanDurationType(userWrap)
      }

      val currentDate = DateHelper.parseDate(
        Date(),
        "yyyyMMdd"
      )?.toLongOrNull() ?: 0
      val startDate = userWrap.user.startDate?.toLongOrNull() ?: 0

      val tag = if (currentDate > startDate) "Scheduled start"
      else getString(R.string.planStarts)
      errorLayout.tv_start_date.text = tag + " - " + DateHelper.formatDate(
        "yyyyMMdd",
        "dd MMM yyyy",
        userWrap.user.startDate
      )

    } else {
      errorLayout.tv_plan_duration.text =
        SpannableString(getString(R.string.noActivePlan)).apply {
          setSpan(RelativeSizeSpan(0.8f), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
      errorLayout.tv_start_date.text = ""
    }
    // getDaysDifference(start, today) picks the message. A positive count means the plan starts
    // later, and that count appears in the title with no button. Otherwise the generic
    // not-assigned message with a chat button is used.
    userWrap?.user?.let {
      val diff = DateHelper.getDaysDifference(
        it.startDate,
        DateHelper.getCurrentDate("yyyyMMdd"),
        "yyyyMMdd",
      )
      if (diff > 0) {
        showInActiveFuturePlan(errorLayout, this, diff)
      } else {
        showInActive(errorLayout, this)
      }
      showLogo(errorLayout)
    }?:{
      showInActive(errorLayout, this)
      showLogo(errorLayout)
    }()
  }

  /**
   * With the trainer's logo override, the splash logo is tinted dark grey using SRC_IN. Otherwise
   * the placeholder is shown and the filter cleared, because the same image view may still carry a
   * tint from an earlier state.
   */
  private fun showLogo(errorLayout: View){
    TrainerRepository.getTrainer()?.let {wrap->
      if (wrap.overrideAppLogo()) {
        errorLayout.iv_error.setImageResource(UiR.drawable.ic_splash_logo)
        errorLayout.iv_error.setColorFilter(
          ContextCompat.getColor(
            errorLayout.context,
            UiR.color.fd_dark_grey
          ),
          PorterDuff.Mode.SRC_IN
        )
      } else {
        errorLayout.iv_error.setImageResource(R.drawable.ic_no_plan_placeholder)
        errorLayout.iv_error.clearColorFilter()
      }
    } ?: run {
      errorLayout.iv_error.setImageResource(R.drawable.ic_no_plan_placeholder)
      errorLayout.iv_error.clearColorFilter()
    }
  }

  /**
   * Sets the not-assigned title and subtitle and a Get in touch button that opens chat through the
   * given fragment.
   */
  private fun showInActive(errorLayout: View, fragment: HomePagerFragment) {
    errorLayout.tv_subtitle.visibility = View.VISIBLE
    errorLayout.tv_title.text = activity?.keyToString(
      "planNotAssignedTitle",
      UiR.string.planNotAssignedTitle
    )
    errorLayout.tv_subtitle.text = activity?.keyToString(
      "planNotAssignedSubtitle",
      UiR.string.planNotAssignedSubtitle
    )
    errorLayout.btn_retry.visibility = View.VISIBLE
    errorLayout.btn_retry.text = activity?.keyToString("getInTouch", UiR.string.getInTouch)
    errorLayout.btn_retry.setOnClickListener {
      fragment.openChatUpdatedFragment()
    }
  }

  /**
   * The title receives diff followed by the days string, for example "3 " plus that string for a
   * plan starting in three days; the button is hidden because there is nothing to act on yet.
   */
  private fun showInActiveFuturePlan(errorLayout: View, fragment: HomePagerFragment, diff: Int) {
    errorLayout.tv_subtitle.visibility = View.VISIBLE
    errorLayout.tv_title.text = activity?.keyToString(
      "planNotAssignedFutureTitle",
      UiR.string.planNotAssignedFutureTitle,
      "${diff} ${getString(R.string.days)}"
    )
    errorLayout.tv_subtitle.text =
      activity?.keyToString(
        "planNotAssignedFutureSubtitle",
        UiR.string.planNotAssignedFutureSubtitle
      )
    errorLayout.btn_retry.visibility = View.GONE
  }

  /**
   * Shows the completed-plan state: a shrunken completed label, the plan's duration and date
   * range, a logo or no-progress image, and a button whose action depends on whether Android
   * payments are enabled.
   */
  private fun planCompleted() {
    val errorLayout = layout_error
    errorLayout.visibility = View.VISIBLE
    errorLayout.tv_plan_duration.text = SpannableString(
      activity?.keyToString(
        "planCompletedTitle",
        R.string.completedPlan
      )
    ).apply {
      setSpan(RelativeSizeSpan(0.8f), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }
    // The duration text follows the active plan's duration type. Days are shown as is. Weeks are
    // duration / 7, so 28 gives 4. Months are duration / 30, switching to years when that month
    // count is a multiple of 12, so 360 gives 1 year. Any other type joins the raw number and the
    // type with no space.
    var tv: String? = null
    val durationType = PlanRepository.getActivePlan()?.plan?.durationType
    val duration = PlanRepository.getActivePlan()?.plan?.planDuration
    if (durationType == DurationType.DAYS.value) {
      tv =
        errorLayout.context.resources?.getQuantityString(
          R.plurals.day_data_plurals,
          duration ?: 0,
          (duration ?: 0).toString()
        )
    } else if (durationType == DurationType.WEEK.value) {
      tv =
        errorLayout.context.resources?.getQuantityString(
          R.plurals.week_data_plurals,
          (duration ?: 0) / 7,
          ((duration ?: 0) / 7).toString()
        )
    } else if (durationType == DurationType.MONTH.value) {
      tv =
        if (((duration?.div(30))?.mod(12)) == 0) errorLayout.context.resources?.getQuantityString(
          R.plurals.year_data_plurals,
          duration / 30 / 12,
          (duration / 30 / 12).toString()
        ) else errorLayout.context.resources?.getQuantityString(
          R.plurals.month_data_plurals,
          (duration ?: 0) / 30,
          ((duration ?: 0) / 30).toString()
        )
    } else {
      tv = duration?.let { it.toString() + durationType }
    }
    // With no duration text the line is set to null and shows empty. Otherwise the text is
    // followed by a bullet and the range from getDateRange over planDuration days.
    errorLayout.tv_start_date.text = (tv?.let {
      "${it} ${getString(R.string.bullet)} ${
        getDateRange(
          PlanRepository.getActivePlan()?.plan?.startDate,
          PlanRepository.getActivePlan()?.plan?.planDuration ?: 0
        )
      }"
    })
    errorLayout.tv_title.visibility = View.VISIBLE
    errorLayout.tv_subtitle.visibility = View.VISIBLE
    errorLayout.btn_retry.visibility = View.VISIBLE
    errorLayout.tv_title.text =
      activity?.keyToString("planCompletedErrorTitle", UiR.string.planCompletedErrorTitle)
    TrainerRepository.getTrainer()?.let {wrap->
      if (wrap.overrideAppLogo()) {
        errorLayout.iv_error.setImageResource(UiR.drawable.ic_splash_logo)
        errorLayout.iv_error.setColorFilter(
          ContextCompat.getColor(
            errorLayout.context,
            UiR.color.fd_dark_grey
          ),
          PorterDuff.Mode.SRC_IN
        )
      } else {
        errorLayout.iv_error.setImageResource(R.drawable.ic_no_progress)
        errorLayout.iv_error.clearColorFilter()
      }
    } ?: run {
      errorLayout.iv_error.setImageResource(R.drawable.ic_no_progress)
      errorLayout.iv_error.clearColorFilter()
    }

    // With Android payments enabled, the button logs analytics and starts the pack check;
    // otherwise it opens chat.
    val isPaymentEnabled =
      TrainerRepository.getTrainer()?.trainer?.payment_enabled_android_v2 == true

    if (isPaymentEnabled) {
      errorLayout.tv_subtitle.text = activity?.keyToString(
        "planCompletedSubtitle",
        R.string.sub_title_home_plan_complete_purchase
      )
      errorLayout.btn_retry.text =
        activity?.keyToString("explorePlans", R.string.explorePlansTitle)
      errorLayout.btn_retry.setOnClickListener {
        AnalyticsUtils.logEvent(
          "screen_launched_explore_plans",
          hashMapOf("source" to "app")
        )
        // The flag must be raised before checkActivePacks so the pack observer acts on the coming
        // result.
        listenPackChanges = true
        checkActivePacks()
      }
    } else {
      errorLayout.tv_subtitle.text = activity?.keyToString(
        "planCompletedSubtitleNoPacks",
        UiR.string.planCompletedSubtitleNoPacks
      )
      errorLayout.btn_retry.text =
        activity?.keyToString("getInTouch", UiR.string.getInTouch)
      errorLayout.btn_retry.setOnClickListener {
        openChatUpdatedFragment()
      }
    }
  }

  private fun planAssigned() {
    layout_error.visibility = View.GONE
  }

  /**
   * Shows the no-plan state with the same payment split as planCompleted, but with
   * purchase-oriented titles and an empty start line.
   */
  private fun planNotAssigned() {
    val errorLayout = layout_error
    errorLayout.visibility = View.VISIBLE
    errorLayout.tv_plan_duration.text =
      SpannableString(getString(R.string.noActivePlan)).apply {
        setSpan(RelativeSizeSpan(0.8f), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
      }
    errorLayout.tv_start_date.text = ""
    errorLayout.tv_subtitle.visibility = View.VISIBLE
    errorLayout.btn_retry.visibility = View.VISIBLE
    val isPaymentEnabled =
      TrainerRepository.getTrainer()?.trainer?.payment_enabled_android_v2 == true
    if (isPaymentEnabled) {
      errorLayout.tv_title.text = activity?.keyToString(
        "purchasePlanToGetStarted", R.string.title_home_no_plan_purchase_purchase
      )
      errorLayout.tv_subtitle.text = activity?.keyToString(
        "purchasePlanToGetStartedSubtitle",
        UiR.string.purchasePlanToGetStartedSubtitle
      )
      errorLayout.btn_retry.text =
        activity?.keyToString("explorePlans", R.string.explorePlansTitle)
      errorLayout.btn_retry.setOnClickListener {
        AnalyticsUtils.logEvent(
          "screen_launched_explore_plans",
          hashMapOf("source" to "app")
        )
        listenPackChanges = true
        checkActivePacks()
      }
    } else {
      errorLayout.tv_title.text = activity?.keyToString(
        "purchasePlanToGetStartedNoPacks", R.string.noActivePlan
      )
      errorLayout.tv_subtitle.text = activity?.keyToString(
        "purchasePlanToGetStartedSubtitleNoPacks",
        UiR.string.planCompletedSubtitleNoPacks
      )
      errorLayout.btn_retry.text =
        activity?.keyToString("getInTouch", UiR.string.getInTouch)
      errorLayout.btn_retry.setOnClickListener {
        openChatUpdatedFragment()
      }
    }

  }

  /**
   * Labels join a capitalized period word with the subscription string; for example, MONTH_2 gives
   * "2 ", then the monthly word, a space and the subscription string. Types not listed fall back
   * to applyPlanDurationType.
   */
  private fun applySubPlanDurationType(userWrap: UserWrap?, plan: Plan?) {
    val headerLayout = layout_error
    val subscription = getString(R.string.subscription)
    val weekly = getString(R.string.weekly).capitalize()
    val monthly = getString(R.string.monthly).capitalize()
    val quarterly = getString(UiR.string.quarterly).capitalize()
    val yearly = getString(R.string.yearly).capitalize()

    headerLayout?.let { data ->

      when (plan?.subs_duration_type) {
        SubscriptionDurationType.WEEK.value -> {
          data.tv_plan_duration.text = "$weekly $subscription"
        }
        SubscriptionDurationType.WEEK_6.value -> {
          data.tv_plan_duration.text = "6 $weekly $subscription"
        }
        SubscriptionDurationType.MONTH.value -> {
          data.tv_plan_duration.text = "$monthly $subscription"
        }
        SubscriptionDurationType.MONTH_2.value -> {
          data.tv_plan_duration.text = "2 $monthly $subscription"
        }
        SubscriptionDurationType.MONTH_6.value -> {
          data.tv_plan_duration.text = "6 $monthly $subscription"
        }
        SubscriptionDurationType.QUARTER.value -> {
          data.tv_plan_duration.text = "$quarterly $subscription"
        }
        SubscriptionDurationType.YEAR.value -> {
          data.tv_plan_duration.text = "$yearly $subscription"
        }
        else -> {
          applyPlanDurationType(userWrap)
        }
      }

    }
  }

  /**
   * Uses the view model's durationToShow, counted in days, with the user's duration type. Under
   * MONTH, 90 gives 3 months because 3 mod 12 is not 0, 360 gives 1 year, and 0 also passes the
   * mod test and gives 0 years. Other types print the number, a space and the raw type.
   */
  private fun applyPlanDurationType(userWrap: UserWrap?) {
    val headerLayout = layout_error
    val durationTitle = userWrap?.user?.durationType

    headerLayout?.let { data ->
      if (durationTitle == DurationType.DAYS.value) {
        data.tv_plan_duration.text =
          data.context.resources?.getQuantityString(
            R.plurals.day_data_plurals,
            viewModel.durationToShow,
            viewModel.durationToShow.toString()
          )
      } else if (durationTitle == DurationType.WEEK.value) {
        data.tv_plan_duration.text =
          data.context.resources?.getQuantityString(
            R.plurals.week_data_plurals,
            viewModel.durationToShow / 7,
            (viewModel.durationToShow / 7).toString()
          )

      } else if (durationTitle == DurationType.MONTH.value) {
        data.tv_plan_duration.text =
          if (((viewModel.durationToShow.div(30)).mod(12)) == 0) data.context.resources?.getQuantityString(
            R.plurals.year_data_plurals,
            viewModel.durationToShow / 30 / 12,
            (viewModel.durationToShow / 30 / 12).toString()
          ) else data.context.resources?.getQuantityString(
            R.plurals.month_data_plurals,
            viewModel.durationToShow / 30,
            (viewModel.durationToShow / 30).toString()
          )
      } else {
        data.tv_plan_duration.text =
          viewModel.durationToShow.toString() + " " + userWrap?.user?.durationType
      }
    }
  }

  /**
   * Observes the upcoming-booking result and opens the live-session screen once. It passes the
   * boolean on success and the default false on failure. Other states are ignored while the flag
   * stays raised.
   */
  private fun checkUpcomingBooking() {
    viewModel.getUpcomingLiveSessionBooking().observe(viewLifecycleOwner, Observer {
      if (listenBookingChanges) {
        if (it is DataState.Success<*>) {
          listenBookingChanges = false
          openLiveSession((it as DataState.Success<Boolean>).data)
        } else if (it is DataState.Failure<*>) {
          listenBookingChanges = false
          openLiveSession()
        }
      }
    })
  }

  /**
   * Starts a pack-on-sale load, then waits on packLiveData: true opens the purchase screen, while
   * false or a failure opens chat.
   */
  private fun checkActivePacks() {
    viewModel.loadPackOnSale()
    viewModel.packLiveData.observe(viewLifecycleOwner, Observer {
      if (listenPackChanges) {
        if (it is DataState.Success<*>) {
          listenPackChanges = false
          val isPackAvailable = it.data as Boolean
          if (isPackAvailable) {
            openPackActivity()
          } else {
            openChatUpdatedFragment()
          }
        } else if (it is DataState.Failure<*>) {
          listenPackChanges = false
          openChatUpdatedFragment()
        }
      }
    })
  }

  private fun openLiveSession(hasUpcomingBooking: Boolean = false) {
    val intent = Intent(requireActivity(), LiveSessionActivity::class.java)
    // The booking result reaches the live-session screen under the booking_available extra.
    intent.putExtra("booking_available", hasUpcomingBooking)
    startActivity(intent)
  }

  /**
   * Negative indexes are clamped to day 0, which yields the plan start date; an empty string is
   * returned when the formatted date is null.
   */
  private fun getDateFromIndex(currentDayIndex: Int): String {
    return DateHelper.parseDate(
      planStartDate?.addDays(if (currentDayIndex < 0) 0 else currentDayIndex),
      "yyyyMMdd"
    ) ?: ""
  }

  private fun setListeners() {
    ivCalendar.setOnClickListener(this)
    ivExploreFav.setOnClickListener(this)
    ivLiveSession.setOnClickListener(this)
    calendar_view.setCalendarEventListener(this)
    val headerLayout = layout_error
    // This btn_retry listener holds only until a state method sets its own.
    headerLayout?.btn_retry?.setOnClickListener(this)
    viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
      ) {
      }

      // Every page change is stored in the view model and mirrored in the calendar, so
      // parsePlanData can restore the same day later.
      override fun onPageSelected(position: Int) {
        viewModel.currentDayIndex = position
        calendar_view.onPageChanged(position)
      }
    })
  }

  private fun setViewPager() {
    // One offscreen page is kept on each side. The adapter uses childFragmentManager, so the day
    // pages are nested in this fragment.
    viewpager.offscreenPageLimit = 1
    homeViewPagerAdapter = HomeViewPagerAdapter(childFragmentManager)
    viewpager.adapter = homeViewPagerAdapter
  }

  /**
   * The icon exists twice, in the header and inside layout_error, and both copies are kept in
   * step. It is shown only when asked, and then only if the trainer has video calling and the
   * user's plan includes calls, or the user has at least one booking.
   */
  private fun setupLiveSessionVisibility(shouldShow: Boolean) {
    //LiveSessionVisibility
    if (shouldShow) {
      val isVideoCallingEnabled =
        TrainerRepository.getTrainer()?.trainer?.features?.video_calling == true
      if ((isVideoCallingEnabled
            && UserRepository.getCurrentUser()?.user?.vid_call?.includes_calls == true)
        || viewModel.bookingCount > 0
      ) {
        ivLiveSession.visibility = View.VISIBLE
        layout_error.findViewById<AppCompatImageView>(R.id.ivLiveSession).visibility =
          View.VISIBLE
      } else {
        ivLiveSession.visibility = View.GONE
        layout_error.findViewById<AppCompatImageView>(R.id.ivLiveSession).visibility =
          View.GONE
      }
    } else {
      ivLiveSession.visibility = View.GONE
      layout_error.findViewById<AppCompatImageView>(R.id.ivLiveSession).visibility =
        View.GONE
    }
  }

  private fun setupExploreFavVisibility(shouldShow: Boolean) {
    // Explore is hidden whenever either live-session icon is visible, so this must run after
    // setupLiveSessionVisibility. Otherwise, when asked, it depends on the user having explore
    // enabled and not locked; with no current user it is left as it was.
    if (layout_error.findViewById<AppCompatImageView>(R.id.ivLiveSession).visibility == View.VISIBLE
      || ivLiveSession.visibility == View.VISIBLE
    ) {
      Visibility(false, ivExploreFav)
    } else if (shouldShow) {
      val userWrap = UserRepository.getCurrentUser()
      userWrap?.let { user ->
        Visibility(user.isExploreEnabled() && !user.isExploreLocked(), ivExploreFav)
      }
    } else {
      Visibility(false, ivExploreFav)
    }
  }

  override fun getPlanData() {
  }

  // region OnClick
  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.ivExploreFav -> {
        openExploreFav()
      }
      R.id.ivCalendar -> {
        // Toggles the calendar strip.
        if (calendar_view?.visibility == View.VISIBLE)
          calendar_view?.visibility = View.GONE
        else
          calendar_view?.visibility = View.VISIBLE
      }
      R.id.btn_retry -> {
        openChatUpdatedFragment()
      }
      R.id.ivLiveSession -> {
        // The flag is raised before observing so the first booking result is acted on.
        listenBookingChanges = true
        checkUpcomingBooking()
      }
    }
  }

  /**
   * Open explore and favourites
   */
  private fun openExploreFav() {
    startActivity(Intent(requireContext(), ExploreFavoriteActivity::class.java))
  }

  /**
   * Open plan purchase
   */
  private fun openPackActivity() {
    startActivity(Intent(requireActivity(), PlanPurchaseActivity::class.java))
  }

  /**
   * Open chat
   */
  private fun openChatUpdatedFragment() {
    // Chat opens through the host activity's deep-link navigation; outside HomeActivity only the
    // analytics event is logged.
    AnalyticsUtils.logEvent("click_chat_button")
    (activity as? HomeActivity)?.navigateToDeepLink("fitbud://home/chat")
  }

  /**
   * Open Onboarding
   */
  private fun openOnBoarding() {
    // The request code is matched in onActivityResult to re-check the plan after onboarding.
    startActivityForResult(Intent(getActivity(), OnBoardingActivity::class.java), 43981)
  }

  override fun onWeekChanged(weekNumber: Int) {
  }

  // region CalendarListeners
  override fun updateTotalMessages(unreadCount: Long) {
  }

  override fun updateChatIconVisibility(chaticonVisibility: Boolean) {
  }
  // endregion

  override fun onStart() {
    super.onStart()
    (activity as? HomeActivity)?.showBottomNavigation()
  }

  override fun onBookingCountUpdated(count: Int?) {
    // A positive count always allows the live-session icon. With no bookings, the icon depends on
    // whether the active plan's state string equals Activated; a null count counts as 0.
    var shouldShow = if ((count ?: 0) > 0) true else PlanRepository.getActivePlan()?.plan?.planState==PlanState.Activated.value
    setupLiveSessionVisibility(shouldShow)
    setupExploreFavVisibility(true)
    // The count badge appears in both the header and the state layout only when the count is above
    // 0.
    tvScheduleSessions.visibility = if ((count ?: 0) <= 0) View.GONE else View.VISIBLE
    layout_error.findViewById<AppCompatTextView>(R.id.tvScheduleSessions).visibility =
      if ((count ?: 0) <= 0) View.GONE else View.VISIBLE
    tvScheduleSessions.text = count.toString()
    layout_error.findViewById<AppCompatTextView>(R.id.tvScheduleSessions).text =
      count.toString()

  }

  /**
   * Rebuilds the header for a yyyyMMdd date and moves the pager to its page. It runs from calendar
   * selection, from parsePlanData and from user updates.
   */
  override fun onDateSelected(index: Int, date: String) {
    // The Today shortcut shows only when not in grace, the shown date is not today, and the plan
    // has already started.
    tvToday.toggleVisibility(
      currentPlanState != PlanState.InGrace &&
              DateHelper.getCurrentDate("yyyyMMdd") != date &&
              Date().time >= planStartDate!!.time
    )

    // Compared before the tag is overwritten; the tag then holds this date for later refreshes on
    // user updates.
    val hasDateChanged = tv_date.tag != date
    tv_date.tag = date
    // With week tags, tv_week shows the calendar date and tv_date shows the plan week and day.
    // Without them, tv_week shows dd MMM and tv_date shows the weekday name or Today.
    if (hasWeekTags(DateHelper.parse("yyyyMMdd", date))) {
      if (DateHelper.getCurrentDate("yyyyMMdd") == date) {
        val formattedDate = DateHelper.formatDate("yyyyMMdd", "dd MMM", date)
        tv_week.text =
          getString(R.string.today).capitalize(Locale.getDefault()) + ", " + formattedDate
      } else {
        tv_week.text = DateHelper.formatDate(
          "yyyyMMdd",
          "EEE, dd MMM",
          date
        )
      }

      var weekText = getWeekText(date)
      // Master naming applies only when the calendar config enables masterName and uses MASTER
      // week tags.
      val isMasterDate =
        UserRepository.getCurrentUser()?.getCalConfig()?.masterName == true && UserRepository.getCurrentUser()?.getCalConfig()?.weekTag == WeekTag.MASTER.value

      if (isMasterDate) {
        val programId =
          PlanRepository.getActivePlan()?.getMasterInfoForDate(
            DateHelper.parse(
              "yyyyMMdd",
              date
            )
          )?.id
        programId?.let {
          // When moving to a new day, the view model's fetching state is reset before a possible
          // catalog fetch for that day's program.
          if (hasDateChanged) {
            viewModel.setFetchingCatalog(false)
          }
          // A cached program name is appended after a bullet. Otherwise the catalog is fetched,
          // and the name appears on a later call once masterNameMap holds it.
          val programName = viewModel.masterNameMap[it]
          var isCatalogFetched = false
          programName?.let {
            weekText =
              "$weekText ${getString(R.string.bullet)} $programName"
            isCatalogFetched = true
          }
          if (!isCatalogFetched) {
            viewModel.fetchCatalogById(it)
          }
        }
      }

      tv_date.text = weekText
    } else {
      tv_week.text = DateHelper.formatDate(
        "yyyyMMdd",
        "dd MMM",
        date
      )
      tv_date.text = if (DateHelper.getCurrentDate("yyyyMMdd") == date) {
        getString(R.string.today).capitalize(Locale.getDefault())
      } else {
        DateHelper.formatDate(
          "yyyyMMdd",
          "EEEE",
          date
        )
      }
    }
    movePageToDate(date)
  }

  /**
   * The day index comes from the master info for the date, or else from the days between the date
   * and the plan start. Index 9 gives week 9 / 7 + 1 = 2 and day 9 - 7 + 1 = 3. The result is
   * empty without an active plan.
   */
  private fun getWeekText(date: String) =
    PlanRepository.getActivePlan()?.let { plan ->
      val masterInfo = plan.getMasterInfoForDate(DateHelper.parse("yyyyMMdd", date))
      val dayIndex = masterInfo?.dayIndex ?: DateHelper.getDaysDifference(
        date,
        plan.plan.startDate,
        "yyyyMMdd"
      )
      val weekNumber = (dayIndex.div(7)) + 1
      "${getString(R.string.weekTitle)} $weekNumber ${getString(R.string.bullet)} ${getString(R.string.dayTitle)} ${dayIndex - (weekNumber - 1) * 7 + 1}"
    } ?: ""

  private fun hasWeekTags(date: Date): Boolean {
    // Users without a calendar config are treated as LEGACY and always get week tags. NONE never
    // does. MASTER needs master info for the date and the date to fall within the assigned range.
    val weekTag = UserRepository.getCurrentUser()?.getCalConfig()?.weekTag ?: WeekTag.LEGACY.value
    return when {
      weekTag == WeekTag.NONE.value -> false
      weekTag == WeekTag.LEGACY.value -> true
      weekTag == WeekTag.MASTER.value -> PlanRepository.getActivePlan()
        ?.getMasterInfoForDate(date) != null && PlanRepository.getActivePlan()?.isDateUntilAssigned(
        date
      )
        ?: false
      else -> false
    }
  }

  private fun movePageToDate(date: String) {
    // Moves without smooth scrolling, and only when the page differs, so reselecting the shown day
    // leaves the pager alone.
    if (viewpager?.currentItem != getIndexFromDate(date))
      viewpager?.setCurrentItem(getIndexFromDate(date), false)
  }

  private fun getIndexFromDate(date: String): Int {
    // The page index is the display day difference between the date and the plan start, both as
    // yyyyMMdd.
    return CheckInUtils.getDisplayDaysDifference(
      date,
      DateHelper.parseDate(planStartDate, "yyyyMMdd"),
      "yyyyMMdd"
    )
  }

  /**
   * The range is inclusive: a 30-day plan ends 29 days after start and is shown as "dd MMM - dd
   * MMM yyyy". A null start returns the no-active-plan text.
   */
  private fun getDateRange(startDate: String?, duration: Int): String {
    if (startDate == null) {
      return getString(R.string.noActivePlan)
    }
    val calendar = Calendar.getInstance().apply {
      this.time = DateHelper.getDate(startDate, "yyyyMMdd")
    }
    val start = DateHelper.parseDate(calendar.time, "dd MMM")
    calendar.add(Calendar.DAY_OF_MONTH, duration - 1)
    val end = DateHelper.parseDate(calendar.time, "dd MMM yyyy")
    return "$start - $end"
  }
  // endregion

  /**
   * Show force update dialog
   */
  private fun showForceUpdateDialog() {
    // The dialog cannot be cancelled, so its only exit opens the store page and finishes the host
    // activity.
    DialogPopup
        .setTitle(getString(UiR.string.force_update_title))
        .setMessage(getString(UiR.string.force_update_message))
        .setPositiveButtonText(getString(UiR.string.force_update_btn_name)) {
          activity?.let {
            it.openAppPageInPlayStore()
          }
          activity?.finish()
        }
        .isCancellable(false)
        .show(childFragmentManager)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Re-runs checkPlanData on the cached plan value when onboarding returns, whatever the result
    // code, so the state layout reflects the updated user.
    if (requestCode == 43981) {
      checkPlanData(viewModel.planLiveData.value)
    }
  }
}
