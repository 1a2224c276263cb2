/*
 * Shows the user's profile screen: a header with name, email, photo or initials and plan details,
 * above a list of cells drawn by UserProfileAdapter. The view model delivers the cell list through
 * onGetProfileListResponse, which first refreshes the header from view model and repository state
 * and then replaces the adapter's items. Cell taps come back to setOnCellClick as a section
 * ordinal, which either pushes a fragment into R.id.fl_content, starts an activity, or opens a
 * confirmation dialog. Logout and Fitbit-disconnect results arrive through two observers
 * registered in viewInitialization. An event-bus subscription held from onStart to onStop makes
 * fitness and workout-deletion events rebuild the screen through viewModel.setupView.
 */
package com.seltafen.fitness.ui.userprofile

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.account.FeedbackChannelsDialog
import com.seltafen.fitness.explore.ExploreActivity
import com.seltafen.fitness.modules.profile.enums.ProfileSection
import com.seltafen.fitness.modules.profile.utils.DurationType
import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractUserProfileFragment
import com.seltafen.fitness.modules.profile.viewmodel.UserProfileViewModel
import com.seltafen.fitness.profile.TrainerProfileFragment
import com.seltafen.fitness.reminder.ReminderActivity
import com.seltafen.fitness.support.common.BaseEventClass
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.common.WorkoutDeleteEvent
import com.seltafen.fitness.support.extension.loadCircularImage
import com.seltafen.fitness.support.glide.LocalStorageFile
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.initials
import com.seltafen.fitness.ui.FitbitResultActivity
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.data.FitnessEvent
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.SplashActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.userprofile.aboutTrainer.AboutTrainerFragment
import com.seltafen.fitness.ui.userprofile.adapter.UserProfileAdapter
import com.seltafen.fitness.ui.userprofile.changePassword.ChangePasswordFragment
import com.seltafen.fitness.ui.userprofile.connectedapp.ConnectedAppFragment
import com.seltafen.fitness.ui.userprofile.orderhistory.OrderHistoryFragment
import com.seltafen.fitness.ui.userprofile.profileQuestionnaire.ProfileQuestionnaireFragment
import com.seltafen.fitness.ui.userprofile.trackmeasurements.MeasurementTargetFragment
import com.seltafen.fitness.ui.userprofile.unitsystem.UnitSystemFragment
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.fitness.utils.openAppPageInPlayStore
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreTabType
import com.seltafen.repository.data.FeedbackChannel
import com.seltafen.repository.data.PackPaymentMode
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.data.SubscriptionDurationType
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.manager.FileDownloadManagerHelper
import com.seltafen.repository.util.AnalyticsUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The adapter is built with this fragment as its click listener, so every cell tap ends in
 * setOnCellClick.
 */
class UserProfileFragment : AbstractUserProfileFragment(), UserProfileAdapter.OnCellClickListener, FragmentNavigation {
    private var listenPackChanges = false

    /**
     * Created in viewInitialization; onGetProfileListResponse uses it, so a list delivered before
     * the view is initialized would throw UninitializedPropertyAccessException.
     */
    private lateinit var rvAdapter: UserProfileAdapter
    /**
     * The emitted Resource is not inspected, so any value posted to logoutLiveData leads to the
     * splash screen. CLEAR_TOP removes activities above an existing SplashActivity in the task,
     * and finish() closes the host so Back cannot return to the profile.
     */
    private val logoutObserver = Observer<Resource<Boolean>> {
        val intent = Intent(requireActivity(), SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        requireActivity().finish()
    }
    /**
     * The flag is true when the view model reports that the Fitbit disconnect succeeded. Both
     * outcomes end in a dialog whose only button acknowledges it.
     */
    private val fitBitObserver = EventObserver<Boolean> { isDisConnected ->
        if (isDisConnected) {
            showOkayConfirmationDialog(getString(R.string.fit_bit_disconnected))
        } else {
            showOkayConfirmationDialog(getString(R.string.fit_bit_failed_disconnect))
        }
    }


    /**
     * The int is compared with ProfileSection ordinals in one if/else chain, so callers must pass
     * an ordinal of that same enum; a value matching no branch does nothing. The header image also
     * routes through here with MY_PROFILE.
     */
    override fun setOnCellClick(section: Int) {
        if (section == ProfileSection.MEASUREMENTS.ordinal) {
            AnalyticsUtils.logEvent("me_click_measurement_targets")
            // The cast requires the fragment to be attached to a BaseActivity; a null or other
            // host makes it throw. Every push in this method uses the same argument list and the
            // R.id.fl_content container.
            addFragments(activity as BaseActivity<*>, MeasurementTargetFragment.getInstance(), R.id.fl_content, true, false, true, true, null, false)
        } else if (section == ProfileSection.SETTINGS.ordinal) {
            AnalyticsUtils.logEvent("me_click_unit_system")
            addFragments(activity as BaseActivity<*>, UnitSystemFragment(), R.id.fl_content, true, false, true, true, null, false)
        } else if (section == ProfileSection.MY_PROFILE.ordinal) {
            AnalyticsUtils.logEvent("me_click_my_profile")

            addFragments(activity as BaseActivity<*>, ProfileQuestionnaireFragment.getInstance(), R.id.fl_content, true, false, true, true, null, false)
        } else if (section == ProfileSection.TRAINER_PROFILE.ordinal) {

            AnalyticsUtils.logEvent("me_click_about_trainer")

            // With no trainer loaded nothing opens and the bottom navigation stays visible.
            if (TrainerRepository.getTrainer() != null) {
                (activity as? HomeActivity)?.hideBottomNavigation()
                addFragments(activity as BaseActivity<*>, TrainerProfileFragment(), R.id.fl_content, true, false, true, true, null, false)
            }
        } else if (section == ProfileSection.ASSIGN_TRAINER_PROFILE.ordinal) {
            // Unlike TRAINER_PROFILE, this branch checks for no loaded trainer, keeps the bottom
            // navigation as it is, and logs no event.
            addFragments(activity as BaseActivity<*>, AboutTrainerFragment.getInstance(true), R.id.fl_content, true, false, true, true, null, false)
        } else if (section == ProfileSection.RATE_APP.ordinal) {
            AnalyticsUtils.logEvent("me_click_rate_app")
            // requireActivity() throws when detached, so the null check keeps a late tap from
            // crashing.
            if (activity != null) {
                requireActivity().openAppPageInPlayStore()
            }
        } else if (section == ProfileSection.GOOGLE_FIT.ordinal) {
            checkGoogleFitStatus()
        } else if (section == ProfileSection.FITBIT.ordinal) {
           checkFitBitStatus()
        } else if (section == ProfileSection.CONNECTED_APPS.ordinal) {
            (activity as? HomeActivity)?.hideBottomNavigation()
            addFragments(activity as BaseActivity<*>, ConnectedAppFragment.getInstance(), R.id.fl_content, true, false, true, true, null, false)
        } else if (section == ProfileSection.ORDER_HISTORY.ordinal) {
            addFragments(activity as BaseActivity<*>, OrderHistoryFragment.getInstance(), R.id.fl_content, true, false, true, true, null, false)
        } else if (section == ProfileSection.SHARE.ordinal) {
            AnalyticsUtils.logEvent("me_click_share_app")
            // Sharing happens only when a trainer is loaded; otherwise the tap is only logged.
            TrainerRepository.getTrainer()?.let { trainer ->
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                
                // Get share text with redir link
                val shareText = trainer.trainer.app?.shareText?.let { text ->
                    text.replaceFirst("%link%", trainer.trainer.app?.redir ?: "")
                }
                
                // replaceFirst swaps only the first "%link%", and a null redir removes it. For
                // example, "Try this %link%" with redir "x" becomes "Try this x". If app or
                // shareText is null, the extra is null.
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                sendIntent.type = "text/plain"
                // A null chooser title leaves the system's default heading in place.
                startActivity(Intent.createChooser(sendIntent, null))
            }
        } else if (section == ProfileSection.REMINDER.ordinal) {
            startActivity(Intent(requireActivity(), ReminderActivity::class.java))
        } else if (section == ProfileSection.SUPPORT_CHANNEL.ordinal) {
            // The chat deep link is followed only when the host is a HomeActivity; otherwise only
            // the event is logged.
            AnalyticsUtils.logEvent("click_chat_button")
            (activity as? HomeActivity)?.navigateToDeepLink("fitbud://home/chat")
        } else if (section == ProfileSection.FEEDBACK.ordinal) {
            // The dialog appears only when trainer, trainer wrapper, features, feedBack and
            // channels are all non-null. An empty channel list still opens it.
            TrainerRepository.getTrainer()?.let { trainer ->
                trainer.trainer?.let { trainerWrap ->
                    trainerWrap.features?.let { features ->
                        features.feedBack?.let { feedBack ->
                            feedBack.channels?.let { channels ->
                                val channelList = ArrayList<FeedbackChannel>()
                                // The dialog gets a new ArrayList holding the channels, not the
                                // trainer's own list object.
                                channelList.addAll(channels)
                                // This dialog goes on parentFragmentManager, while the other
                                // dialogs in this class use childFragmentManager.
                                FeedbackChannelsDialog.instance(channelList).show(parentFragmentManager, FeedbackChannelsDialog::class.java.simpleName)
                            }

                        }
                    }
                }
            }
        } else if (section == ProfileSection.EXPLORE_RESOURCE.ordinal) {
            val intent = Intent(requireContext(), ExploreActivity::class.java)
            // The explore screen reads this extra to open on its resources tab.
            intent.putExtra("explore_type", ExploreTabType.RESOURCES.value)
            startActivity(intent)
        } else if (section == ProfileSection.LOGOUT.ordinal) {
            AnalyticsUtils.logEvent("me_click_logout")
            showLogoutPopup()
        } else if (section == ProfileSection.EXPLORE_PLANS.ordinal) {
            AnalyticsUtils.logEvent("explore_plans")
            AnalyticsUtils.logEvent("screen_launched_explore_plans", hashMapOf(
                    "source" to "app"
            ))
            // Two analytics events are logged first, then checkActivePacks opens plan purchase.
            listenPackChanges = true
            checkActivePacks()
        } else if (section == ProfileSection.MANAGE_SUBSCRIPTION.ordinal) {
            (activity as? HomeActivity)?.let { dest ->
                DeepLinkNavigator.navigateToDeepLinkDestination(DeepLinkNavigator.getDeepLinkFor("manage-subscription"), dest)
            }
        } else if (section == ProfileSection.CHANGE_PASSWORD.ordinal) {
            listenPackChanges = true
            (activity as? HomeActivity)?.hideBottomNavigation()
            addFragments(activity as BaseActivity<*>, ChangePasswordFragment.instance(), R.id.fl_content, true, false, true, true, null, false)
        } else if (section == ProfileSection.CLEAR_DATA.ordinal) {
                // Nothing is deleted until the positive button runs onWorkoutDeleteConfirmed. The
                // negative handler is an empty lambda, and the dialog is added under the tag
                // "delete_wo".
                DialogPopup.builder().setTitle(getString(com.seltafen.fitness.ui.R.string.downloadAllDeletionTitle))
                        .setMessage(getString(com.seltafen.fitness.ui.R.string.downloadAllDeletionMessage))
                        .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.continueButton)) { onWorkoutDeleteConfirmed() }
                        .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.cancel)) {}
                        .build().show(childFragmentManager, "delete_wo")
        }
    }

    /**
     * If getInstance() returns null, nothing is deleted. The screen is not refreshed here;
     * receiveFitnessEvent re-runs setupView when a WorkoutDeleteEvent arrives.
     */
    private fun onWorkoutDeleteConfirmed() {
        FileDownloadManagerHelper.getInstance()?.deleteAllWorkouts()
    }


    /**
     * When Fitbit is authorized, the user confirms a disconnect, and its result returns through
     * fitBitDisconnected to fitBitObserver. Otherwise FitbitResultActivity is started before the
     * browser authorization flow is launched.
     */
    private fun checkFitBitStatus() {
            if (FitBitApiManager.isAuthorized()) {
                DialogPopup
                        .setTitle(getString(com.seltafen.fitness.ui.R.string.alert))
                        .setMessage(getString(com.seltafen.fitness.ui.R.string.disconnectDesc, getString(com.seltafen.fitness.ui.R.string.fitbit)))
                        .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.yes)) { viewModel.disconnectFitBit() }
                        .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.no))
                        .show(childFragmentManager)
            } else {
                startActivity(Intent(requireActivity(), FitbitResultActivity::class.java))
                FitBitApiManager.startAuthorizationFlowInBrowser(requireActivity())
            }
    }

    private fun showOkayConfirmationDialog(message: String) {
        // The only button is the negative one, labelled okay, so the dialog can only be
        // acknowledged.
        DialogPopup.setTitle(getString(com.seltafen.fitness.ui.R.string.alert)).setMessage(message)
                .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.okay))
                .show(childFragmentManager)
    }

    /**
     * When Google Fit is not set up, setup starts with GOOGLE_FIT_SETUP_REQUEST_CODE and the
     * result goes back to the host activity. When it is set up, the user is asked to confirm a
     * disconnect.
     */
    private fun checkGoogleFitStatus() {
        if (!GoogleFitApi.checkGoogleFitStatus(requireActivity())) {
            GoogleFitApi.initializedGoogleFit(requireActivity(), GoogleFitApi.GOOGLE_FIT_SETUP_REQUEST_CODE)
        } else {
            DialogPopup
                    .setTitle(getString(com.seltafen.fitness.ui.R.string.alert))
                    .setMessage(getString(com.seltafen.fitness.ui.R.string.disconnectDesc, getString(com.seltafen.fitness.ui.R.string.googleFit)))
                    .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.yes)) { disconnectGoogleFit() }
                    .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.no))
                    .show(childFragmentManager)
        }
    }

    private fun disconnectGoogleFit() {
        // The listener runs asynchronously, possibly after the fragment is detached. getString and
        // childFragmentManager need an attached fragment, hence the isAdded checks below.
        GoogleFitApi.disconnectGoogleFit(requireActivity()).addOnCompleteListener { task ->
            // A dialog is shown only while the fragment is still added; the event is posted
            // either way, so other screens learn of the disconnect.
            if (task.isSuccessful) {
                if (isAdded) DialogPopup.setTitle(getString(com.seltafen.fitness.ui.R.string.alert)).setMessage(getString(com.seltafen.fitness.ui.R.string.google_fit_disconnected))
                        .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.okay)).show(childFragmentManager)
                // While this fragment is started, the event also reaches its own
                // receiveFitnessEvent, which reloads the profile cells.
                FitnessEventBus.postEvent(FitnessEvent(FitnessTracker.GOOGLE_FIT))
            } else if (isAdded) {
                DialogPopup.setTitle(getString(com.seltafen.fitness.ui.R.string.alert)).setMessage(getString(com.seltafen.fitness.ui.R.string.google_fit_failed_disconnect))
                        .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.okay)).show(childFragmentManager)
            }
        }
    }

    private fun openPackActivity() {
        startActivity(Intent(requireActivity(), PlanPurchaseActivity::class.java))
    }

    private fun checkActivePacks() {
        // Only opens plan purchase; nothing is checked before it starts.
        openPackActivity()
    }

    private fun openChatUpdatedFragment() {
        AnalyticsUtils.logEvent("click_chat_button")
        (activity as? HomeActivity)?.setBottomNavigationItem(R.id.launcher_chat)
    }

    private fun featureNotReadyPopup() {
       DialogPopup.setTitle(getString(com.seltafen.fitness.ui.R.string.alert)).setMessage(getString(com.seltafen.fitness.ui.R.string.feature_not_ready)).isCancellable(
        ).setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.okay)).show(childFragmentManager)
    }

    /**
     * Logout starts only from the proceed button; cancel leaves the session as it is.
     */
    private fun showLogoutPopup() {
        DialogPopup.setTitle(getString(R.string.logout)).setMessage(getString(com.seltafen.fitness.ui.R.string.logoutConfirmation)).setPositiveButtonText(
                        getString(com.seltafen.fitness.ui.R.string.proceed)) { logout() }
                .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.cancel))
                .show(childFragmentManager)
    }

    /**
     * The Google Fit disconnect Task is fired without waiting for its result. The screen change
     * comes later, when doUserLogout posts to logoutLiveData and logoutObserver opens the splash
     * screen.
     */
    private fun logout() {
        GoogleFitApi.disconnectGoogleFit(requireContext())
        viewModel.doUserLogout()
        AnalyticsUtils.logEvent("logged out")
    }

    /**
     * super runs first, so the base class's setup comes before the list is built. The adapter
     * starts empty until onGetProfileListResponse fills it. Both observers are tied to
     * viewLifecycleOwner, so they are removed with the view and registered again each time a view
     * is created.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (getActivity() as? HomeActivity)?.changeBottomNavigationAppearance(R.id.launcher_profile)
      setBackgroundColor()
        // init cells
        rvAdapter = UserProfileAdapter(emptyList(), this)
        // The RecyclerView lookup is nullable; if the id is missing, the adapter exists but is
        // never attached.
        requireView().findViewById<RecyclerView?>(R.id.rvUserDetails)?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView?>(R.id.rvUserDetails)?.adapter = rvAdapter
        viewModel.logoutLiveData.observe(viewLifecycleOwner, logoutObserver)
        viewModel.fitBitDisconnected.observe(viewLifecycleOwner, fitBitObserver)
    }

    /**
     * Runs on every list delivery, including reloads after bus events, so screen_view is logged
     * each time as well.
     */
    override fun onGetProfileListResponse(list: List<Cell>) {
        // Update the header UI
        updateHeaderDetails(viewModel.getHeaderDetails())

        // Update rest of the components
        AnalyticsUtils.logEvent("screen_view", hashMapOf(
                "screen_name" to "profile_screen"))
        rvAdapter.setItems(list)
        // setItems is followed by a full rebind because the adapter is not told which cells
        // changed.
        rvAdapter.notifyDataSetChanged()
    }

    override fun onError(errorMessage: String) {
        // Errors appear only as a long toast; the header and list keep their previous contents.
        showLongToast(errorMessage)
    }

    /**
     * The active-plan block is shown for any state except Expired and ShouldPurchase. In those two
     * states it is still shown if the current user has a non-empty aplan; null and empty aplan
     * both show no_active_plan instead. For example, an Expired state with aplan filled in still
     * shows the active-plan block.
     */
    private fun updateHeaderDetails(headerData: UserProfileViewModel.UserProfileHeaderDetails) {
        // Update plan display
        if (viewModel.currentPlanState != PlanState.Expired && viewModel.currentPlanState != PlanState.ShouldPurchase) {
            requireView().findViewById<View>(R.id.no_active_plan).visibility = View.GONE
            requireView().findViewById<View>(R.id.active_plan).visibility = View.VISIBLE
        } else {
            if (UserRepository.getCurrentUser()?.user?.aplan.orEmpty().isNullOrEmpty()) {
                requireView().findViewById<View>(R.id.no_active_plan).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.active_plan).visibility = View.GONE
            } else {
                requireView().findViewById<View>(R.id.no_active_plan).visibility = View.GONE
                requireView().findViewById<View>(R.id.active_plan).visibility = View.VISIBLE
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvUserName).text = headerData.userName
        requireView().findViewById<AppCompatTextView>(R.id.tvUserEmail).text = headerData.email
        // The plan status, name and date range are written whether or not the active-plan block is
        // visible.
        requireView().findViewById<View>(R.id.active_plan).findViewById<AppCompatTextView>(com.seltafen.fitness.ui.R.id.tvActivePlan).text = viewModel.getPlanStatus()
        requireView().findViewById<View>(R.id.active_plan).findViewById<AppCompatTextView>(com.seltafen.fitness.ui.R.id.tvPlanName).text = viewModel.getPlanName()
        requireView().findViewById<View>(R.id.active_plan).findViewById<AppCompatTextView>(com.seltafen.fitness.ui.R.id.tvPlanExpiry).text = viewModel.getPlanDateRange()

        // The subscription label needs both a pack mode equal to the SUBSCRIPTION value and a
        // non-empty subs_duration_type. A null mode compares unequal, so the day-based label is
        // used.
        if (UserRepository.getCurrentUser()?.user?.currPurchase?.pack?.mode.equals(PackPaymentMode.SUBSCRIPTION.value)
                && !PlanRepository.getActivePlan()?.plan?.subs_duration_type.isNullOrEmpty()) {
            applySubPlanDurationValue()
        } else {
            applyPlanDurationValue()
        }
        // Clicks
        requireView().findViewById<AppCompatImageView>(R.id.ivUserImage).setOnClickListener {
            // The click listener is set again on every header refresh and opens the same
            // questionnaire as the MY_PROFILE cell.
            setOnCellClick(ProfileSection.MY_PROFILE.ordinal)
        }

        // Profile Image
        Visibility(false, requireView().findViewById(R.id.ivUserAvtar), requireView().findViewById(R.id.ivUserImage), requireView().findViewById(R.id.placeholderInitials))
        // All three values must be present before the image is loaded; the !! operators below rely
        // on this check.
        val hasProfileImage = headerData.picUrl != null && headerData.imageData != null && headerData.downloadRef != null
        Visibility(hasProfileImage, requireView().findViewById(R.id.ivUserImage))
        Visibility(!hasProfileImage, requireView().findViewById(R.id.placeholderInitials))
        if (hasProfileImage) {
            // The image is loaded into the circular view from the local file reference built from
            // picUrl and downloadRef.
            loadCircularImage(requireView().findViewById(R.id.ivUserImage), LocalStorageFile(headerData.picUrl!!, headerData.downloadRef!!), headerData.imageData)
        } else if (headerData.userName.isNotEmpty()) {
            // With no image and an empty user name, the placeholder keeps whatever text it already
            // had.
            requireView().findViewById<AppCompatTextView>(R.id.placeholderInitials).text = headerData.userName.initials(3)
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_user_profile
    override fun statusBarColor(): Int = com.seltafen.fitness.ui.R.color.black_profile_header

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop, so receiveFitnessEvent runs only
        // while the fragment is started.
        FitnessEventBus.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        // Unsubscribing in onStop pairs with the subscribe in onStart, so each start registers
        // this fragment exactly once.
        FitnessEventBus.unSubscribe(this)
    }

    /**
     * MAIN delivery means setupView is always called on the main thread, whichever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveFitnessEvent(event: BaseEventClass) {
        // Only FitnessEvent and WorkoutDeleteEvent trigger a reload; other BaseEventClass
        // subclasses are ignored.
        if (event is FitnessEvent || event is WorkoutDeleteEvent) {
           viewModel.setupView()
        }
    }

    private fun setBackgroundColor() {
    }

    /**
     * Builds the label from a duration word plus the subscription string. For example, WEEK_6
     * gives "6 ", then the weekly string with its first letter upper-cased, then the subscription
     * string. A duration type matching no constant falls back to the day-based label.
     */
    private fun applySubPlanDurationValue() {
        val tvPlanType = requireView().findViewById<View>(R.id.active_plan).findViewById<AppCompatTextView>(com.seltafen.fitness.ui.R.id.tvPlanType)
        val subPlanName = requireActivity().resources.getString(R.string.subscription)
        val week = requireActivity().resources.getString(R.string.weekly).capitalize()
        val month = requireActivity().resources.getString(R.string.monthly).capitalize()
        val quarterly = requireActivity().resources.getString(com.seltafen.fitness.ui.R.string.quarterly).capitalize()
        val year = requireActivity().resources.getString(R.string.yearly).capitalize()
        val subPlanDurationType = PlanRepository.getActivePlan()?.plan?.subs_duration_type
        if (subPlanDurationType == SubscriptionDurationType.WEEK.value) {
            tvPlanType.text = "$week $subPlanName"
        } else if (subPlanDurationType == SubscriptionDurationType.WEEK_6.value) {
            tvPlanType.text = "6 $week $subPlanName"
        } else if (subPlanDurationType == SubscriptionDurationType.MONTH.value) {
            tvPlanType.text = "$month $subPlanName"
        } else if (subPlanDurationType == SubscriptionDurationType.MONTH_2.value) {
            tvPlanType.text = "2 $month $subPlanName"
        } else if (subPlanDurationType == SubscriptionDurationType.MONTH_6.value) {
            tvPlanType.text = "6 $month $subPlanName"
        } else if (subPlanDurationType == SubscriptionDurationType.QUARTER.value) {
            tvPlanType.text = "$quarterly $subPlanName"
        } else if (subPlanDurationType == SubscriptionDurationType.YEAR.value) {
            tvPlanType.text = "$year $subPlanName"
        } else {
            applyPlanDurationValue()
        }
    }

    private fun applyPlanDurationValue() {
        // first holds a DurationType value, and second is a count of days; the week and month
        // branches divide it by 7 and by 30.
        val planDuration = viewModel.getPlanDuration()
        if (planDuration.first == DurationType.DAYS.value) {
            // A count of 1 or less puts the word first, as in "<day> 1". Larger counts put the
            // number first: 5 gives " 5 <days>", with a leading space.
            requireView().findViewById<View>(R.id.active_plan).findViewById<AppCompatTextView>(com.seltafen.fitness.ui.R.id.tvPlanType).text = if (planDuration.second <= 1) "${resources.getString(R.string.day)} ${planDuration.second}" else " ${planDuration.second} ${resources.getString(R.string.days)}"
        } else if (planDuration.first == DurationType.WEEK.value) {
            // Integer division truncates, so 10 days becomes 1 week ("<week> 1") and 14 days
            // becomes "2 <weeks>".
            requireView().findViewById<View>(R.id.active_plan).findViewById<AppCompatTextView>(com.seltafen.fitness.ui.R.id.tvPlanType).text = if (planDuration.second / 7 <= 1) "${resources.getString(com.seltafen.fitness.ui.R.string.week)} ${planDuration.second / 7}" else "${planDuration.second / 7} ${resources.getString(R.string.weeks)}"
        } else if (planDuration.first == DurationType.MONTH.value) {
            // Whole years are tried first: 365 days gives 12 months, and 12 % 12 == 0 gives
            // "<year> 1"; 720 days gives 24 months, which is "2 <years>".
            requireView().findViewById<View>(R.id.active_plan).findViewById<AppCompatTextView>(com.seltafen.fitness.ui.R.id.tvPlanType).text = if ((planDuration.second / 30) % 12 == 0) {
                if ((planDuration.second / 30) / 12 <= 1) "${resources.getString(com.seltafen.fitness.ui.R.string.year)} ${((planDuration.second / 30) / 12)}" else "${((planDuration.second / 30) / 12)} ${resources.getString(R.string.years)}"
            } else {
                // For other month counts, 90 days gives "3 <months>" and 45 days truncates to
                // "<month> 1". A DurationType matching none of the three branches leaves
                // tvPlanType unchanged.
                if (planDuration.second / 30 <= 1) "${resources.getString(com.seltafen.fitness.ui.R.string.month)} ${planDuration.second / 30}" else "${planDuration.second / 30} ${resources.getString(R.string.months)}"
            }
        }
    }

}
