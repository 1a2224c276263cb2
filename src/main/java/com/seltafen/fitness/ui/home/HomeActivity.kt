/*
 * Hosts the main tabbed screen: a bottom navigation bar whose menu depends on the view model's tab
 * mode, a content frame (fl_content) where each tab's fragment replaces the previous one with a
 * cleared back stack, and a sticky notification banner. onCreate attaches a Firestore snapshot
 * listener and repository observers, and setupViewModelObserver wires every view model stream. The
 * first tab-mode event builds the menu, shows home and replays any deep link parked in
 * mDeepLinkToHandle. The launching intent's deep link is read once in onResume and later ones in
 * onNewIntent. Every tab switch posts a sticky HomeTabEvent and refreshes the chat, progress and
 * profile badges from view model state.
 */
package com.seltafen.fitness.ui.home

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.seltafen.fitness.R
import com.seltafen.fitness.chat.ChatActivity
import com.seltafen.fitness.explore.ExploreSelectProgramActivity
import com.seltafen.fitness.explore.HomeExplorePagerFragment
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.home.InterstitialFragment
import com.seltafen.fitness.intro.fragments.IntroFragment
import com.seltafen.fitness.modules.home.model.StickyNotificationModel
import com.seltafen.fitness.modules.home.viewmodel.BottomNavigationTabMode
import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnBodyFatCalculated
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.HomeTabEvent
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.chat.ChatPagedFragment
import com.seltafen.fitness.ui.checkin.view.AddCheckInFragment
import com.seltafen.fitness.ui.checkin.view.AddMeasurementFragment
import com.seltafen.fitness.ui.checkin.view.CheckInDetailFragment
import com.seltafen.fitness.ui.checkin.view.EditCheckInFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.data.FitnessEvent
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.data.StickyNotificationType
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.home.cardView.HomePagerFragment
import com.seltafen.fitness.ui.onboarding.SplashActivity
import com.seltafen.fitness.ui.planpurchase.BasePurchaseActivity
import com.seltafen.fitness.ui.progress.progression.HomeProgressionFragment
import com.seltafen.fitness.ui.progress.stats.HomeProgressPagerFragment
import com.seltafen.fitness.ui.progress.stats.StatsPagerFragment
import com.seltafen.fitness.ui.userprofile.UserProfileFragment
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.components.ConfigWrap
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.data.SUBTYPES
import com.seltafen.repository.manager.FileDownloadManagerHelper
import com.seltafen.repository.util.AnalyticsUtils
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Implements OnBodyFatCalculated so that body-fat results can be forwarded to whichever check-in
 * fragment currently fills fl_content.
 */
class HomeActivity : BasePurchaseActivity(), FragmentNavigation, View.OnClickListener,
    OnBodyFatCalculated {

    /**
     * Makes onResume read the launching intent's deep link on the first resume only; intents
     * delivered later are handled in onNewIntent instead.
     */
    private var isIntentRead = false
    /**
     * Stays null until the first tab-mode event arrives. While it is null no menu has been
     * inflated, and navigateToDeepLink parks generic links instead of navigating. Its value also
     * picks the progress fragment variant in showFragmentById.
     */
    private var mTabMode: BottomNavigationTabMode? = null

    private val homeViewModel: HomeActivityViewModel by viewModel()
    /**
     * Holds a deep link that arrived before the menu existed; setupBottomNavigation navigates to
     * it once, after showing home, and then sets it back to null.
     */
    private var mDeepLinkToHandle: String? = null

    /**
     * Registration returned by addSnapshotListener in setListeners; onDestroy removes it so the
     * listener does not outlive the activity.
     */
    private var lastSeenRegistration: ListenerRegistration? = null

    /**
     * Lazy, so the view model's roomId is read only on first access, which happens in setListeners
     * during onCreate. The document id is that roomId inside the user_profiles collection.
     */
    private val sLastSeenDocument: DocumentReference by lazy {
        FirebaseFirestore.getInstance()
            .collection("user_profiles")
            .document(homeViewModel.roomId)
    }

    /**
     * Mirrors the visibility set by hideBottomNavigation and showBottomNavigation.
     */
    private var bottomNavBarVisible: Boolean = true

    companion object {
        /**
         * Companion fields are shared by every instance in the process; nothing in this class
         * reads or writes them.
         */
        var currentParentPosition = 0
        var currentChildPosition = 0

        /**
         * Intent extra key. When onNewIntent sees it, it forces the home tab and asks the view
         * model to check for the program selector, then removes the extra so it is handled only
         * once.
         */
        const val SHOW_PROGRAM_SELECTOR = "program_selector"
        /**
         * Saved-state key written when the chat fragment is the last fragment, so that
         * onRestoreInstanceState can reselect the chat tab.
         */
        const val CHAT_FRAGMENT_INSTANCE_STATE = "chat_fragment_state"
        /**
         * Intent extra passed to the explore pager the first time the explore tab opens; it is
         * removed right after being read.
         */
        const val EXPLORE_ENTRY_TYPE = "explore_entry"
    }

    /**
     * Koin-injected preferences; read and written only by setupFCMToken.
     */
    private val preference: SharedPreferences by inject()

    /**
     * The layout must contain bnv_navigation, fl_content and the sticky notification views,
     * because several of those are looked up below without null checks.
     */
    override fun getLayoutRes(): Int {
        return R.layout.activity_home
    }

    private fun setupView() {
    }

    private fun setUpListeners() {}

    override fun onClick(v: View?) {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }

    /*
        where we initialise our views
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Listener for last seen updates of the user profile document
        setListeners()
        // Keeps the soft keyboard hidden for this screen.
        KeyboardUtil.alwaysHideKeyboard(this)
        // ConfigObserver only logs, but observing with this lifecycle keeps the config list
        // LiveData active while the activity lives.
        ConfigRepository.list().observe(this, ConfigObserver())
        // getCurrent may return null, in which case nothing is observed. Every trainer emission
        // refreshes the profile badge and calls startListenerService again.
        TrainerRepository.getCurrent()?.observe(this) {
            updateProfileBadge()
            FileDownloadManagerHelper.getInstance()?.startListenerService()
        }
        setupView()
        setUpListeners()
        setupFCMToken()

        // Registered last; the first tab-mode event from these observers triggers
        // setupBottomNavigation, which the rest of the navigation depends on.
        setupViewModelObserver()
    }

    /**
     * Called from every onResume. Removing the old observers first keeps repeated resumes from
     * stacking duplicate observers on the same LiveData.
     */
    private fun observeCheckInCardStatus() {
        homeViewModel.isCheckInHeaderCardClickable()
            .removeObservers(this)
        homeViewModel.isCheckInHeaderCardClickable().observe(this) {
            updateCheckInBadge(it)
        }
    }

    private fun setListeners() {
        // Errors are only logged. Successful snapshots, which may be null, are passed to
        // updateLastSeen.
        lastSeenRegistration = sLastSeenDocument.addSnapshotListener { snapshot, e ->
            if (e == null) {
                homeViewModel.updateLastSeen(snapshot)
            } else {
                Timber.e(e)
            }
        }
    }

    /**
     * Subscribes every view model stream with this activity as the lifecycle owner, so each
     * observer stops when the activity is destroyed.
     */
    private fun setupViewModelObserver() {
        // Observer for Bottom Navigation Selected Mode
        homeViewModel.bottomNavTabModeLive.observe(
            this,
            EventObserver { bottomNavigationTabMode ->
                if (mTabMode != bottomNavigationTabMode) {
                    mTabMode = bottomNavigationTabMode
                    // Set Up Bottom navigation
                    setupBottomNavigation()
                }
            },
        )

        // Observer for Logout
        homeViewModel.logoutLiveData.observe(this, logoutObserver)

        // Observer for Chat message read count
        homeViewModel.chatMessageReadCountLiveData.observe(
            this,
        ) { _ ->
        }

        // Observer for unread chat messages count and groups count
        homeViewModel.chatUnreadCountLiveData.observe(
            this,
        ) { unreadMessageCount ->
            updateChatMessageUnreadCount(unreadMessageCount.toLong())
            // When chat mode is hidden, the chat tab is shown only if the user belongs to groups,
            // and private unread messages are shown as a profile badge instead. For example,
            // privateUnreadCount 2 shows the badge and 0 removes it. When chat mode is visible,
            // this block leaves the tab visibility alone.
            if (homeViewModel.isChatModeHidden()) {
                val isGroups = homeViewModel.hasGroups()
                findViewById<BottomNavigationView>(R.id.bnv_navigation)?.menu?.findItem(
                    R.id.launcher_chat,
                )?.isVisible = isGroups
                findViewById<BottomNavigationView>(R.id.bnv_navigation)?.menu?.findItem(
                    R.id.launcher_profile,
                )?.title = keyToString(
                    this,
                    "profileTab",
                    com.seltafen.fitness.ui.R.string.profileTab,
                )
                updateProfileBadge(homeViewModel.privateUnreadCount > 0)
            }
        }

        // Observer for Fitbit tracker connection
        homeViewModel.fitBitTackerConnectedLiveData.observe(
            this,
        ) { connected ->
            if (connected) {
                // Only a true value produces the toast; a false value does nothing.
                showLongToast(this, getString(com.seltafen.fitness.ui.R.string.connectedConfirmation))
            }
        }

        // Observer for Sticky Notification live data
        homeViewModel.mStickyNotificationLive.observe(
            this,
            EventObserver { stickyNotificationModel ->
                updateStickyNotification(stickyNotificationModel)
            },
        )

        // The pair's first value says whether to show the selector and its second value is passed
        // as "iswelcome". The selector starts only while the activity is RESUMED, so an event
        // arriving in any other state opens nothing.
        homeViewModel.mShowProgramSelectorLive.observe(
            this,
            EventObserver { showProgramSelector ->
                if (showProgramSelector.first && lifecycle.currentState == Lifecycle.State.RESUMED) {
                    val intent = Intent(this, ExploreSelectProgramActivity::class.java)
                    intent.putExtra("iswelcome", showProgramSelector.second)
                    startActivity(intent)
                }
            }
        )

        // updateProfileBadge reads currPlanState, so every plan state change recomputes the
        // profile badge.
        homeViewModel.planStateLiveData.observe(
            this,
        ) {
            updateProfileBadge()
        }

        // The body is empty; observing only keeps the plan LiveData active.
        homeViewModel.planLiveData.observe(this) { }

        homeViewModel.onUserUpdate.observe(
            this
        ) {
            // Both the onboarding-skipped flag and the unread counts come from the user, so the
            // badge is recomputed before the home tab is validated.
            updateProfileBadge()
            // only checks if tab change required...if so, updated the value
            // else, not
            homeViewModel.validateHomeTab()
        }

        // Null values are skipped. Looking up the same tag string used by show prevents a second
        // interstitial dialog while one is already attached.
        homeViewModel.interstitials.observe(this) {
            if (it != null &&
                supportFragmentManager.findFragmentByTag(InterstitialFragment::javaClass.name) == null
            )
                InterstitialFragment.instance(it).show(
                    supportFragmentManager,
                    InterstitialFragment::javaClass.name
                )
        }

        // observePartOfGroups may return null, in which case nothing is observed. These three
        // observers have empty bodies and only keep their streams active.
        homeViewModel.observePartOfGroups()?.observe(this) {  }

        homeViewModel.observeGroupChats().observe(this) { }

        homeViewModel.observeChatMessages().observe(this) { }
    }

    /**
     * Clears the menu and inflates the variant for mTabMode. A null mode leaves the menu empty, so
     * the size check below skips selecting home and replaying the deep link.
     */
    private fun setupBottomNavigation() {
        // Clear Existing menu items
        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.menu?.clear()

        // Inflate menu item and add listener
        when (mTabMode) {
            BottomNavigationTabMode.WITHOUT_EXPLORE_SPLIT_PROGRESS -> findViewById<BottomNavigationView>(
                R.id.bnv_navigation,
            )?.inflateMenu(R.menu.menu_bottom_navigation_no_explore_split_progress)

            BottomNavigationTabMode.WITHOUT_EXPLORE -> findViewById<BottomNavigationView>(
                R.id.bnv_navigation,
            )?.inflateMenu(R.menu.menu_bottom_navigation_no_explore)

            BottomNavigationTabMode.WITH_EXPLORE -> findViewById<BottomNavigationView>(
                R.id.bnv_navigation,
            )?.inflateMenu(R.menu.menu_bottom_navigation)
            else -> {

            }
        }
        // Attached after inflation; every selection, including programmatic changes of
        // selectedItemId, goes through bottomNavigationListener.
        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.setOnItemSelectedListener {
            bottomNavigationListener(
                it,
            )
        }

        // Must run after inflateMenu, because inflating sets the titles from the menu resource and
        // these keyed strings replace them.
        changeBottomNavigationTitle()

        // For first launch, select default home tab
        if ((findViewById<BottomNavigationView>(R.id.bnv_navigation)?.menu?.size() ?: 0) != 0) {
            findViewById<BottomNavigationView>(R.id.bnv_navigation)?.setSelectedItemId(R.id.launcher_home)
            // Home is shown first and the parked deep link runs afterwards, so the link's
            // destination opens on top of the home content. Clearing the field means the link is
            // handled only once.
            launch {
                showFragmentById(R.id.launcher_home)

                // Handle Deep Link if received
                mDeepLinkToHandle?.let {
                    DeepLinkNavigator.navigateToDeepLinkDestination(it, this@HomeActivity)
                    mDeepLinkToHandle = null
                }
            }
        }
    }

    /**
     * Reselecting the tab that is already selected returns false and does nothing. Otherwise the
     * fragment swap runs in a coroutine and true is returned, which lets the bar mark the item as
     * selected.
     */
    private fun bottomNavigationListener(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId
        if (id == findViewById<BottomNavigationView>(R.id.bnv_navigation)?.selectedItemId) {
            return false
        }

        launch {
            showFragmentById(menuItem.itemId)
        }
        return true
    }

    /**
     * Replaces the content of fl_content for the given tab id, posts the tab event and refreshes
     * the chat badge. An id not listed here throws IllegalArgumentException.
     */
    private fun showFragmentById(@IdRes launcherId: Int) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fl_content)
        when (launcherId) {
            R.id.launcher_home -> {
                // A user still in the upsell state sees the intro screen instead of the home pager
                if (UserRepository.getCurrentUser()?.shouldUpsell() == true) {
                    AnalyticsUtils.logEvent(
                        "screen_launched_home",
                        hashMapOf(Pair("home_page_type", "discovery_page"))
                    )
                    // The sticky banner is hidden only on the upsell path; the regular home pager
                    // leaves the banner as it is.
                    startWithClearBackStack(this, R.id.fl_content, IntroFragment())
                    homeViewModel.hideStickyNotification()
                } else {
                    startWithClearBackStack(this, R.id.fl_content, HomePagerFragment())
                }
            }
            R.id.launcher_explore -> {
                startWithClearBackStack(
                    this,
                    R.id.fl_content,
                    HomeExplorePagerFragment.newInstance(intent?.getStringExtra(EXPLORE_ENTRY_TYPE))
                )
                // Removed after the first read, so later visits to explore open without an entry
                // type.
                intent?.removeExtra(EXPLORE_ENTRY_TYPE)

                homeViewModel.hideStickyNotification()
            }
            R.id.launcher_progress -> {
                AnalyticsUtils.logEvent("click_progress_tab")
                // The split-progress mode shows the progression fragment; every other mode shows
                // the progress pager.
                if (mTabMode == BottomNavigationTabMode.WITHOUT_EXPLORE_SPLIT_PROGRESS)
                    startWithClearBackStack(this, R.id.fl_content, HomeProgressionFragment())
                else startWithClearBackStack(this, R.id.fl_content, HomeProgressPagerFragment())

                homeViewModel.hideStickyNotification()
            }
            R.id.launcher_trends -> {
                // The trends tab logs the same event name as the progress tab.
                AnalyticsUtils.logEvent("click_progress_tab")
                startWithClearBackStack(this, R.id.fl_content, StatsPagerFragment())
                homeViewModel.hideStickyNotification()
            }
            R.id.launcher_chat -> {
                startWithClearBackStack(this, R.id.fl_content, ChatPagedFragment())
                homeViewModel.hideStickyNotification()
            }

            R.id.launcher_profile -> {
                AnalyticsUtils.logEvent("click_profile_tab")
                // The profile fragment is not recreated when it is already in fl_content, so
                // reselecting it through other paths keeps its state.
                if (currentFragment !is UserProfileFragment)
                    startWithClearBackStack(this, R.id.fl_content, UserProfileFragment())
                homeViewModel.hideStickyNotification()
            }

            else -> throw IllegalArgumentException(
                "No Fragment found for specified launcher Id: $launcherId"
            )
        }
        // Posted only after the fragment swap, so subscribers see the tab that is actually shown.
        onBottomTabChanged(launcherId)
        // Update the chat badge count shortly after the fragment change
        launch {
            // The 100 ms delay gives the fragment transaction time to apply before
            // isChatScreenShown is checked, so opening chat removes its badge.
            delay(100)
            updateChatMessageUnreadCount(homeViewModel.totalChatCount)
        }
    }

    /*
    Posts a sticky HomeTab Event in the Fitness EventBus.
     */
    private fun onBottomTabChanged(launcherId: Int) {
        // Sticky, so subscribers registered later still receive the most recent tab.
        FitnessEventBus.postEventSticky(HomeTabEvent(launcherId))
    }

    /*
        Check deep link received along with Intent
         1. check for value having key "deepLink" in Bundle, if present
         2. check data string from Intent, if present
         3. check for value having key "deep_link" in Bundle, if present
    */
    private fun checkIntentAndNavigate(intent: Intent?) {
        // Check for deep link. If empty do nothing
        if (intent != null) {
            // If the Bundle has no deep link, we fall back to the data string of intent
            val deepLink = intent.extras?.getString("deepLink")
                ?: intent.dataString
            if (deepLink != null) {
                navigateToDeepLink(deepLink)
                return
            }
            // The return inside let exits checkIntentAndNavigate after navigating.
            intent.extras?.getString("deep_link")?.let { navigateToDeepLink(it); return }
        }
    }

    /*
        Notify HomeActivity of Deep Link.
    */
    fun navigateToDeepLink(deepLink: String?) {
        if (deepLink != null) {
            if (deepLink.startsWith("fitbud://home/app/chat") || deepLink.startsWith("fitbud://home/chat")) {
                // When chat mode is hidden, open chat activity directly
                if (!deepLink.startsWith("fitbud://home/app/chat") && homeViewModel.isChatModeHidden()) {
                    startActivity(Intent(this, ChatActivity::class.java))
                    overridePendingTransition(
                        R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left
                    )
                } else {
                    // The group id is the last path segment, so a link ending in "/chat/abc"
                    // yields "abc". It is used only for the app-chat prefix; the plain prefix
                    // selects the default group chat.
                    val groupId = deepLink.split("/").last()
                    if (deepLink.startsWith("fitbud://home/app/chat"))
                        homeViewModel.setSelectedGroupChat(groupId)
                    else homeViewModel.setSelectedGroupChat()
                    homeViewModel.markReadChatNotifications()
                    AnalyticsUtils.logEvent("click_chat_button")

                    // Wait for bottom tabs to be setup properly. Only then click on selected tab
                    launch {
                        // Setting selectedItemId triggers the item listener and therefore
                        // showFragmentById for chat. The 200 ms delay lets a tab mode that arrived
                        // at the same time inflate the menu first.
                        delay(200)
                        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.selectedItemId =
                            R.id.launcher_chat
                    }
                }
            } else if (deepLink.startsWith("fitbud://home/checkin")) {
                // Replaces the content without changing the selected tab, so the bar keeps
                // highlighting the previous tab.
                startWithClearBackStack(this, R.id.fl_content, CheckInDetailFragment())
                homeViewModel.hideStickyNotification()
            } else {
                // With no tab mode yet there is no menu, so the link waits in mDeepLinkToHandle
                // for setupBottomNavigation.
                if (mTabMode == null) {
                    mDeepLinkToHandle = deepLink
                } else DeepLinkNavigator.navigateToDeepLinkDestination(deepLink, this)
            }
        }
    }

    /*
        Called when activity comes back to Foreground OR when activity is opened
     */
    override fun onResume() {
        super.onResume()

        if (!isIntentRead) {
            isIntentRead = true
            checkIntentAndNavigate(intent)
        }

        val fragment = supportFragmentManager.findFragmentById(R.id.fl_content)
        // Once the upsell flag is false while IntroFragment still fills fl_content, for example
        // after a purchase, home is shown again so the home pager replaces the intro.
        val isUpsell = UserRepository.getCurrentUser()?.user?.upsell == true

        // handling of the scenario where the program is purchased ; upsell state ends
        // and the home fragment is not in view
        if (isUpsell.not() && fragment is IntroFragment)
            showFragmentById(R.id.launcher_home)

        // The badge is cleared and then observed again; LiveData hands its latest value to the new
        // observer, so the badge reappears if the card is still clickable.
        updateCheckInBadge(false)
        observeCheckInCardStatus()
    }

    /*
        Handles the Fitbit OAuth redirect, the purchase restore flags, deep links
        and the program selector extra of a new intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent?.data?.host == "fitbit") {
            // Only a query that starts with "code=" loses that prefix; for example "code=xyz"
            // gives "xyz", and any other query is passed through unchanged.
            val code = intent?.data?.query?.removePrefix("code=")
            homeViewModel.fetchFitBitTokenAndSave(code!!)
        } else if (intent?.getBooleanExtra("restore_purchase", false) == true) {
            // The loading dialog shown here also blocks back presses in onBackPressed while it is
            // visible.
            showLoading(true)
            viewModel.queryPurchases()
        } else if (intent?.getBooleanExtra(
                "no_restore_purchase",
                false
            ) == true
        ) {
            viewModel.updateRestorePurchase()
        } else checkIntentAndNavigate(intent)

        intent?.let {
            // Removing the extra keeps a later call with the same intent from repeating this.
            if (it.hasExtra(SHOW_PROGRAM_SELECTOR)) {
                it.removeExtra(SHOW_PROGRAM_SELECTOR)

                findViewById<BottomNavigationView>(R.id.bnv_navigation)?.selectedItemId =
                    R.id.launcher_home
                showFragmentById(R.id.launcher_home)
                homeViewModel.checkForProgramSelector(true, true)
            }
        }
    }

    /**
     * hideBottomNavigation and showBottomNavigation change the bar's visibility and keep
     * bottomNavBarVisible in step with it.
     */
    fun hideBottomNavigation() {
        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.visibility = View.GONE
        bottomNavBarVisible = false
    }

    fun showBottomNavigation() {
        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.visibility = View.VISIBLE
        bottomNavBarVisible = true
    }

    /**
     * While the loading dialog is visible, back is ignored. Otherwise the fragment back stack is
     * popped first, then any other tab returns to home, and only from home does the activity
     * close.
     */
    override fun onBackPressed() {
        if (loadingDialog.isVisible(this))
            return

        if (supportFragmentManager.backStackEntryCount != 0)
            supportFragmentManager.popBackStack()
        else {
            // check if the user is on home tab
            if (findViewById<BottomNavigationView>(R.id.bnv_navigation)?.selectedItemId != R.id.launcher_home)
                setBottomNavigationItem(R.id.launcher_home)
            else super.onBackPressed()
        }
    }

    /**
     * Runs only while the "fcm_token" preference is true, and it defaults to true. A non-null
     * token is sent to UserRepository and stored under "fcm_token_value"; a null token is skipped.
     */
    private fun setupFCMToken() {
        val shouldUpdateToken = preference.getBoolean("fcm_token", true)
        if (shouldUpdateToken) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener {
                it?.let {
                    UserRepository.updateFcmToken(it)
                    preference.edit().putString("fcm_token_value", it)
                        .apply()
                }
            }
        }
    }

    /**
     * Only logs each emission; it gives the config list an observer tied to this lifecycle.
     */
    private class ConfigObserver : Observer<Resource<List<ConfigWrap>>> {
        override fun onChanged(t: Resource<List<ConfigWrap>>) {
            Timber.i("Configs Fetched")
        }
    }

    private class PlanObserver : Observer<Resource<List<PackWrap>>> {
        override fun onChanged(t: Resource<List<PackWrap>>) {
            Timber.i("Plans Fetched")
        }
    }

    /**
     * Reacts to every emission, whatever the resource holds: it starts the splash screen with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
     */
    private val logoutObserver =
        Observer<Resource<Boolean>> {
            startActivity(
                Intent(this, SplashActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            )
            finish()
        }

    /*
        Set the given tab as the selected tab
     */
    fun setBottomNavigationItem(@IdRes item: Int) {
        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.selectedItemId = item
    }

    /*
        Change all bottom nav bar titles to their keyed strings
     */
    private fun changeBottomNavigationTitle() {
        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.menu?.findItem(R.id.launcher_home)?.title =
            keyToString(this, "homeTab", com.seltafen.fitness.ui.R.string.homeTab)

        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.menu?.findItem(R.id.launcher_explore)?.title =
            keyToString(this, "exploreTab", com.seltafen.fitness.ui.R.string.exploreTab)

        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.menu?.findItem(R.id.launcher_progress)?.title =
            keyToString(this, "progressTab", com.seltafen.fitness.ui.R.string.progressTab)

        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.menu?.findItem(R.id.launcher_chat)?.title =
            keyToString(this, "chatTab", com.seltafen.fitness.ui.R.string.chatTab)

        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.menu?.findItem(R.id.launcher_profile)?.title =
            keyToString(this, "profileTab", com.seltafen.fitness.ui.R.string.profileTab)
    }

    /**
     * A badge appears only for a count of 1 or more while chat is not shown. With
     * maxCharacterCount 3, BadgeDrawable shows counts above 99 as "99+"; for example 5 shows "5"
     * and 0 removes the badge.
     */
    private fun updateChatMessageUnreadCount(unreadCount: Long) {
        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.let { bnv ->
            if (unreadCount >= 1 && !isChatScreenShown()) {
                val badge = bnv.getOrCreateBadge(R.id.launcher_chat)
                badge.number = unreadCount.toInt()
                badge.maxCharacterCount = 3
                badge.backgroundColor =
                    ContextCompat.getColor(this, com.seltafen.fitness.ui.R.color.ui_dark_orange)
                badge.badgeGravity = BadgeDrawable.TOP_END
                badge.verticalOffset = 6
            } else {
                bnv.removeBadge(R.id.launcher_chat)
            }
        }
    }

    /**
     * Shows a plain dot badge with no number on the progress tab when enabled, and removes it
     * otherwise.
     */
    private fun updateCheckInBadge(isEnabled: Boolean) {
        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.let { bnv ->
            if (isEnabled) {
                val badge = bnv.getOrCreateBadge(R.id.launcher_progress)
                badge.backgroundColor =
                    ContextCompat.getColor(this, com.seltafen.fitness.ui.R.color.ui_dark_orange)
                badge.badgeGravity = BadgeDrawable.TOP_END
                badge.verticalOffset = 6
            } else {
                bnv.removeBadge(R.id.launcher_progress)
            }
        }
    }

    /**
     * The onboarding badge wins when onboarding was skipped, the trainer config asks for the
     * badge, and the plan is Activated or Inactive. Otherwise the badge shows only for private
     * unread messages while chat mode is hidden, so an Activated plan with onboarding done and
     * privateUnreadCount 0 shows none.
     */
    private fun updateProfileBadge() {
        val isActivePlan = homeViewModel.currPlanState == PlanState.Activated ||
                homeViewModel.currPlanState == PlanState.Inactive
        if (UserRepository.getCurrentUser()?.user?.onboarding_skipped == true &&
            TrainerRepository.getTrainer()?.trainer?.appConfig?.obConfig?.showsObBadge == true &&
            isActivePlan
        ) {
            updateProfileBadge(true)
        } else {
            val hasUnreadProfileMessages =
                homeViewModel.isChatModeHidden() && homeViewModel.privateUnreadCount > 0
            updateProfileBadge(hasUnreadProfileMessages)
        }
    }

    /**
     * Dot badge on the profile tab; false removes it.
     */
    private fun updateProfileBadge(show: Boolean) {
        findViewById<BottomNavigationView>(R.id.bnv_navigation)?.let { bnv ->
            if (show) {
                val badge = bnv.getOrCreateBadge(R.id.launcher_profile)
                badge.backgroundColor =
                    ContextCompat.getColor(this, com.seltafen.fitness.ui.R.color.ui_dark_orange)
                badge.badgeGravity = BadgeDrawable.TOP_END
                badge.verticalOffset = 6
            } else {
                bnv.removeBadge(R.id.launcher_profile)
            }
        }
    }

    /**
     * True when the chat pager fragment is visible; updateChatMessageUnreadCount uses it to leave
     * out the badge while chat is open.
     */
    private fun isChatScreenShown(): Boolean =
        isFragmentVisible(this, ChatPagedFragment::class.java.name)

    /**
     * Forwards the result to the check-in fragment in fl_content, and any other fragment ignores
     * it. AddMeasurementFragment takes nullable values, so the map is copied into a HashMap of
     * Double? values.
     */
    override fun onCalculated(value: String, data: HashMap<SUBTYPES, Double>) {
        supportFragmentManager.findFragmentById(R.id.fl_content)?.let {
            if (it is EditCheckInFragment)
                it.onCalculated(value, data)

            if (it is AddCheckInFragment)
                it.onCalculated(value, data)

            if (it is AddMeasurementFragment)
                it.onCalculated(value, HashMap<SUBTYPES, Double?>(data))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For the Google Fit setup request the tracker event is always posted, but the toast only appears
        // when Google Fit reports connected.
        if (requestCode == GoogleFitApi.GOOGLE_FIT_SETUP_REQUEST_CODE) {
            // The tracker event is posted whatever the connection status; only the toast depends
            // on it.
            if (GoogleFitApi.checkGoogleFitStatus(application))
                showLongToast(this, getString(com.seltafen.fitness.ui.R.string.connectedConfirmation))
            FitnessEventBus.postEvent(FitnessEvent(FitnessTracker.GOOGLE_FIT))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the last fragment in the manager's list is checked; the chat state is saved only
        // when it is the chat pager.
        val fragmentsList = supportFragmentManager.fragments
        if (fragmentsList.lastOrNull() is ChatPagedFragment)
            outState.putBoolean(CHAT_FRAGMENT_INSTANCE_STATE, true)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val fragmentsList = supportFragmentManager.fragments
        // Chat is reselected only when the fragment manager holds no fragments, and selecting it
        // goes through the item listener.
        if (fragmentsList.isNullOrEmpty() &&
            savedInstanceState.getBoolean(CHAT_FRAGMENT_INSTANCE_STATE, false)
        ) {
            setBottomNavigationItem(R.id.launcher_chat)
        }
    }

    /**
     * The pair's first value sets the banner visibility. The second value supplies the type, which
     * picks the title and subtitle, and its fields fill the views.
     */
    private fun updateStickyNotification(stickyNotificationModel: Pair<Boolean, StickyNotificationModel?>) {
        Visibility(stickyNotificationModel.first, findViewById<View>(R.id.layout_sticky_notification))
        val model = stickyNotificationModel.second
        when (stickyNotificationModel.second?.type) {
            StickyNotificationType.PLAN_SUB_OVERDUE -> {
                model?.setTitle(keyToString(this, "paymentOverdueTitle", R.string.sticky_notification_plan_payment_overdue_title))
                model?.setSubtitle(keyToString(this, "paymentOverdueSubTitle", R.string.sticky_notification_plan_payment_overdue))
            }
            StickyNotificationType.PLAN_SUB_EXPIRING -> {
                // Count 1 gives "tomorrow", 0 gives "today", and anything else, including null,
                // uses the days string; for example 5 fills the template with "5".
                when (stickyNotificationModel.second?.count) {
                    1 -> model?.setTitle(keyToString(this, "expiresTomorrow", com.seltafen.fitness.ui.R.string.expiresTomorrow))
                    0 -> model?.setTitle(keyToString(this, "expiresToday", com.seltafen.fitness.ui.R.string.expiresToday))
                    else -> model?.setTitle(
                        keyToString(
                            this,
                            "expiresInDays",
                            com.seltafen.fitness.ui.R.string.expiresInDays,
                            model.count.toString()
                        )
                    )
                }
                model?.setSubtitle(keyToString(this, "planCancelledSubtitle", com.seltafen.fitness.ui.R.string.planCancelledSubtitle))
            }
            StickyNotificationType.PLAN_EXPIRED -> {
                model?.setTitle(
                    keyToString(
                        this,
                        "planExpiredTitle",
                        R.string.sticky_notification_plan_expired_title
                    )
                )
                model?.setSubtitle(
                    keyToString(
                        this,
                        "planExpiredSubTitle",
                        R.string.sticky_notification_plan_expired
                    )
                )
            }
            StickyNotificationType.PLAN_EXPIRING -> {
                // Counts above 1 use the days string. Exactly 0 uses "today". Every other count,
                // including 1, negatives and null, falls to "tomorrow".
                when {
                    (stickyNotificationModel.second?.count ?: 0) > 1 -> model?.setTitle(
                        keyToString(
                            this,
                            "expiresInDays",
                            R.string.sticky_notification_plan_expire_in_days_title,
                            model.count.toString()
                        )
                    )
                    stickyNotificationModel.second?.count == 0 -> model?.setTitle(
                        keyToString(
                            this,
                            "expiresToday",
                            R.string.sticky_notification_plan_expire_on_title,
                            getString(R.string.today)
                        )
                    )
                    else -> model?.setTitle(
                        keyToString(
                            this,
                            "expiresTomorrow",
                            R.string.sticky_notification_plan_expire_on_title,
                            getString(R.string.tomorrow)
                        )
                    )
                }
                model?.setSubtitle(
                    keyToString(
                        this,
                        "expiresInSubtitle",
                        R.string.sticky_notification_plan_expire_in_days
                    )
                )
            }
            else -> {
            }
        }
        // Overdue and expired notices use the red theme and every other type uses blue. Close asks
        // the view model to remove the banner, and tapping the banner opens its link. A null model
        // hides the banner whatever the first value said.
        model?.let { notification ->
            findViewById<AppCompatImageView>(R.id.iv_sticky_icon).setImageDrawable(
                getDrawableWithTheme(
                    this,
                    com.seltafen.fitness.ui.R.drawable.ic_plan_state_message,
                    if (notification.type == StickyNotificationType.PLAN_EXPIRED || notification.type == StickyNotificationType.PLAN_SUB_OVERDUE) com.seltafen.fitness.ui.R.style.Custom_View_Theme_Red
                    else com.seltafen.fitness.ui.R.style.Custom_View_Theme_DodgerBlue
                )
            )
            findViewById<AppCompatTextView>(R.id.tv_sticky_title).setText(notification.title)
            findViewById<AppCompatTextView>(R.id.tv_sticky_sub_title).setText(notification.subtitle)
            findViewById<AppCompatImageView>(R.id.iv_sticky_close).setOnClickListener {
                homeViewModel.removeStickyNotification(true)
            }
            findViewById<View>(R.id.layout_sticky_notification).setOnClickListener {
                DeepLinkNavigator.navigateToDeepLinkDestination(notification.link, this)
            }
        } ?: Visibility(false, findViewById<View>(R.id.layout_sticky_notification))
    }

    override fun onDestroy() {
        // Removing the listener first stops Firestore callbacks before the activity is torn down;
        // afterwards repository observers are cleared and the view model is told to clean up.
        lastSeenRegistration?.remove()
        super.onDestroy()
        AppInfoRepository.removeAllObservers()
        homeViewModel.onDestroy()
    }

    /**
     * The chat tab gets the background color with no elevation; every other id, including unknown
     * ones, gets white with elevation 16. Nothing in this class calls this method.
     */
    fun changeBottomNavigationAppearance(item: Int) {
        when (item) {
            R.id.launcher_home -> {
                findViewById<BottomNavigationView>(R.id.bnv_navigation).apply {
                    setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.white))
                    elevation = 16f
                }
            }

            R.id.launcher_chat -> {
                findViewById<BottomNavigationView>(R.id.bnv_navigation).apply {
                    setBackgroundColor(ContextCompat.getColor(this@HomeActivity, com.seltafen.fitness.ui.R.color.background))
                    elevation = 0f
                }
            }

            R.id.launcher_progress -> {
                findViewById<BottomNavigationView>(R.id.bnv_navigation).apply {
                    setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.white))
                    elevation = 16f
                }
            }

            R.id.launcher_trends -> {
                findViewById<BottomNavigationView>(R.id.bnv_navigation).apply {
                    setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.white))
                    elevation = 16f
                }
            }

            R.id.launcher_explore -> {
                findViewById<BottomNavigationView>(R.id.bnv_navigation).apply {
                    setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.white))
                    elevation = 16f
                }
            }

            R.id.launcher_profile -> {
                findViewById<BottomNavigationView>(R.id.bnv_navigation).apply {
                    setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.white))
                    elevation = 16f
                }
            }

            else -> {
                findViewById<BottomNavigationView>(R.id.bnv_navigation).apply {
                    setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.white))
                    elevation = 16f
                }
            }
        }
    }
}
