/*
 * Shows one workout's detail screen: a RecyclerView of cells, a start/resume button, a
 * mark-complete tick, a bookmark icon and download controls in a header cell. The cell list
 * arrives through onGetWorkoutDetailResponse. That method fills the adapter, derives the button
 * label and tick icon from the view model's progress, and on the first response per view registers
 * the download-status and favorites observers. Clicks from the adapter, header, tabs and wearable
 * dialog all land in this class and go to private helpers that push child screens into
 * R.id.workout_details. Event bus messages carry download progress and tracker-connection notices
 * back into the view model and the start flow.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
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
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutBannerCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailHeaderCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutUserRepCell
import com.seltafen.fitness.modules.workout.view.AbstractWorkoutDetailFragment
import com.seltafen.fitness.support.common.BaseEventClass
import com.seltafen.fitness.support.common.DownloadFileEvent
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.extension.hideKeyboard
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.data.FitnessEvent
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.enums.DownloadableFile
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.workout.LiveWorkoutFragment
import com.seltafen.fitness.ui.workout.RepWeightEditFragment
import com.seltafen.fitness.ui.workout.SingleVideoFragment
import com.seltafen.fitness.ui.workout.WearableDialogFragment
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.fitness.ui.workout.exercisedetail.ExerciseDetailFragment
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.WorkoutDetailAdapter
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.OnTabSelectListener
import com.seltafen.fitness.ui.workout.workoutmarkcomplete.WorkoutMarkCompleteFragment
import com.seltafen.fitness.upload.DownloadService
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreTabType
import com.seltafen.repository.data.Workout
import com.seltafen.repository.db.entities.DWState
import com.seltafen.repository.db.entities.DwWorkoutWithDwExercise
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.manager.FileDownloadManagerHelper
import com.seltafen.repository.prefs.AppPreference
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

/**
 * Implements several listener interfaces so adapter, header, tab and wearable-dialog callbacks are
 * all handled here; `this` is handed to the adapter for three of them.
 */
class WorkoutDetailHomeFragment : AbstractWorkoutDetailFragment(), WorkoutDetailAdapter.ButtonClickListener,
    View.OnClickListener,
    FragmentNavigation, OnTabSelectListener, WorkoutDetailAdapter.OnHeaderInteraction,
    WearableDialogFragment.OnInteractionListener {
    /**
     * Built in onViewCreated with an empty list, so touching it before the view exists throws;
     * later updates go through updateList and updateHeader.
     */
    lateinit var rvAdapter: WorkoutDetailAdapter
    private lateinit var tbWorkoutToolbar: Toolbar
    private lateinit var btStartWorkoutButton: Button
    private val appPreference: AppPreference by inject()
    /**
     * Set true when the user is sent to the connected-apps screen; the next FitnessEvent clears it
     * and reruns the start flow.
     */
    var listeningTrackerConnection: Boolean = false
    /**
     * Held so onDestroyView can remove it from the activity's fragment manager; without that,
     * every recreated view would add another listener.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    /**
     * This flag and favoritesObserved make observers register once per view; onDestroyView resets
     * both so the next viewLifecycleOwner gets fresh observers.
     */
    private var downloadStatusObserved = false
    private var favoritesObserved = false
    /**
     * Toolbar is flat while the list sits at its top (canScrollVertically(-1) is false) and gets
     * 15f elevation once any content is scrolled under it.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (!recyclerView.canScrollVertically(-1)) {
                tbWorkoutToolbar.elevation = 0f
            } else {
                tbWorkoutToolbar.elevation = 15f
            }
        }
    }

    companion object {

        /**
         * The "selectedDate" string is read back in viewInitialization to build the date label.
         */
        fun newInstance(workout: Workout?, selectedDate: String): WorkoutDetailHomeFragment {
            val bundle = Bundle()
            bundle.putParcelable("workoutData", workout)
            bundle.putString("selectedDate", selectedDate)
            val fragment = WorkoutDetailHomeFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_workout_detail_home
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The trailing lambda receives an exercise card cell and asks for its alternates.
        rvAdapter = WorkoutDetailAdapter(emptyList(), this, this, this) { cell ->
            showExerciseAlternates(cell)
        }
        requireView().findViewById<RecyclerView>(R.id.rvWorkoutDetail).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvWorkoutDetail).adapter = rvAdapter
        // Subscription also happens in onResume, and unsubscription in both onPause and onDestroy.
        FitnessEventBus.subscribe(this)
    }

    override fun onDestroyView() {
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
        backStackListener = null
        downloadStatusObserved = false
        favoritesObserved = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        FitnessEventBus.unSubscribe(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Notifies listeners once Google Fit is available after this request succeeds
        if (requestCode == GoogleFitApi.GOOGLE_FIT_SETUP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (GoogleFitApi.checkGoogleFitStatus(requireContext())) {
                FitnessEventBus.postEvent(FitnessEvent(FitnessTracker.GOOGLE_FIT))
            }
        }
    }

    /**
     * The start button stays hidden here and is shown only after a detail response arrives, so it
     * cannot be tapped before the workout data is loaded.
     */
    override fun viewInitialization(view: View) {
        tbWorkoutToolbar = view.findViewById(R.id.tbWorkoutDetail)
        btStartWorkoutButton = view.findViewById(R.id.button)
        btStartWorkoutButton.visibility = View.GONE
        btStartWorkoutButton.text = getString(com.seltafen.fitness.ui.R.string.start)
        // The selected date is formatted with the localized today and yesterday strings as labels.
        requireView().findViewById<AppCompatTextView>(R.id.tvDateText).text =
            DateHelper.getFormattedDate(
                arguments?.getString("selectedDate"),
                getString(R.string.today), getString(R.string.yesterday)
            )
        requireView().findViewById<RecyclerView>(R.id.rvWorkoutDetail)
            .addOnScrollListener(scrollListener)
        setupListeners()
        setToolbarOptionMenu()
        // When the back stack empties, the status/nav bar of this screen is restored
        val fragmentManager = activity?.supportFragmentManager
        backStackListener = FragmentManager.OnBackStackChangedListener {
            if (fragmentManager?.backStackEntryCount == 0) {
                (activity as? WorkoutDetailActivity)?.let {
                    it.hideKeyboard()
                }
                // layoutInDisplayCutoutMode only exists from API 28 (P), hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity
                        ?.window
                        ?.attributes
                        ?.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
                initStatusAndNavigationBar()
            }
        }
        // Registered on the activity's fragment manager, not the child manager, so it sees every
        // screen pushed into R.id.workout_details.
        backStackListener?.let { fragmentManager?.addOnBackStackChangedListener(it) }
    }

    /**
     * To set listeners on the views
     */
    private fun setupListeners() {
        requireView().findViewById<AppCompatImageView>(R.id.ivBackButton).setOnClickListener(this)
        btStartWorkoutButton.setOnClickListener(this)
    }

    /**
     * Toolbar Option Menu item
     */
    private fun setToolbarOptionMenu() {
        requireView().findViewById<AppCompatImageView>(R.id.ivMarkComplete)
            .setOnClickListener {
                markAsComplete()                    //onclick for mark complete button
            }
    }
    /**
     * Alternates are fetched by group and exercise index; an empty result only shows a toast,
     * otherwise the list is copied into an ArrayList and the fragment is shown in
     * parentFragmentManager, tagged with its class name.
     */
    private fun showExerciseAlternates(cell: WorkoutDetailCardExerciseCell) {
        viewModel.getAlternateExercises(cell.groupIndex, cell.exerciseIndex) {
            if (it.isNotEmpty()) {
                AlternateExercisesFragment.instance(ArrayList(it))
                    .show(
                        parentFragmentManager,
                        AlternateExercisesFragment::class.java.simpleName
                    )
            } else {
                showToast("No alternates found!")
            }
        }
    }
    /**
     * Exercise cards open the exercise detail, rep cells open the rep/weight editor with their
     * group position, and any other cell type is ignored.
     */
    override fun onCellClick(cell: Cell) {
        when (cell) {
            is WorkoutDetailCardExerciseCell -> {
                startExerciseDetail(cell.exerciseRef)
            }
            is WorkoutUserRepCell -> {
                startEditDetails(cell.exerciseRef, cell.groupIndex, cell.exIndexInGroup)
            }
        }
    }

    /**
     * Only START, PARTIAL or FAILED status starts fetching download URLs and shows the loader; any
     * other state, or a null status, makes the tap do nothing. Offline taps show the no-internet
     * message through onError.
     */
    private fun onHeaderDownloadClicked(cell: WorkoutDetailHeaderCell) {
        if (viewModel.isConnected()) {
            val status = cell.workoutDownloadStatus?.first
            if (status == DWState.START || status == DWState.PARTIAL ||
                status == DWState.FAILED
            ) {
                viewModel.getWorkoutDownloadUrls()
                showLoading(true)
            }
        } else {
            onError(getString(com.seltafen.fitness.ui.R.string.noInternetDescription))
        }
    }


    override fun startWorkoutDownload(workoutWithExercise: DwWorkoutWithDwExercise) {
        FileDownloadManagerHelper.getInstance()?.startDownload(workoutWithExercise)
    }

    /**
     * Hides the loader shown in onHeaderDownloadClicked, then starts DownloadService as a
     * foreground service with the file list under the "fileToDownload" extra, using the
     * application context.
     */
    override fun startWorkoutDownload(downloadList: ArrayList<DownloadableFile>) {
        showLoading(false)
        dumpError("Starting service")
        val startServiceIntent = Intent(
            requireActivity().applicationContext,
            DownloadService::class.java
        )
        startServiceIntent.putParcelableArrayListExtra(
            "fileToDownload",
            downloadList
        )
        ContextCompat.startForegroundService(
            requireActivity().applicationContext,
            startServiceIntent
        )
    }

    /**
     * Passes the workout, day id and exercise position so the editor can locate the exercise
     * inside its group.
     */
    private fun startEditDetails(exerciseRef: String, groupIndex: Int, exerciseIndexInGroup: Int) {
        addFragments(
            requireActivity() as BaseActivity<*>,
            RepWeightEditFragment.instance(
                viewModel.workoutData, viewModel.dayId, exerciseRef,
                groupIndex, exerciseIndexInGroup
            ),
            R.id.workout_details, addToBackStack = true, animation = true,
            addFragment = true
        )
    }

    /**
     * Starting Exercise Detail Screen
     */
    private fun startExerciseDetail(exerciseRef: String) {
        addFragments(
            requireActivity() as BaseActivity<*>,
            ExerciseDetailFragment.newInstance(exerciseRef),
            R.id.workout_details, addToBackStack = true, animation = true,
            addFragment = true
        )
    }

    /**
     * Starting Live Workout Detail Screen
     */
    private fun startWorkoutProgress() {
        // Google Fit recording starts before any branch, even when no exercise is found. Non-empty
        // groups win over the single-video flag: the theme comes from the trainer's lightWo
        // setting (a missing config gives the base theme) and the live screen is added. A
        // single-video workout replaces the current fragment without animation, and anything else
        // only shows a toast.
        GoogleFitApi.startWorkoutRecording(requireActivity())
        if (viewModel.workout.wOGroups.isNullOrEmpty().not()) {
            val isLight = TrainerRepository.getTrainer()?.trainer?.workoutConfig?.lightWo == true
            if (isLight) {
                activity?.setTheme(R.style.WorkoutLightTheme)
            } else {
                activity?.setTheme(R.style.WorkoutBaseTheme)
            }
            addFragments(
                requireActivity() as BaseActivity<*>,
                LiveWorkoutFragment.newInstance(viewModel.workout, viewModel.dayId),
                R.id.workout_details, addToBackStack = true, animation = true,
                addFragment = true
            )
        } else if (viewModel.workout.isSingleVideo == true) {
            addFragments(
                requireActivity() as BaseActivity<*>,
                SingleVideoFragment.newInstance(viewModel.workout, viewModel.dayId),
                R.id.workout_details, addToBackStack = true, animation = false,
                replaceFragment = true
            )
        } else {
            showToast(getString(com.seltafen.fitness.ui.R.string.no_exercise_found))
        }
    }

    /**
     * Mark as Complete Screen
     */
    private fun markAsComplete() {
        // Passes the WORKOUT type value so the completion screen knows which kind of item it is
        // marking.
        addFragments(
            requireActivity() as BaseActivity<*>,
            WorkoutMarkCompleteFragment.newInstance(viewModel.workout, HomeDataUtils.WorkoutTypes.WORKOUT.value),
            R.id.workout_details, addToBackStack = true, animation = true,
            addFragment = true
        )
    }

    /**
     * Hides the initial loader before the list is replaced.
     */
    override fun onGetWorkoutDetailResponse(list: List<Cell>) {
        requireView().findViewById<ProgressBar>(R.id.pbLoader).visibility = View.GONE
        rvAdapter.updateList(list)
        if (viewModel.workout.isSingleVideo == true) {
            // For single-video workouts, an 80dp bottom padding with clipToPadding off lets
            // content scroll through the padded area instead of being clipped.
            requireView().findViewById<RecyclerView>(R.id.rvWorkoutDetail).clipToPadding = false
            requireView().findViewById<RecyclerView>(R.id.rvWorkoutDetail).setPadding(
                0, 0, 0,
                resources.getDimensionPixelOffset(com.seltafen.fitness.ui.R.dimen.dimen_80)
            )
        }
        // The button is shown here; when the first WorkoutBannerCell reports noMedia, Visibility
        // is then called with false for it.
        btStartWorkoutButton.visibility = View.VISIBLE
        val bannerCell = list.filterIsInstance<WorkoutBannerCell>().firstOrNull()
        if (bannerCell?.noMedia == true) {
            Visibility(false, btStartWorkoutButton)
        }
        // Matches the progress exactly: 0.0 gives Start, 100.0 gives Restart and any other value,
        // e.g. 42.5 or 99.99, gives Resume.
        btStartWorkoutButton.text = when (viewModel.currentProgressPercentage) {
            0.0 -> getString(com.seltafen.fitness.ui.R.string.start)
            100.0 -> getString(com.seltafen.fitness.ui.R.string.restart)
            else -> getString(com.seltafen.fitness.ui.R.string.resume)
        }
        // The tick shows as checked only at exactly 100.0; every other value shows it unchecked.
        when (viewModel.currentProgressPercentage) {
            0.0 -> {
                requireView().findViewById<AppCompatImageView>(R.id.ivMarkComplete).setImageResource(R.drawable.ic_tick_unchecked)
            }
            100.0 -> {
                requireView().findViewById<AppCompatImageView>(R.id.ivMarkComplete)
                    .setImageResource(R.drawable.ic_tick_checked)
            }
            else -> {
                requireView().findViewById<AppCompatImageView>(R.id.ivMarkComplete).setImageResource(R.drawable.ic_tick_unchecked)
            }
        }
        setupBookmarkView()

        // Observers are registered once per view, on the first detail response.
        if (!downloadStatusObserved) {
            downloadStatusObserved = true
            observeWorkoutDownloadStatus()
        }
    }

    /**
     * Every observer here is bound to viewLifecycleOwner, so all are dropped with the view; a null
     * loadDataLD value counts as not loading.
     */
    private fun observeWorkoutDownloadStatus() {
        viewModel.loading.observe(viewLifecycleOwner, EventObserver {
            showLoading(it)
        })
        viewModel.readWorkoutDownloadStatus().observe(viewLifecycleOwner) {
            // Header status is touched only when config downloads are allowed. If the stored
            // status maps to null and downloads are allowed, the header gets Pair(START, 0), which
            // onHeaderDownloadClicked accepts as a startable state; otherwise it gets null.
            if (viewModel.isConfigDownloadAllowed()) {
                val status = viewModel.getWorkoutDownloadStatusExt(it)
                    ?: if (viewModel.isDownloadAllowed()) {
                        Pair(DWState.START, 0)
                    } else null
                val headerCell =
                    rvAdapter.items.filterIsInstance<WorkoutDetailHeaderCell>().firstOrNull()
                // Only the first header cell in the adapter is updated, and nothing happens if the
                // list has none yet.
                headerCell?.let { cell ->
                    cell.workoutDownloadStatus = status
                    rvAdapter.updateHeader(cell)
                }
            }
        }
        viewModel.loadDataLD.observe(viewLifecycleOwner, { isLoading ->
            this.showLoading(isLoading == true)
        })

    }


    /**
     * Without a current user nothing is shown or observed. The icon is visible only when workout
     * bookmarks are enabled and the explore lock reads exactly false; a null lock hides it.
     */
    private fun setupBookmarkView() {
        UserRepository.getCurrentUser()?.let { currentUser ->
            val isFavoriteBtnVisible =
                currentUser.isExploreBookmarkEnabled(ExploreTabType.WORKOUT.value) == true
                        && UserRepository.getCurrentUser()?.isExploreLocked() == false
            Visibility(isFavoriteBtnVisible, requireView().findViewById<AppCompatImageView>(R.id.ivBookmark))
            // Favorites observers register only while the icon is visible and at most once per
            // view.
            if (isFavoriteBtnVisible && !favoritesObserved) {
                favoritesObserved = true
                // Favorites info from the repository is forwarded to the view model, which then
                // fires mFavoriteLive, and that refreshes the icon.
                viewModel.mFavoriteLive.observe(viewLifecycleOwner, EventObserver {
                    onFavoriteUpdated()
                })
                AppInfoRepository.observeFavoritesInfo().observe(viewLifecycleOwner) {
                    viewModel.onFavoritesObserved(it)
                }
            }
        }
    }

    /**
     * The icon follows isWorkoutFavorite. The click listener is set here and nowhere else, so the
     * bookmark stays inert until the first favorite update.
     */
    private fun onFavoriteUpdated() {
        requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).setImageDrawable(
            if (viewModel.isWorkoutFavorite()) ContextCompat.getDrawable(
                requireContext(),
                com.seltafen.fitness.ui.R.drawable.ic_explore_bookmarked_dark
            ) else ContextCompat.getDrawable(
                requireContext(),
                com.seltafen.fitness.ui.R.drawable.ic_fav_bookmark
            )
        )
        requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).setSafeOnClickListener {
            viewModel.toggleBookmark()
        }
    }

    override fun onError(message: String) {
        showToast(message)
    }

    /**
     * Matches by view id; a null view matches neither branch. The back button finishes the whole
     * activity rather than popping a fragment.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            btStartWorkoutButton.id -> {
                onWorkoutStartClicked()
            }
            requireView().findViewById<AppCompatImageView>(R.id.ivBackButton).id -> {
                activity?.finish()
            }
        }
    }

    /**
     * A tracker counts only when its preference is on and it is actually connected or authorized.
     * Example: Google Fit enabled but not connected and Fitbit authorized gives FITBIT as the
     * dialog's tracker. With no tracker, the connect dialog is shown with null when allowed;
     * otherwise the workout starts directly.
     */
    private fun onWorkoutStartClicked() {
        val isGoogleFitEnabled =
                    if (!appPreference.isGoogleFitEnabled) {
                        false
                    } else {
                        GoogleFitApi.checkGoogleFitStatus(requireContext())
                    }
        val isFitbitEnabled =
                    if (!appPreference.isFitbitEnabled) {
                        false
                    } else {
                        FitBitApiManager.isAuthorized()
                    }

        if (isGoogleFitEnabled || isFitbitEnabled) {
            if (viewModel.shouldShowWearableDialog()) {
                val tracker = if (isGoogleFitEnabled) FitnessTracker.GOOGLE_FIT else if (isFitbitEnabled) FitnessTracker.FITBIT else null
                // The dialog reports back through onWorkoutStart or onWearableConnect.
                WearableDialogFragment.newInstance(tracker).show(childFragmentManager, "javaClass")
            } else
                startWorkoutProgress()
        } else {
            if (viewModel.shouldShowWearableConnectDialog()) {
                WearableDialogFragment.newInstance(null).show(childFragmentManager, "javaClass")
            } else
                startWorkoutProgress()
        }
    }



    /**
     * Listen to tab input
     */
    override fun onTabSelected(tabId: Int) {
        // Tab ids other than EXERCISES and REP_N_WEIGHT are ignored.
        if (tabId == OnTabSelectListener.EXERCISES)
            viewModel.requestExerciseList()
        else if (tabId == OnTabSelectListener.REP_N_WEIGHT)
            viewModel.requestRepAndWeightList()
    }

    override fun onResume() {
        super.onResume()
        FitnessEventBus.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        FitnessEventBus.unSubscribe(this)
    }

    /**
     * Takes the shared BaseEventClass type and acts only on DownloadFileEvent, passing it to the
     * view model to refresh the download status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFitnessEvent(event: BaseEventClass) {
        if (event is DownloadFileEvent)
            viewModel.updateWorkoutDownloadStatus(event)
    }

    /**
     * Opens the connected-apps deep link and arms listeningTrackerConnection, so a later
     * FitnessEvent, such as the one posted after Google Fit setup succeeds, resumes the start
     * flow.
     */
    override fun onWearableConnect() {
        DeepLinkNavigator.navigateToDeepLinkDestination(
            DeepLinkNavigator.getDeepLinkFor("connected-apps"),
            activity as BaseActivity<*>
        )
        listeningTrackerConnection = true
    }

    override fun onFitbitSync() {
    }

    /**
     * The tracker argument is not used; the workout starts without rechecking trackers.
     */
    override fun onWorkoutStart(tracker: FitnessTracker?) {
        startWorkoutProgress()
    }

    override fun onWorkoutStop(tracker: FitnessTracker?) {

    }

    /**
     * The flag is cleared before rerunning the start flow, so one connection event triggers at
     * most one retry unless the user picks connect again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWearableConnectEvent(event: BaseEventClass) {
        if (event is FitnessEvent && listeningTrackerConnection) {
            listeningTrackerConnection = false
            onWorkoutStartClicked()
        }
    }

    /**
     * Without a workout id nothing is stopped.
     */
    private fun onWorkoutStopClicked() {
        viewModel.workout.id?.let { FileDownloadManagerHelper.getInstance()?.stopWorkoutSingle(it) }
    }

    /**
     * Deletion runs only on the positive button, and again only when the workout has an id; the
     * negative button just closes the popup.
     */
    private fun onWorkoutDeleteClicked() {
        DialogPopup.builder()
            .setTitle(getString(com.seltafen.fitness.ui.R.string.downloadDeletionTitle))
            .setMessage(getString(com.seltafen.fitness.ui.R.string.downloadDeletionMessage))
            .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.continueButton)) {
                viewModel.workout.id?.let { FileDownloadManagerHelper.getInstance()?.deleteWorkout(it) }
            }
            .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.cancel)) {}
            .build().show(childFragmentManager, "delete_wo")
    }

    /**
     * The download callbacks delegate to private helpers; stop and delete ignore the cell and act
     * on the view model's workout id.
     */
    override fun onDownloadClicked(cell: WorkoutDetailHeaderCell) {
        onHeaderDownloadClicked(cell)
    }

    override fun onDownloadStopClicked(cell: WorkoutDetailHeaderCell) {
        onWorkoutStopClicked()
    }

    override fun onDownloadDeleteClicked(cell: WorkoutDetailHeaderCell) {
        onWorkoutDeleteClicked()
    }
}
