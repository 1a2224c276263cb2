/*
 * Shows one plan day as a list of home cards, or a "plan not available" placeholder when the
 * arguments say no plan is shown. viewInitialization reads the arguments, measures the screen
 * width and calls setupView. setupView builds the adapter, registers the LiveData observers and
 * asks viewModel.getData for the day. Emissions fill the adapter, and the first ActivitiesCell
 * gets tracker activity data cached in the activity-scoped sharedViewModel, keyed by
 * viewModel.dayDate. Tracker syncs run on resume and on full adapter refreshes, limited by the
 * last sync time. Card clicks and EventBus events open detail screens or rebuild the list.
 */
package com.seltafen.fitness.ui.home.cardView

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.HomeExplorePagerFragment
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.home.cell.homeActivity.ActivitiesCell
import com.seltafen.fitness.modules.home.cell.homeActivity.NutritionCell
import com.seltafen.fitness.modules.home.cell.homeActivity.SessionHomeCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WO_REDIRECTION
import com.seltafen.fitness.modules.home.cell.homeActivity.WaterCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.home.model.WorkoutModel
import com.seltafen.fitness.modules.home.view.AbstractHomeFragment
import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.fitness.nutrition.activities.NutritionDayActivity
import com.seltafen.fitness.support.common.BaseEventClass
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.common.HomeTabEvent
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.ui.FitbitResultActivity
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.data.FitnessEvent
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.home.WorkoutListActivity
import com.seltafen.fitness.ui.home.cardView.adapter.HomeCardAdapter
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.OnWorkoutDelegateClickListener
import com.seltafen.fitness.ui.livesession.LiveSessionActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.popup.AppTrackerPopup
import com.seltafen.fitness.ui.waterdetail.WaterDetailActivity
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.WoMainButtonType
import com.seltafen.repository.data.WorkoutSource
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.googlefit.GoogleFitApiManager
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.AnalyticsUtils
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class HomeFragment : AbstractHomeFragment(), FragmentNavigation,
    HomeCardAdapter.CellListener, View.OnClickListener, OnWorkoutDelegateClickListener {

    companion object {
        /**
         * Packs the three values under the keys "index", "weekId" and "show_plan_details".
         * getBundleArguments reads them back with defaults 0, "" and true, so the keys must match
         * in both places.
         */
        fun newInstance(
            weekId: String,
            index: Int,
            shouldShowData: Boolean = true
        ): HomeFragment {
            val fragment = HomeFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            bundle.putString("weekId", weekId)
            bundle.putBoolean("show_plan_details", shouldShowData)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Koin's sharedViewModel scopes this to the hosting activity, so every HomeFragment instance
     * shares one object. Per-day state in it is therefore keyed by dayDate or by index.
     */
    private val sharedViewModel by sharedViewModel<HomeActivityViewModel>()
    /**
     * These three defaults apply when the fragment is created without arguments.
     */
    private var index = 0
    private var weekId = ""
    private var planAvailable = true
    private val appPreference: AppPreference by inject()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_home
    }

    /**
     * getBundleArguments must run before the progress bar and setupView lines, because both read
     * planAvailable and weekId.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        getBundleArguments()
        (requireActivity() as? HomeActivity)?.showBottomNavigation()
        val dm = DisplayMetrics()
        this.activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        getScreenWidth()
        // Pixel width of the default display. It is sent to viewModel.getData here and again on
        // retry.
        width = dm.widthPixels
        // When data is requested, the progress bar stays visible until the first home data emission
        // hides it, whether that emission succeeded or failed.
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
            if (planAvailable && weekId.isNotEmpty()) View.VISIBLE else View.GONE
        setupView()

    }

    /**
     * Stays 0 until viewInitialization sets it.
     */
    var width = 0
    /**
     * Stays null when planAvailable is false, because setAdapter is never called. Every use goes
     * through ?. so those calls do nothing.
     */
    private var adapter: HomeCardAdapter? = null

    override fun onResume() {
        super.onResume()
        // Runs the throttled tracker sync each time the fragment returns to the foreground. It
        // does nothing before the adapter holds an ActivitiesCell.
        checkTrackerRefreshRequired()
    }

    private fun setupView() {
        // With a plan, adapter creation comes before the observers are registered, so the first
        // emission has an adapter to fill.
        if (planAvailable) {
            setAdapter()
            setLiveDataListeners()
            setupViewForPlan()
        } else {
            requireView().findViewById<View>(R.id.include_plan_not_available).visibility = View.VISIBLE
            // When the trainer overrides the app logo, the placeholder shows the splash logo
            // tinted dark grey. Otherwise it shows the default image, and clearColorFilter removes
            // any tint set earlier.
            if (TrainerRepository.getTrainer()?.overrideAppLogo() == true) {
                requireView().findViewById<View>(R.id.include_plan_not_available).findViewById<AppCompatImageView>(
                    R.id.iv_error).apply {
                    setImageResource(com.seltafen.fitness.ui.R.drawable.ic_splash_logo)
                    setColorFilter(ContextCompat.getColor(requireContext(), com.seltafen.fitness.ui.R.color.fd_dark_grey), PorterDuff.Mode.SRC_IN)
                }
            } else {
                requireView().findViewById<View>(R.id.include_plan_not_available).findViewById<AppCompatImageView>(
                    R.id.iv_error).apply {
                    setImageResource(R.drawable.ic_no_plan_placeholder)
                    clearColorFilter()
                }
            }
            requireView().findViewById<View>(R.id.include_plan_not_available).findViewById<AppCompatTextView>(
                R.id.tv_title).text =
                activity?.keyToString("planPerDayNotAssigned", R.string.title_plan_not_available)
            requireView().findViewById<View>(R.id.include_plan_not_available).findViewById<AppCompatTextView>(
                R.id.tv_subtitle).text =
                activity?.keyToString(
                    "planPerDayNotAssignedSubtitle",
                    R.string.title_plan_not_available_details
                )
        }
    }

    private fun setupViewForPlan() {
        // An empty weekId sends no request and hides the list.
        if (weekId.isNotEmpty()) {
            viewModel.getData(weekId, index, width)
            requireView().findViewById<RecyclerView>(R.id.rv_home).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_home).visibility = View.GONE
        }
    }

    override fun getBundleArguments() {
        arguments?.let {
            index = it.getInt("index", 0)
            weekId = it.getString("weekId", "")
            planAvailable = it.getBoolean("show_plan_details", true)
        }
    }

    private fun setLiveDataListeners() {
        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed, not
        // when the fragment is.
        viewModel.homeLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            if (it.isSuccessful && it.data() != null) {
                requireView().findViewById<RecyclerView>(R.id.rv_home).visibility = View.VISIBLE
                val sourceList = it.data()
                // Cached tracker data replaces the first ActivitiesCell's activities only when the
                // calories add up to more than zero, with null rawValue counted as 0. For example,
                // [120.0, null, 30.0] sums to 150, so the cell gets the cache. An all-null or
                // all-zero cache leaves the freshly built cell as it is.
                val fitnessData =
                    sharedViewModel.getTrackerActivityData(viewModel.dayDate)
                val totalCalorie = fitnessData.sumOf { activity -> activity.rawValue ?: 0.0 }
                if (totalCalorie > 0.0) {
                    sourceList.firstOrNull { item -> item is ActivitiesCell }
                        ?.let { source -> (source as? ActivitiesCell)?.activities = fitnessData }
                }
                adapter?.setData(sourceList.toMutableList())
            } else {
                requireView().findViewById<RecyclerView>(R.id.rv_home).visibility = View.GONE
            }
        }
        viewModel.bmrLiveData.observe(viewLifecycleOwner) {
        }
        viewModel.dotsListLiveData.observe(viewLifecycleOwner) {
            // Stored per page index so the hosting activity can show the dots for this day.
            sharedViewModel.setDotsList(index, it.toMutableList())
        }

        viewModel.mActivityData.observe(viewLifecycleOwner, EventObserver {
            if (it != null) {
                // The result is cached for this day before the visible cell is updated, so a later
                // rebuild of the list can reuse it.
                sharedViewModel.setTrackerActivityData(viewModel.dayDate, it)
                // updates the first activities cell while looking up its position
                val position = adapter?.items?.indexOfFirst { item ->
                    if (item is ActivitiesCell) {
                        item.activities = it
                        true
                    } else {
                        false
                    }
                }
                position?.let { index ->
                    adapter?.notifyItemChanged(index, it)
                }
            }
        })
        viewModel.mTrackerRefreshedLive.observe(viewLifecycleOwner, EventObserver {
            // Stores this day's sync time, which checkTrackerRefreshRequired compares against the
            // configured interval.
            sharedViewModel.setTrackerSyncTime(viewModel.dayDate)
        })
    }

    /**
     * Creates a vertical list whose adapter reports cell clicks and workout clicks back to this
     * fragment.
     */
    fun setAdapter() {
        adapter = HomeCardAdapter(this, this)
        requireView().findViewById<RecyclerView>(R.id.rv_home).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_home).adapter = adapter

        // onChanged fires for whole-data-set notifications, not for item notifications such as the
        // notifyItemChanged above. So a full list refresh can start a tracker sync, but the sync's
        // own item update cannot.
        adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // The sync only starts while resumed. onResume runs the same check when the
                // fragment comes back.
                if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                    checkTrackerRefreshRequired()
                }
            }
        })
    }

    override fun openOnBoardingClick() {
        AnalyticsUtils.logEvent("onboarding_started")
        HubSpotManager.logHubSpotEvent("client_onboarding_started")
        // onActivityResult matches request code 43981 to re-check onboarding.
        startActivityForResult(
            Intent(activity, OnBoardingActivity::class.java),
            43981
        )
    }

    override fun exploreMealPlanClick() {
        (activity as? HomeActivity)?.let {
            // The nutrition explore screen opens through the deep-link navigator, and only when
            // the host is a HomeActivity.
            DeepLinkNavigator.navigateToDeepLinkDestination(DeepLinkNavigator.getDeepLinkFor("explore/nutrition"), it)
        }
    }

    /**
     * Routes each cell type to its screen. Cell types not listed here do nothing on click.
     */
    override fun onCellClick(cell: Cell) {
        when (cell) {
            is NutritionCell -> {
                activity?.let {
                    activity?.let { activity ->
                        Intent(it, NutritionDayActivity::class.java).run {
                            // The detail screen gets the day's index, week document path, day id,
                            // meal id and date from the view model.
                            putExtra("dayIndex", viewModel.dayIndex)
                            putExtra("weekDocReference", viewModel.weekDocReference?.path)
                            putExtra("dayId", viewModel.dayId)
                            putExtra("nutritionId", cell.meals?.meals?.id)
                            putExtra("selectedDate", viewModel.dayDate)
                            activity.startActivity(this)
                        }
                    }
                    activity?.overridePendingTransition(
                        R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left
                    )
                }
            }
            is WaterCell -> {
                activity?.let {
                    Intent(it, WaterDetailActivity().javaClass).run {
                        putExtra("selectedDate", viewModel.selectedDate)
                        putExtra("weekId", weekId)
                        startActivity(this)
                    }
                    activity?.overridePendingTransition(
                        R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left
                    )
                }
            }
            is ActivitiesCell -> {
                // The Google Fit permission request is made on the parent fragment, so the dialog
                // appears only when a parent exists.
                parentFragment?.let {
                    showFitnessApiChoiceDialog(it)
                }
            }
            is SessionHomeCell -> {
                Intent(requireActivity(), LiveSessionActivity::class.java).run {
                    putExtra(
                       "booking_available", true
                    )
                    putExtra(
                        "booking_id", cell.bookingId
                    )
                    startActivity(this)
                }
                // Right after the live session opens, checks whether the session has already ended
                // and, if so, rebuilds the list.
                validateLiveSessionTile(cell)
            }
        }
    }

    /**
     * Adds cell.duration to the session start through CalendarExtension.addField with
     * Calendar.MINUTE. It rebuilds the home list only when the current time is past that end. For
     * example, a session starting at 10:00 with duration 45 rebuilds at 10:46 but not at 10:30.
     */
    private fun validateLiveSessionTile(cell: SessionHomeCell) {
        val validUpto = Calendar.getInstance()
        validUpto.time = cell.date.toDate()
        CalendarExtension.addField(validUpto, Calendar.MINUTE, cell.duration)

        if (Calendar.getInstance().after(validUpto)) {
            viewModel.createHomeLayoutList()
        }
    }

    /**
     * it is the parent fragment. The Google Fit and Fitbit options use preference flags, and each
     * option's action runs its own connect path. Cancel has an empty action.
     */
    private fun showFitnessApiChoiceDialog(it: Fragment) {
        AppTrackerPopup.setTitle(getString(com.seltafen.fitness.ui.R.string.connectWearableAlertTitle))
            .setMessage(getString(com.seltafen.fitness.ui.R.string.connectWearableAlertDesc))
            .isCancellable()
            .setGoogleFitListener(appPreference.isGoogleFitEnabled) {
                GoogleFitApiManager.requestPermissions(it)
            }
            .setFitbitListener(appPreference.isFitbitEnabled) {
                // FitbitResultActivity is started with feedback=true before browser authorization
                // starts from the parent's activity.
                val intent = Intent(requireActivity(), FitbitResultActivity::class.java)
                intent.putExtra("feedback", true)
                startActivity(intent)
                FitBitApiManager.startAuthorizationFlowInBrowser(it.requireActivity())
            }
            .setEndActionText(getString(com.seltafen.fitness.ui.R.string.cancel)) {}
            .show(childFragmentManager)
    }

    /**
     * Picks the sync call by the cell's tracker. A null tracker, or any value other than FITBIT or
     * GOOGLE_FIT, loads nothing.
     */
    override fun loadActivityData(cell: Cell) {
        if (cell is ActivitiesCell) {
            cell.tracker?.let {
                if (it == FitnessTracker.FITBIT) {
                    viewModel.getFitBitHomeData(cell)
                }
                if (it == FitnessTracker.GOOGLE_FIT) {
                    viewModel.syncGoogleFitData(cell)
                }

            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Retry repeats the original request with the stored weekId, index and width.
            com.dgates.app.R.id.btn_retry -> viewModel.getData(weekId, index, width)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is checked. The onboarding state is re-read whatever resultCode
        // the activity returned.
        if (requestCode == 43981) {
            checkOnBoardingStatusResult()
        }
    }


    private fun checkOnBoardingStatusResult() {
        // rebuild the home list only when macros feature is on and bmr is set
        if (TrainerRepository.getTrainer()?.trainer?.features?.macros == true && TrainerRepository.getTrainer()?.trainer?.bmr != null) {
            // The user must also have finished onboarding and have an onboardingResponseMap before
            // the list is rebuilt.
            val userWrap = UserRepository.getCurrentUser()?.user
            if (userWrap != null && userWrap.isOnboardingComplete) {
                UserRepository.getCurrentUser()?.user?.onboardingResponseMap?.let {
                    viewModel.createHomeLayoutList()
                }
            }
        }
    }

    /**
     * Minutes since the last sync come from integer division of milliseconds by 60000. The limit
     * is periodic_sync_minutes from the app config, or 60 when it is missing.
     */
    private fun checkTrackerRefreshRequired() {
        val lastSync = sharedViewModel.getTrackerSyncTime(viewModel.dayDate)
        var difference = 0L
        if (lastSync != null) {
            // For example, 3,599,000 ms truncates to 59 minutes, which is below 60, so no sync. At
            // 3,600,000 ms the difference reaches 60 and a sync starts.
            difference = (Calendar.getInstance().timeInMillis - lastSync.timeInMillis) / 60000
        }
        // A day with no recorded sync always syncs.
        if (lastSync == null || difference >= (ConfigRepository.getAppConfig()?.fitnessTrackerInfo?.periodic_sync_minutes
                ?: 60)
        ) {
            // Only the first ActivitiesCell is synced. With no adapter or no such cell, nothing
            // happens.
            val activity =
                adapter?.items?.filterIsInstance<ActivitiesCell>()?.getOrNull(0)
            activity?.let {
                loadActivityData(it)
            }
        }
    }

    /**
     * Handled on the main thread. The two event checks are independent ifs, so a single event
     * reaches each check that matches its type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveFitnessEvent(event: BaseEventClass) {
        if (event is FitnessEvent) {
            // A fitness event rebuilds the list and updates the profile's wearables with the
            // event's tracker.
            viewModel.createHomeLayoutList()
            viewModel.updateProfileWearables(event.tracker)
        }
        if (event is HomeTabEvent) {
            // re-check whether the first live session tile has ended and rebuild the home list if so
            val tiles = adapter?.items?.filterIsInstance<SessionHomeCell>()
            if (!tiles.isNullOrEmpty()) {
                validateLiveSessionTile(tiles[0])
            }
        }
    }

    override fun onWorkoutSelected(workoutModel: WorkoutModel) {
        Intent(requireActivity(), WorkoutDetailActivity::class.java).run {
            // The workout is sent as a Parcelable, along with its id and type. workoutSource is
            // added only when the workout has one, and the launch source is always SCHEDULE.
            putExtra("workoutData", workoutModel.workout as Parcelable)
            putExtra("selectedDate", viewModel.selectedDate)
            putExtra("dayId", viewModel.dayId)
            putExtra("workoutId", workoutModel.workout?.id)
            putExtra("workout_type", workoutModel.workout?.type)
            workoutModel.workout?.source?.let {
                putExtra("workoutSource", it)
            }
            putExtra("workoutLaunchSource", WorkoutSource.SCHEDULE.value)
            startActivity(this)
        }
        activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    /**
     * Lists the main workout first, then each alternative, each wrapped in a new WorkoutCell.
     */
    override fun onViewMore(cell: WorkoutCell) {
        val workouts = arrayListOf<WorkoutCell>()
        workouts.add(WorkoutCell(cell.workout))
        cell.altWorkouts?.forEach {
            workouts.add(WorkoutCell(it))
        }
        val workout = cell.workout.workout
        // The main workout is left out only for the TILE button type, and only when it has a
        // localized alternate name or is a single video. For example, a main workout with two
        // alternatives gives three cells, or just the two alternatives in that case.
        if (workout?.altNameLocalized != null || workout?.isSingleVideo == true) {
            if (cell.woMainButtonType == WoMainButtonType.TILE)
                workouts.removeAt(0)
        }
        Intent(requireActivity(), WorkoutListActivity::class.java).run {
            putExtra("key_workout_cells", workouts)
            putExtra("selectedDate", viewModel.selectedDate)
            putExtra("dayId", viewModel.dayId)
            putExtra("bundleTitle", viewModel.titleString)
            startActivity(this)
        }
        activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    private fun launchExplore() {
        // Replaces the content container with the explore pager and clears the back stack. It then
        // selects the explore item so the bottom navigation matches.
        startWithClearBackStack(
            requireActivity() as BaseActivity<*>,
            R.id.fl_content,
            HomeExplorePagerFragment.newInstance()
        )
        (requireActivity() as? HomeActivity)?.setBottomNavigationItem(R.id.launcher_explore)
    }

    /**
     * WORKOUT and WORKOUT_FUTURE always open explore. Any other redirection asks sharedViewModel
     * for the program selector when quick schedule is enabled, and opens explore otherwise.
     */
    override fun onWorkoutRedirect(redirection: WO_REDIRECTION) {
        when (redirection) {
            WO_REDIRECTION.WORKOUT, WO_REDIRECTION.WORKOUT_FUTURE -> {
                launchExplore()
            }
            else -> {
                if (sharedViewModel.isQuickScheduleEnabled())
                    sharedViewModel.checkForProgramSelector(false, true)
                else
                    launchExplore()
            }
        }
    }
}
