package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.home.interstitial.InterstitialCell
import com.seltafen.fitness.modules.home.model.ActivityModel
import com.seltafen.fitness.modules.home.model.StickyNotificationModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.toSafeInt
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.BuildConfig
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.data.StickyNotificationType
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.components.BaseMiscWrap
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.components.GroupChatsWrap
import com.seltafen.repository.components.ChatWrap
import com.seltafen.repository.components.GroupPartOfWrap
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.core.BookingRepository
import com.seltafen.repository.core.ChatRepository
import com.seltafen.repository.core.CheckInRepository
import com.seltafen.repository.core.GroupChatsRepository
import com.seltafen.repository.core.HomeRepository
import com.seltafen.repository.core.MiscRepository
import com.seltafen.repository.core.PackRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.Plan
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.data.SubscriptionStatus
import com.seltafen.repository.data.planEndDate
import com.seltafen.repository.db.FitnessDB
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

/**
 * State of the home screen shared by its tabs: the bottom tab mode, the active plan and its
 * calendar dots, chat badges, plan banners, interstitials, the program selector and the session
 * checks (blocked user, exclusive login) that end in a logout.
 */
class HomeActivityViewModel(
    val app: Application,
    private val appPreference: AppPreference,
    private val exploreRepository: HomeExploreRepository,
    private val fitnessDB: FitnessDB
) : BaseScopeViewModel(app) {

    private val _bottomNavTabModeLive = MutableLiveData<Event<BottomNavigationTabMode>>()
    val bottomNavTabModeLive: LiveData<Event<BottomNavigationTabMode>> = _bottomNavTabModeLive
    private var tabMode: BottomNavigationTabMode? = null

    private val _logoutLiveData = MutableLiveData<Resource<Boolean>>()
    val logoutLiveData: LiveData<Resource<Boolean>> = _logoutLiveData
    private var loggingOut = false

    val chatMessageReadCountLiveData = MutableLiveData<Long>()
    val chatUnreadCountLiveData = MutableLiveData<Int>()
    var privateUnreadCount = 0
        private set
    var totalChatCount = 0L
        private set
    var readCount = 0L
    var unreadCount = 0L

    private val _lastSeenLiveData = MutableLiveData<Map<String, Any?>>()
    val lastSeenLiveData: LiveData<Map<String, Any?>> = _lastSeenLiveData

    private val activeGroupLiveData = MutableLiveData<String?>()

    val fitBitTackerConnectedLiveData = MutableLiveData<Boolean>()

    val mStickyNotificationLive = MutableLiveData<Event<Pair<Boolean, StickyNotificationModel?>>>()
    private var stickyNotificationRemoved = false

    val mShowProgramSelectorLive = MutableLiveData<Event<Pair<Boolean, Boolean>>>()
    private var programSelectorChecked = false

    val mNoInternetShown = MutableLiveData<Event<Boolean>>()

    var currPlanState: PlanState = PlanState.Inactive
        private set
    private val _planStateLiveData = MutableLiveData<PlanState>()
    val planStateLiveData: LiveData<PlanState> = _planStateLiveData

    private val _planLiveData = MediatorLiveData<Resource<PlanDataResource>>()
    val planLiveData: LiveData<Resource<PlanDataResource>> = _planLiveData
    private var planSource: LiveData<Resource<PlanWrap>>? = null
    private var dayIndexSet = false
    private var noPlanPosted = false
    private var dotList: MutableList<Int>? = null

    private val _dotLiveData = MutableLiveData<Resource<PlanDataResource>>()
    val dotLiveData: LiveData<Resource<PlanDataResource>> = _dotLiveData

    /**
     * The day the home pager shows, counted from the plan start.
     */
    var currentDayIndex = 0

    val durationToShow: Int
        get() = UserRepository.getDurationToShow()

    val planReference: String?
        get() = UserRepository.getCurrentUser()?.activePlanReference()

    val onUserUpdate = MediatorLiveData<Resource<UserWrap>>()

    private val _packLiveData = MediatorLiveData<DataState<Boolean>>()
    val packLiveData: LiveData<DataState<Boolean>> = _packLiveData
    private var packSource: LiveData<Resource<List<PackWrap>>>? = null

    var bookingCount = 0
        private set
    val bookingCountLiveData: LiveData<Int> by lazy {
        BookingRepository.getCurrentUserBookings()?.map {
            bookingCount = if (it.isSuccessful) {
                BookingRepository.getUpcomingBookingCount(it.data() ?: emptyList())
            } else 0
            bookingCount
        } ?: MutableLiveData(0)
    }

    val masterNameMap = HashMap<String, String>()
    private var fetchingCatalog = false

    val appForceUpdate: LiveData<Boolean> by lazy {
        TrainerRepository.getCurrent()?.map {
            val minSupportVersion = (it.data()?.trainer?.app?.appUpdateMap?.get("android")?.minSupportVer
                ?: "0").toSafeInt(0)
            minSupportVersion > 0 && minSupportVersion > BuildConfig.BuildVersionCode
        } ?: MutableLiveData(false)
    }

    val interstitials: LiveData<InterstitialCell?> by lazy {
        HomeRepository.getInterstitials().map { resource ->
            if (resource?.isSuccessful != true) return@map null
            val interstitial = HomeRepository.getEligibleInterstitial(resource.data()?.data ?: emptyList())
                ?: return@map null
            // Records this showing against the interstitial's rules.
            HomeRepository.updateRules(interstitial)
            InterstitialCell(
                interstitial.id, interstitial.title, interstitial.desc, interstitial.image,
                interstitial.cta1_title, interstitial.cta1_action,
                interstitial.cta2_title, interstitial.cta2_action
            )
        }
    }

    private val checkInCardLiveData: LiveData<Boolean> by lazy {
        CheckInRepository.listLimitCheckin().map {
            if (!it.isSuccessful) return@map false
            val lastCheckIn = (it.data() as List<CheckInWrap>? ?: emptyList())
                .map { wrap -> wrap.checkIn }
                .sortedBy { checkIn -> checkIn.date?.toIntOrNull() }
                .lastOrNull()
            val plan = if (CheckInUtils.isCheckInAllowed()) PlanRepository.getActivePlan()?.plan else null
            CheckInUtils.getCheckInCard(
                app, plan, lastCheckIn,
                checkInConfig = TrainerRepository.getTrainer()?.trainer?.checkInConfig
            )?.clickable ?: false
        }
    }

    private val trackerActivityData = HashMap<String, List<ActivityModel>>()
    private val trackerSyncTime = HashMap<String, Calendar>()
    private var checkInTabIndex = 0

    val roomId: String
        get() = appPreference.userId ?: ""

    init {
        onUserUpdate.addSource(UserRepository.getCurrent()) {
            onUserUpdate.value = it
            if (it.isSuccessful) onUserChanged(it.data())
        }
        UserRepository.getCurrentUser()?.let { onUserChanged(it) }
    }

    private fun onUserChanged(userWrap: UserWrap?) {
        userWrap ?: return
        // Same session checks as at start: another device took the exclusive login, or the coach
        // blocked the user.
        if (appPreference.exclusiveLoginToken.isNotEmpty() && TrainerRepository.exclusiveLogoutSupport() &&
            userWrap.user.exclusive_token?.contains(appPreference.exclusiveLoginToken) != true
        ) {
            logout()
            return
        }
        if (userWrap.user.blocked) {
            logout()
            return
        }
        val state = userWrap.planState()
        if (state != currPlanState || _planStateLiveData.value == null) {
            currPlanState = state
            _planStateLiveData.value = state
        }
        observeActivePlan()
    }

    private fun logout() {
        if (loggingOut) return
        loggingOut = true
        GoogleFitApi.disconnectGoogleFit(app)
        launch(Dispatchers.IO) {
            UserRepository.logout(app)
            _logoutLiveData.postValue(Resource(true))
        }
    }

    /**
     * Follows the user's active plan; the value is null while the user has none.
     */
    private fun observeActivePlan() {
        val source = PlanRepository.activePlan()
        if (source === planSource && (source != null || noPlanPosted)) return
        planSource?.let { _planLiveData.removeSource(it) }
        planSource = source
        noPlanPosted = source == null
        if (source == null) {
            _planLiveData.value = null
            return
        }
        _planLiveData.addSource(source) { resource ->
            if (!resource.isSuccessful) {
                _planLiveData.value = Resource(resource.error())
                return@addSource
            }
            val plan = resource.data()?.plan
            if (!dayIndexSet && !plan?.startDate.isNullOrEmpty()) {
                dayIndexSet = true
                currentDayIndex = DateHelper.getDaysDifference(
                    DateHelper.getCurrentDate("yyyyMMdd"), plan?.startDate, "yyyyMMdd"
                ).coerceAtLeast(0)
            }
            _planLiveData.value = Resource(PlanDataResource(plan, dotList))
        }
    }

    /**
     * Posts the tab mode when it changes: explore when the user has it, else the split progress
     * tabs when the coach enables progression.
     */
    fun validateHomeTab() {
        val user = UserRepository.getCurrentUser() ?: return
        val mode = when {
            user.isExploreEnabled() -> BottomNavigationTabMode.WITH_EXPLORE
            TrainerRepository.getTrainer()?.trainer?.appConfig?.progression?.get("enabled") == true ->
                BottomNavigationTabMode.WITHOUT_EXPLORE_SPLIT_PROGRESS
            else -> BottomNavigationTabMode.WITHOUT_EXPLORE
        }
        if (mode != tabMode) {
            tabMode = mode
            _bottomNavTabModeLive.value = Event(mode)
        }
    }

    fun isCheckInHeaderCardClickable(): LiveData<Boolean> = checkInCardLiveData

    fun setSelectedCheckinTabIndex(index: Int) {
        checkInTabIndex = index
    }

    fun getUserId(): String = appPreference.userId ?: ""

    /**
     * The user document flattened one level, so a member's fields read as "{uid}.read_count".
     */
    fun updateLastSeen(snapshot: DocumentSnapshot?) {
        val data = snapshot?.data ?: return
        val map = HashMap<String, Any?>()
        data.forEach { (key, value) ->
            if (value is Map<*, *>) value.forEach { (subKey, subValue) -> map["$key.$subKey"] = subValue }
            else map[key] = value
        }
        (map["${getUserId()}.read_count"] as? Long)?.let { chatMessageReadCountLiveData.value = it }
        _lastSeenLiveData.value = map
    }

    /**
     * Group-only chat keeps the coach's messages in the profile, so they leave the chat tab count.
     */
    fun isChatModeHidden(): Boolean = TrainerRepository.getTrainer()?.isChatModeGroupOnly() == true

    fun hasGroups(): Boolean = GroupChatsRepository.hasGroups()

    private fun updateChatCounts() {
        privateUnreadCount = ChatRepository.calculatePrivateBadgeCount()
        var total = ChatRepository.calculateTotalBadgeCount()
        if (isChatModeHidden()) total -= privateUnreadCount
        totalChatCount = total.coerceAtLeast(0).toLong()
        chatUnreadCountLiveData.value = totalChatCount.toInt()
    }

    fun observePartOfGroups(): LiveData<Resource<BaseMiscWrap>>? =
        MiscRepository.observeGroupPartOf()?.map {
            (it.data() as? GroupPartOfWrap)?.takeIf { _ -> it.isSuccessful }?.let { wrap ->
                GroupChatsRepository.listenGroupChats(wrap.map)
            }
            it
        }

    fun observeGroupChats(): LiveData<List<GroupChatsWrap>> =
        GroupChatsRepository.groupChatsLiveData.map {
            updateChatCounts()
            it
        }

    fun observeChatMessages(): LiveData<Map<GroupChatsWrap, List<ChatWrap>>> =
        ChatRepository.chatsMapLiveData.map {
            updateChatCounts()
            it
        }

    /**
     * The chat to open next; without a group id it is the direct chat with the coach.
     */
    fun setSelectedGroupChat(groupId: String? = null) {
        activeGroupLiveData.value = groupId ?: appPreference.trainerId
    }

    fun getActiveGroupLiveData(): LiveData<String?> = activeGroupLiveData

    fun clearActiveGroup() {
        activeGroupLiveData.value = null
    }

    fun markReadChatNotifications() {
        launch(Dispatchers.IO) {
            fitnessDB.unreadNotificationDao().deleteUnreadNotifications()
        }
    }

    fun fetchFitBitTokenAndSave(code: String) {
        launch(Dispatchers.IO) {
            fitBitTackerConnectedLiveData.postValue(saveFitBitToken(code))
        }
    }

    fun checkPlanStickyNotification(plan: Plan?, isSubscriptionPlan: Boolean, planState: PlanState) {
        if (planState != currPlanState) {
            currPlanState = planState
            _planStateLiveData.value = planState
        }
        val trainer = TrainerRepository.getTrainer()
        if (stickyNotificationRemoved || trainer?.isPlanStickyNotificationEnable() != true) {
            hideStickyNotification()
            return
        }
        val user = UserRepository.getCurrentUser()?.user
        val alertDays = trainer.trainer.appConfig?.alert_days_before_expiry ?: 0
        val endDate = user?.endDate ?: plan?.takeIf { !it.startDate.isNullOrEmpty() }?.planEndDate()
        val daysLeft = endDate?.let {
            try {
                DateHelper.getDaysDifference(it, DateHelper.getCurrentDate("yyyyMMdd"), "yyyyMMdd")
            } catch (e: Exception) {
                null
            }
        }
        val expiringSoon = daysLeft != null && daysLeft in 0..alertDays
        val link = DeepLinkNavigator.getDeepLinkFor("packs")
        val model = when {
            planState == PlanState.Expired || planState == PlanState.InGrace ->
                StickyNotificationModel(StickyNotificationType.PLAN_EXPIRED, 0, link)
            isSubscriptionPlan && user?.subscription?.status == SubscriptionStatus.PastDue.value ->
                StickyNotificationModel(StickyNotificationType.PLAN_SUB_OVERDUE, 0, link)
            isSubscriptionPlan && user?.subscription?.status == SubscriptionStatus.Cancelled.value && expiringSoon ->
                StickyNotificationModel(StickyNotificationType.PLAN_SUB_EXPIRING, daysLeft!!, link)
            !isSubscriptionPlan && planState == PlanState.Activated && expiringSoon ->
                StickyNotificationModel(StickyNotificationType.PLAN_EXPIRING, daysLeft!!, link)
            else -> null
        }
        mStickyNotificationLive.value = Event(Pair(model != null, model))
    }

    fun hideStickyNotification() {
        mStickyNotificationLive.value = Event(Pair(false, null))
    }

    /**
     * byUser keeps the banner away until the home screen is opened again.
     */
    fun removeStickyNotification(byUser: Boolean) {
        if (byUser) stickyNotificationRemoved = true
        hideStickyNotification()
    }

    fun isQuickScheduleEnabled(): Boolean = UserRepository.getCurrentUser()?.quickScheduleEnabled() == true

    /**
     * Offers the program selector to an active quick-schedule user. checkSchedule leaves out users
     * who already have a schedule ahead, and that automatic check runs once.
     */
    fun checkForProgramSelector(checkSchedule: Boolean, isWelcome: Boolean = false) {
        val user = UserRepository.getCurrentUser() ?: return
        if (!user.quickScheduleEnabled() || user.planState() != PlanState.Activated) return
        if (checkSchedule) {
            if (!isWelcome && programSelectorChecked) return
            programSelectorChecked = true
            if (PlanRepository.getActivePlan()?.hasScheduleInFuture() == true) return
        }
        mShowProgramSelectorLive.value = Event(Pair(true, isWelcome))
    }

    fun setDotsList(index: Int, list: MutableList<Int>) {
        dotList = list
        _dotLiveData.value = Resource(PlanDataResource(_planLiveData.value?.data()?.plan, list, index))
    }

    fun getTrackerActivityData(date: String): List<ActivityModel> = trackerActivityData[date] ?: emptyList()

    fun setTrackerActivityData(date: String, activities: List<ActivityModel>) {
        trackerActivityData[date] = activities
    }

    fun setTrackerSyncTime(date: String) {
        trackerSyncTime[date] = Calendar.getInstance()
    }

    fun getTrackerSyncTime(date: String): Calendar? = trackerSyncTime[date]

    /**
     * Whether the trainer has a pack on sale: an active pack with an active price option.
     */
    fun loadPackOnSale() {
        val source = PackRepository.getPackList() ?: return
        if (source === packSource) return
        packSource?.let { _packLiveData.removeSource(it) }
        packSource = source
        _packLiveData.addSource(source) { resource ->
            _packLiveData.value = if (resource.isSuccessful) {
                DataState.Success(resource.data()?.any { wrap ->
                    wrap.pack.active == true && wrap.pack.price_opts?.any { it.active() } == true
                } == true)
            } else {
                toFailureDataState(resource.error())
            }
        }
    }

    fun getUpcomingLiveSessionBooking(): LiveData<DataState<Boolean>> =
        BookingRepository.getCurrentUserBookings()?.map {
            if (it.isSuccessful) DataState.Success(BookingRepository.hasUpcomingBooking(it.data() ?: emptyList()))
            else toFailureDataState(it.error())
        } ?: MutableLiveData(DataState.Success(false))

    fun setFetchingCatalog(fetching: Boolean) {
        fetchingCatalog = fetching
    }

    /**
     * Looks up the name of a master program; once known the date labels are redrawn through
     * onUserUpdate.
     */
    fun fetchCatalogById(programId: String) {
        if (fetchingCatalog || masterNameMap.containsKey(programId)) return
        fetchingCatalog = true
        launch {
            try {
                val token = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
                    ?: return@launch
                val (packId, packType) = UserRepository.getCurrentUser()?.getExploreApiQueries() ?: Pair(null, null)
                val userType = UserRepository.getCurrentUser()?.userType()?.value ?: ""
                val response = exploreRepository.getScheduleDetails(
                    token, appPreference.trainerId, programId, userType, packId, packType
                ).await()
                response.body()?.program?.title?.takeIf { response.isSuccessful }?.let {
                    masterNameMap[programId] = it
                    onUserUpdate.value?.let { user -> onUserUpdate.value = user }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    fun onDestroy() {
        HomeRepository.clear()
    }
}
