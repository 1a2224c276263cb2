/*
 * Shows the detail screen for a cardio workout. It fills a list with the cells passed to
 * onGetWorkoutDetailResponse, labels the start button and tick icon from the progress percentage,
 * and stacks a live cardio screen or a mark-complete screen over the workout_details container. A
 * start tap checks whether Google Fit or Fitbit is both enabled and connected, and may show a
 * wearable dialog first. Choosing to connect opens the connected-apps screen and sets a flag, so a
 * later FitnessEvent from the event bus re-runs the start check. The bus subscription lasts from
 * onViewCreated to onDestroy; the back-stack listener is added in viewInitialization and removed
 * in onDestroyView.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailHeaderCell
import com.seltafen.fitness.modules.workout.view.AbstractWorkoutDetailFragment
import com.seltafen.fitness.support.common.BaseEventClass
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.extension.hideKeyboard
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.data.FitnessEvent
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.enums.DownloadableFile
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.workout.LiveCardioFragment
import com.seltafen.fitness.ui.workout.WearableDialogFragment
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.WorkoutDetailAdapter
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.OnTabSelectListener
import com.seltafen.fitness.ui.workout.workoutmarkcomplete.WorkoutMarkCompleteFragment
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreTabType
import com.seltafen.repository.data.Workout
import com.seltafen.repository.db.entities.DwWorkoutWithDwExercise
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.prefs.AppPreference
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class CardioDetailHomeFragment : AbstractWorkoutDetailFragment(),
    WorkoutDetailAdapter.ButtonClickListener,
    View.OnClickListener, FragmentNavigation, OnTabSelectListener,
    WearableDialogFragment.OnInteractionListener {
    /**
     * Set only by onWearableConnect and cleared by onWearableConnectEvent. A FitnessEvent restarts
     * the start flow only while this is true, so events that arrive without a connect request are
     * ignored.
     */
    var listeningTrackerConnection = false

    companion object {
        /**
         * Stores the workout under "workoutData" and the date under "selectedDate". This class
         * reads "selectedDate" itself, for the date label in viewInitialization.
         */
        fun newInstance(workout: Workout?, selectedDate: String): CardioDetailHomeFragment {
            val fragment = CardioDetailHomeFragment()
            val bundle = Bundle()
            bundle.putParcelable("workoutData", workout)
            bundle.putString("selectedDate", selectedDate)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val appPreference: AppPreference by inject()
    private lateinit var rvWorkoutDetail: RecyclerView
    private lateinit var tbWorkoutToolbar: Toolbar
    private lateinit var btStartWorkoutButton: Button
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before this fragment's onViewCreated and viewInitialization run.
        isCardio = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unsubscribe in onDestroy, not onDestroyView, so the subscription lasts
        // through the whole fragment lifetime.
        FitnessEventBus.subscribe(this)
    }

    override fun onDestroyView() {
        // The listener lambda touches this fragment's view and activity. Removing it keeps the
        // activity's fragment manager from calling it once the view is gone.
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
        backStackListener = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        FitnessEventBus.unSubscribe(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reacts only to a successful Google Fit setup result. The status is checked again before
        // the event is posted, and onWearableConnectEvent handles that event.
        if (requestCode == GoogleFitApi.GOOGLE_FIT_SETUP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (GoogleFitApi.checkGoogleFitStatus(requireContext())) {
                FitnessEventBus.postEvent(FitnessEvent(FitnessTracker.GOOGLE_FIT))
            }
        }
    }

    override fun onCellClick(cell: Cell) {
        // A tap on the header cell closes the whole activity rather than popping a fragment.
        if (cell is WorkoutDetailHeaderCell) {
            activity?.finish()
        }
    }

    override fun startWorkoutDownload(downloadList: java.util.ArrayList<DownloadableFile>) {

    }

    override fun startWorkoutDownload(workoutWithExercise: DwWorkoutWithDwExercise) {
        TODO("Not yet implemented")
    }

    /**
     * Starts Google Fit recording before showing LiveCardioFragment in the workout_details
     * container, built from the view model's workout and dayId.
     */
    private fun startCardioProgress() {
        GoogleFitApi.startWorkoutRecording(requireActivity())
        addFragments(
            requireActivity() as BaseActivity<*>,
            LiveCardioFragment.newInstance(
                viewModel.workout,
                viewModel.dayId
            ), R.id.workout_details, true, true, false, true
        )
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_workout_cardio_detail_home
    }

    override fun viewInitialization(view: View) {
        rvWorkoutDetail = view.findViewById(com.dgates.app.R.id.rvWorkoutDetail)
        tbWorkoutToolbar = view.findViewById(R.id.tbWorkoutDetail)
        btStartWorkoutButton = view.findViewById(R.id.button)
        // Starts as "restart" until onGetWorkoutDetailResponse relabels it from the real progress.
        btStartWorkoutButton.text =
            getString(com.seltafen.fitness.ui.R.string.restart)

        // If the arguments lack "selectedDate", a null is passed to the date formatter.
        requireView().findViewById<AppCompatTextView>(R.id.tvDateText).text = DateHelper.getFormattedDate(
            arguments?.getString("selectedDate"),
            getString(R.string.today),
            getString(R.string.yesterday)
        )

        btStartWorkoutButton.setOnClickListener(this)
        rvWorkoutDetail.addOnScrollListener(scrollListener)

        requireView().findViewById<AppCompatImageView>(R.id.ivBackButton).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.ivMarkComplete).setOnClickListener(this)

        setToolbarOptionMenu()

        activity?.apply {
            // When the back stack empties, for example after the live cardio or mark-complete
            // screen is popped, the keyboard is hidden and the status and navigation bars are set
            // up again for this screen.
            backStackListener = FragmentManager.OnBackStackChangedListener {
                if (supportFragmentManager.backStackEntryCount == 0) {
                    (activity as? WorkoutDetailActivity)?.hideKeyboard()
                    initStatusAndNavigationBar()
                }
            }.also { this.supportFragmentManager.addOnBackStackChangedListener(it) }
        }

    }

    private fun setToolbarOptionMenu() {

        tbWorkoutToolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.mark_complete -> {
                    markAsComplete()
                }
            }
            // Returns true for every menu item, so clicks on items other than mark_complete are
            // consumed too.
            true
        }

    }

    private fun markAsComplete() {
        addFragments(
            requireActivity() as BaseActivity<*>,
            WorkoutMarkCompleteFragment.newInstance(
                viewModel.workout,
                HomeDataUtils.WorkoutTypes.CARDIO.value
            ), R.id.workout_details, true, true, false, true
        )
    }

    override fun onGetWorkoutDetailResponse(list: List<Cell>) {
        requireView().findViewById<ProgressBar>(R.id.pbLoader).visibility = View.GONE
        val adapter = WorkoutDetailAdapter(list, this, this)
        rvWorkoutDetail.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rvWorkoutDetail.adapter = adapter
        btStartWorkoutButton.visibility = View.VISIBLE
        // Compares exact values: 0.0 gives "start", 100.0 gives "restart", and anything else, for
        // example 42.5 or 99.9, gives "resume".
        btStartWorkoutButton.text = when (viewModel.currentProgressPercentage) {
            0.0 -> {
                getString(com.seltafen.fitness.ui.R.string.start)
            }
            100.0 -> {
                getString(com.seltafen.fitness.ui.R.string.restart)
            }
            else -> {
                getString(com.seltafen.fitness.ui.R.string.resume)
            }
        }

        // The tick shows as checked only at exactly 100.0. Both zero and partial progress show it
        // unchecked.
        if (viewModel.currentProgressPercentage == 0.0) {
            requireView().findViewById<AppCompatImageView>(R.id.ivMarkComplete)
                .setImageResource(R.drawable.ic_tick_unchecked)
        } else if (viewModel.currentProgressPercentage == 100.0) {
            requireView().findViewById<AppCompatImageView>(R.id.ivMarkComplete)
                .setImageResource(R.drawable.ic_tick_checked)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.ivMarkComplete)
                .setImageResource(R.drawable.ic_tick_unchecked)
        }

        setupBookmarkView()
    }

    private fun setupBookmarkView() {
        UserRepository.currentUser?.run {
            // The bookmark shows only when the workout tab's bookmark flag is exactly true and the
            // explore lock is exactly false. A null from either hides it. With no current user,
            // the whole block is skipped and ivBookmark stays as the layout left it.
            val shouldShowBookmark = (isExploreBookmarkEnabled(
                ExploreTabType.WORKOUT.value
            ) == true
                    && UserRepository.currentUser?.isExploreLocked() == false)
            requireView().findViewById<AppCompatImageView>(R.id.ivBookmark)
                .run {
                    Visibility(shouldShowBookmark, this)
                }
            if (shouldShowBookmark) {
                // Both observers are bound to viewLifecycleOwner, so they stop delivering once the
                // view is destroyed.
                viewModel.mFavoriteLive.observe(viewLifecycleOwner, EventObserver {
                    onFavoriteUpdated()
                })
                AppInfoRepository.observeFavoritesInfo().observe(viewLifecycleOwner) {
                    viewModel.onFavoritesObserved(it)
                }
            }
        }
    }

    private fun onFavoriteUpdated() {
        // The icon depends on isWorkoutFavorite. The toggle handler is attached here, on a
        // favorite update, so the bookmark has no toggle from this class before the first update
        // arrives.
        requireView().findViewById<AppCompatImageView>(R.id.ivBookmark)
            .setImageDrawable(
                if (viewModel.isWorkoutFavorite()) ContextCompat.getDrawable(
                    requireContext(),
                    com.seltafen.fitness.ui.R.drawable.ic_explore_bookmarked_dark
                ) else ContextCompat.getDrawable(
                    requireContext(),
                    com.seltafen.fitness.ui.R.drawable.ic_fav_bookmark
                )
            )
        requireView().findViewById<AppCompatImageView>(R.id.ivBookmark)
            .setSafeOnClickListener { viewModel.toggleBookmark() }
    }

    override fun onError(message: String) {
        showToast(message)
    }


    /**
     * Each branch compares the tapped view's id, and the back and tick views are looked up again
     * on every click.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            btStartWorkoutButton.id -> {
                onCardioStartClicked()
            }
            requireView().findViewById<AppCompatImageView>(R.id.ivBackButton).id -> {
                activity?.finish()
            }
            requireView().findViewById<AppCompatImageView>(R.id.ivMarkComplete).id -> {
                markAsComplete()
            }
        }
    }

    private fun onCardioStartClicked() {
        // A tracker counts as connected only if its preference is on and its live check passes.
        // For example, Fitbit enabled and authorized with Google Fit off leaves only
        // fitbitConnected true.
        val googleFitConnected =
            appPreference.isGoogleFitEnabled && GoogleFitApi.checkGoogleFitStatus(requireContext())
        val fitbitConnected = appPreference.isFitbitEnabled && FitBitApiManager.isAuthorized()
        val wearableConnected = googleFitConnected || fitbitConnected

        if (wearableConnected) {
            if (viewModel.shouldShowWearableDialog()) {
                // Google Fit takes precedence when both trackers are connected. In the Fitbit-only
                // example the dialog receives FITBIT.
                val fitnessTracker = if (googleFitConnected) FitnessTracker.GOOGLE_FIT
                else if (fitbitConnected) FitnessTracker.FITBIT
                else null
                WearableDialogFragment.newInstance(fitnessTracker).show(childFragmentManager, "javaClass")
            } else {
                startCardioProgress()
            }
        } else {
            // With no tracker connected, the dialog gets a null tracker. Otherwise the workout
            // starts directly.
            if (viewModel.shouldShowWearableConnectDialog()) {
                WearableDialogFragment.newInstance(null).show(childFragmentManager, "javaClass")
            } else {
                startCardioProgress()
            }
        }
    }

    override fun onWearableConnect() {
        // Opens the connected-apps destination first, then arms the flag so the connection event
        // that follows re-runs the start check.
        DeepLinkNavigator.navigateToDeepLinkDestination(DeepLinkNavigator.getDeepLinkFor("connected-apps"), activity as BaseActivity<*>)
        listeningTrackerConnection = true
    }

    override fun onWorkoutStart(tracker: FitnessTracker?) {
        // Starting from the dialog takes the same path as a direct start, including Google Fit
        // recording.
        startCardioProgress()
    }

    override fun onWorkoutStop(tracker: FitnessTracker?) {

    }

    override fun onFitbitSync() {}

    override fun onTabSelected(siPosition: Int) {}

    /**
     * Runs on the main thread because the handler may show a dialog or add fragments. It accepts
     * any BaseEventClass and filters for FitnessEvent itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWearableConnectEvent(event: BaseEventClass) {
        if (event is FitnessEvent && listeningTrackerConnection) {
            // The flag is cleared before re-running so that a second event cannot start the flow
            // twice. The re-run checks the connections again and may show the dialog again.
            listeningTrackerConnection = false
            onCardioStartClicked()
        }
    }

    /**
     * canScrollVertically(-1) is false only when the list is at its top. The toolbar is flat there
     * and gets an elevation of 15 once content has scrolled under it. Elevation is set only on
     * Lollipop and later.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val isRecyclerViewScrolled = recyclerView.canScrollVertically(-1)
                if (!isRecyclerViewScrolled) {
                    tbWorkoutToolbar.elevation = 0f
                } else {
                    tbWorkoutToolbar.elevation = 15f
                }
            }
        }
    }
}
