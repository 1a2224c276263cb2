/*
 * Builds the data for the user profile screen from the repository singletons. It reads user, plan
 * and trainer state, derives the header fields (name, email, plan dates and a plan label), builds
 * an ordered list of menu cells, and publishes that list through profileListLiveData.
 * getUserDetail attaches observers to the user and trainer sources of a MediatorLiveData. Each
 * successful emission calls setupView, which first sorts the plan into currentPlanState and then
 * rebuilds the shared cellList from scratch. The user observer also attaches the active-plan
 * source, so plan changes rebuild the list too. Separate streams report logout, Fitbit
 * disconnection and whether any pack is on sale.
 */
package com.seltafen.fitness.modules.profile.viewmodel

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.profile.cell.UserProfileFooter
import com.seltafen.fitness.modules.profile.cell.UserProfileItem
import com.seltafen.fitness.modules.profile.enums.ProfileSection
import com.seltafen.fitness.modules.profile.models.ProfileFooter
import com.seltafen.fitness.modules.profile.utils.keyToString
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.toSafeLong
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.enums.DownloadFileType
import com.seltafen.fitness.ui.extension.convertISODate
import com.seltafen.fitness.ui.genericCells.SeparatorCell
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.components.StaffWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.core.ChatRepository
import com.seltafen.repository.core.PackRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.ExploreTabType
import com.seltafen.repository.data.PackPaymentMode
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.data.SubscriptionStatus
import com.seltafen.repository.data.Trainer
import com.seltafen.repository.data.TrialStatus
import com.seltafen.repository.db.dao.DwWorkoutDao
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.google.firebase.storage.StorageReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * View model behind the profile screen. Most state is read from repository singletons on each
 * rebuild, not held here, so the fields below are snapshots taken by the last setupView call.
 */
class UserProfileViewModel(
    val app: Application,
    private val dwWorkoutDao: DwWorkoutDao,
    private val appPrefernce: AppPreference
) : BaseScopeViewModel(app) {
    /**
     * Plan length copied from the active plan. getPlanState and getDateRange add it to a start
     * date as a number of days. It is 0 when no plan is active.
     */
    var duration = 0
    /**
     * The lateinit header strings are assigned only in createCellList (startDate also in
     * setPlanStatus). Reading them, for example through getHeaderDetails, before setupView has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var durationType: String
    lateinit var planState: String
    lateinit var startDate: String
    lateinit var dateRange: String
    /**
     * Firebase Storage reference derived from picUrl in createCellList. It stays null when the
     * profile has no image path.
     */
    var downloadRef: StorageReference? = null
    var picUrl: String? = ""
    var imageData: String? = ""
    lateinit var name: String
    lateinit var email: String
    /**
     * The observers are kept as single instances because MediatorLiveData.addSource ignores a
     * repeat add of the same source with the same observer. Adding that source with a different
     * observer throws IllegalArgumentException, so repeated getUserDetail calls rely on reusing
     * these objects.
     */
    val userObserver = UserObserver()
    val planObserver = PlanObserver()
    val trainerObserver = TrainerObserver()
    val staffObserver = StaffObserver()
    /**
     * Starts as Expired until setPlanStatus classifies the plan. getPlanStatus turns it into
     * display text.
     */
    var currentPlanState: PlanState = PlanState.Expired
    /**
     * Created on first access. It receives true when the Fitbit token was revoked and cleared, and
     * false when revocation failed.
     */
    private val _fitBitDisconnected by lazy { MutableLiveData<Event<Boolean>>() }
    val fitBitDisconnected: LiveData<Event<Boolean>> by lazy { _fitBitDisconnected }
    /**
     * Set only after UserRepository.logout has returned, so an observer can leave the screen once
     * the session is gone.
     */
    private val _logoutLiveData = MutableLiveData<Resource<Boolean>>()
    val logoutLiveData: LiveData<Resource<Boolean>>
        get() = _logoutLiveData
    private val dataSingletonHolder = DataSingletonHolder.getInstance()

    /**
     * Cleared and refilled on every rebuild. The DataState posted to profileListLiveData wraps
     * this same list instance.
     */
    private val cellList: MutableList<Cell> by lazy { ArrayList<Cell>() }

    /**
     * Merges the user, trainer and active-plan sources. Their observers only trigger rebuilds; the
     * value observers see is the cell list posted at the end of getUserProfileDetail.
     */
    private val _profileListLiveData: MediatorLiveData<DataState<List<Cell>>> by lazy {
        MediatorLiveData<DataState<List<Cell>>>()
    }

    val profileListLiveData: LiveData<DataState<List<Cell>>> by lazy { _profileListLiveData }
    /**
     * Holds a single flag: whether at least one active pack with an active price option exists, or
     * the failure state of the pack list.
     */
    private val _packLiveData: MediatorLiveData<DataState<Boolean>> by lazy {
        MediatorLiveData<DataState<Boolean>>()
    }
    val packLiveData: LiveData<DataState<Boolean>> by lazy { _packLiveData }

    //for user detail changes
    fun getUserDetail() {
        // Removing the user source and adding it back gives the mediator a fresh subscription.
        // While the mediator is active, that delivers the current user value again, so each call
        // to getUserDetail forces a rebuild through userObserver.
        _profileListLiveData.removeSource(UserRepository.getCurrent())
        _profileListLiveData.addSource(UserRepository.getCurrent(), userObserver)
        // The trainer source is attached only when the repository has one. A repeat call adds it
        // again with the same observer, which MediatorLiveData ignores.
        TrainerRepository.getCurrent()
            ?.let { _profileListLiveData.addSource(it, trainerObserver) }
    }

    /**
     * Plan classification runs before the list rebuild. That way currentPlanState is already
     * updated when the posted list reaches observers that call getPlanStatus.
     */
    fun setupView() {
        setPlanStatus()
        createCellList()
    }


    private fun createCellList() {
        // Falls back to null when the user repository is not yet initialized. Every header field
        // then takes its empty default, and the name becomes "No Name".
        val user = if (UserRepository.isInitialized()) UserRepository.getCurrentUser() else null
        val activePlan = PlanRepository.getActivePlan()
        val userData = user?.user
        this.name = userData?.profile?.name ?: ""
        // A name that is missing or only whitespace is shown as "No Name".
        this.name = if (this.name.trim().isEmpty()) "No Name" else this.name
        this.email = userData?.profile?.email ?: ""
        this.picUrl = userData?.profile?.image
        this.imageData = userData?.profile?.imageData
        // Only built when a profile image path exists. UploadFileSource.PROFILE selects the
        // profile storage location for that path.
        downloadRef =
            picUrl?.let {
                ImageReferenceUtils.getDownloadStorageRef(
                    UploadFileSource.PROFILE,
                    it,
                    false
                )
            }

        val planData = activePlan?.plan
        duration = planData?.planDuration ?: 0
        // This local value shadows the startDate field; the field is assigned separately below. A
        // null start makes getDateRange return the "no active plan" text.
        val startDate = planData?.startDate
        val endDate = user?.user?.endDate
        dateRange = getDateRange(startDate, duration, endDate)
        Timber.d("**DATE-RANGE==" + dateRange)
        durationType = planData?.durationType ?: ""
        planState = planData?.planState ?: ""
        this.startDate = planData?.startDate ?: ""
        // The list must be emptied before getUserProfileDetail appends. Otherwise every rebuild
        // would add a second copy of each menu item.
        cellList.clear()
        getUserProfileDetail()
    }

    /**
     * Packs the header fields taken by the last setupView call into one value. The plan label is
     * recomputed on each call against today's date.
     */
    fun getHeaderDetails(): UserProfileHeaderDetails {
        return UserProfileHeaderDetails(
            name,
            email,
            duration,
            durationType,
            dateRange,
            picUrl,
            imageData,
            downloadRef,
            getPlanState(planState, duration)
        )
    }

    /**
     * A null or empty planState gives the pending label. Otherwise the end day is the startDate
     * field plus planDuration days, and the plan counts as active only while that end day is
     * strictly after today. Example: a 30-day plan starting on day D ends on D+30, so on day D+30
     * the comparison is 0 and the label is "PLAN COMPLETED".
     */
    private fun getPlanState(planState: String?, planDuration: Int): String {
        return if (TextUtils.isEmpty(planState)) {
            "PENDING PLAN ACTIVATION"
        } else {
            val endDate =
                DateHelper.addDaysToDate(
                    DateHelper.getDate(startDate, "yyyyMMdd"),
                    planDuration
                )
            // Today is formatted and parsed back with the same yyyyMMdd pattern. This drops the
            // time of day, so it compares by day against the parsed end date.
            val currentDate =
                DateHelper.getDate(
                    DateHelper.getCurrentDate("yyyyMMdd"),
                    "yyyyMMdd"
                )
            if (endDate.compareTo(currentDate) > 0) {
                "ACTIVE PLAN"
            } else {
                "PLAN COMPLETED"
            }
        }
    }

    /**
     * Appends the menu in a fixed order: account items, a separator, trainer/explore/payment
     * items, a separator, app and support items, a separator, data and session items, and finally
     * the footer. Each item carries its ProfileSection ordinal as its identifier. The whole list
     * is posted as one Success state at the end.
     */
    private fun getUserProfileDetail() {
        val user = UserRepository.getCurrentUser()
        // A null onboarding_skipped flag counts as not skipped.
        val onboardingSkipped = user?.user?.onboarding_skipped == true
        val myProfileText =
            keyToString(app, "myProfile", R.string.myProfile)
        // The "new" badge on My Profile shows only when the user skipped onboarding and the
        // trainer's onboarding config enables the complete-profile prompt. It is false in every
        // other case, including a missing trainer.
        val isCompleteProfileEnabled = if (onboardingSkipped) {
            TrainerRepository.getTrainer()?.trainer?.appConfig?.obConfig?.showsCompleteProfile == true
        } else {
            false
        }
        cellList.add(
            UserProfileItem(
                myProfileText,
                R.drawable.ic_user_profile,
                R.drawable.ic_more,
                ProfileSection.MY_PROFILE.ordinal,
                isNew = isCompleteProfileEnabled
            )
        )
        val measurements =
            keyToString(app, "measurementTargets", R.string.measurementGoals)

        cellList.add(
            UserProfileItem(
                measurements,
                R.drawable.ic_measurement,
                R.drawable.ic_more,
                ProfileSection.MEASUREMENTS.ordinal
            )
        )

        cellList.add(
            UserProfileItem(
                app.resources.getString(R.string.connectedApps),
                R.drawable.ic_profile_connected_apps,
                R.drawable.ic_more,
                ProfileSection.CONNECTED_APPS.ordinal
            )
        )
        cellList.add(UserProfileItem(app.getString(R.string.reminders), R.drawable.ic_reminder_check_in, R.drawable.ic_more, ProfileSection.REMINDER.ordinal))
        cellList.add(UserProfileItem(app.getString(R.string.order_history), R.drawable.ic_manage_sub, R.drawable.ic_more, ProfileSection.ORDER_HISTORY.ordinal))

        var unitsLabel = keyToString(app, "unitSystem", R.string.unitSystem)

        cellList.add(
            UserProfileItem(
                unitsLabel,
                R.drawable.ic_unit_system,
                R.drawable.ic_more,
                ProfileSection.SETTINGS.ordinal,
                isExploreVisible = false
            )
        )
        cellList.add(SeparatorCell(25, true))

        var trainerCompany = TrainerRepository.getTrainer()?.trainer
        // A non-blank aboutFullText text wins. Otherwise the label is the localized "About"
        // followed by the suffix from getGymOrTrainerSuffix; for example, a trainer with a blank
        // profile name and features.trainers true gets "About" plus the gym string.
        var aboutTrainerCompany = keyToString(app, "aboutFullText")
        if (aboutTrainerCompany.isNullOrBlank()) {
            aboutTrainerCompany =
                app.resources.getString(R.string.about) + " " + getGymOrTrainerSuffix(
                    trainerCompany
                )
        }

        // Uses the company icon when the trainer's trainers feature is on, and the single-trainer
        // icon otherwise, including when the trainer is null.
        var userProfileItem = UserProfileItem(
            aboutTrainerCompany,
            if (trainerCompany?.features?.trainers == true) R.drawable.ic_profile_company else R.drawable.ic_profile_trainer,
            R.drawable.ic_more,
            ProfileSection.TRAINER_PROFILE.ordinal,
            isExploreVisible = true
        )
        cellList.add(userProfileItem)
        val currentUser = UserRepository.getCurrentUser()?.user
        // The assigned-trainer item needs both a non-empty trainer_id on the user and the
        // trainer's aboutTrainer feature. Its label joins "About" with trainer_name as given.
        if (currentUser?.trainer_id.isNullOrEmpty().not()) {
            if (trainerCompany?.features?.aboutTrainer == true) {
                //Add a menu item for the assigned trainer
                var aboutAssignTrainer =
                    (app.resources.getString(R.string.about) + " " + currentUser?.trainer_name)
                userProfileItem = UserProfileItem(
                    aboutAssignTrainer,
                    R.drawable.ic_profile_trainer,
                    R.drawable.ic_more,
                    ProfileSection.ASSIGN_TRAINER_PROFILE.ordinal,
                    isExploreVisible = true
                )
                cellList.add(userProfileItem)
            }
        }

        // The resources item appears only when the user has an explore config for the profile. Its
        // title falls back to the RESOURCES tab's display value when no localized title exists.
        val exploreConfig: ExploreConfig? =
            UserRepository.getCurrentUser()?.isResourceEnabledForProfile()
        if (exploreConfig != null) {
            val title = exploreConfig.onlyTitleLocalized ?: ExploreTabType.RESOURCES.displayValue
            userProfileItem = UserProfileItem(
                title,
                R.drawable.ic_profile_resource,
                R.drawable.ic_more,
                ProfileSection.EXPLORE_RESOURCE.ordinal,
                isExploreVisible = true
            )
            cellList.add(userProfileItem)
        }

        // Explore Plans appears only when the trainer has payment_enabled_android_v2 set to true;
        // null counts as off.
        if (trainerCompany?.payment_enabled_android_v2 == true) {
            var explorePlans = keyToString(app, "explorePlans", R.string.explorePlansTitle)
            cellList.add(
                UserProfileItem(
                    explorePlans,
                    R.drawable.ic_explore,
                    R.drawable.ic_more,
                    ProfileSection.EXPLORE_PLANS.ordinal,
                    isBottomBarVisible = true
                )
            )
        }

        // Manage Subscription needs both a current purchase in subscription mode and the trainer's
        // manage-subscription setting.
        val packPaymentMode = currentUser?.currPurchase?.pack?.mode
        if (packPaymentMode == PackPaymentMode.SUBSCRIPTION.value && TrainerRepository.getTrainer()
                ?.isManageSubscriptionEnabled() == true
        ) {
            val manageSubscription =
                keyToString(app, "manageSubscription", R.string.manageSubscription)
            cellList.add(
                UserProfileItem(
                    manageSubscription,
                    R.drawable.ic_manage_sub,
                    R.drawable.ic_more,
                    ProfileSection.MANAGE_SUBSCRIPTION.ordinal,
                    isBottomBarVisible = true
                )
            )
        }

        (cellList.last() as? UserProfileItem)?.bottomBar = false
        // The statement just above clears bottomBar on whichever cell ended this group. Because of
        // the as? cast, it does nothing when the last cell is not a UserProfileItem.
        cellList.add(SeparatorCell(25, true))

        var rateApp = keyToString(app, "rateApp", R.string.rateApp)
        cellList.add(
            UserProfileItem(
                rateApp,
                R.drawable.ic_star,
                R.drawable.ic_more,
                ProfileSection.RATE_APP.ordinal
            )
        )

        var tellFriend = keyToString(app, "tellFriend", R.string.tellFriend)
        cellList.add(
            UserProfileItem(
                tellFriend,
                R.drawable.ic_shareapp,
                R.drawable.ic_more,
                ProfileSection.SHARE.ordinal,
                isExploreVisible = true
            )
        )

        // The support-channel item is added only when isChatModeHidden is true, meaning the
        // trainer's chat is group-only. It shows the "new" badge when at least one private message
        // is counted.
        if (isChatModeHidden()) {
            //Add a menu item for support channel
            val supportText =
                keyToString(app, "supportChannel", R.string.supportChannel)

            val privateMessageCount =
                ChatRepository.calculatePrivateBadgeCount()

            cellList.add(
                UserProfileItem(
                    supportText,
                    R.drawable.ic_chat_bubble_small,
                    R.drawable.ic_more,
                    ProfileSection.SUPPORT_CHANNEL.ordinal,
                    isExploreVisible = true,
                    isNew = privateMessageCount > 0
                )
            )
        }

        // The feedback item is added only when the trainer lists at least one feedback channel. A
        // null anywhere in the chain skips it.
        trainerCompany?.features?.feedBack?.channels
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                cellList.add(
                    UserProfileItem(
                        app.resources.getString(R.string.giveFeedback),
                        R.drawable.ic_profile_feedback,
                        R.drawable.ic_more,
                        ProfileSection.FEEDBACK.ordinal,
                        isExploreVisible = false
                    )
                )
            }

        (cellList.last() as? UserProfileItem)?.bottomBar = false
        // As with the previous group, the last item before this separator has bottomBar cleared,
        // and non-item cells are left untouched.
        cellList.add(SeparatorCell(25, true))

        // Total size of locally downloaded workout videos. The clear-data item appears only when
        // it is above zero, and its label is the deleteData text, " - ", and the size formatted
        // with SI units.
        val downloadFileLocalPathSize =
            FileUtils.getDownloadFileLocalPathSize(DownloadFileType.WO_VIDEO_FILE.value)
        if (downloadFileLocalPathSize > 0) {
            val deleteDataText = app.getString(R.string.deleteData)
            cellList.add(
                UserProfileItem(
                    "$deleteDataText - ${FileUtils.humanReadableByteCountSI(
                        downloadFileLocalPathSize
                    )}",
                    R.drawable.ic_clear_downloads,
                    R.drawable.ic_more,
                    ProfileSection.CLEAR_DATA.ordinal,
                    isExploreVisible = true
                )
            )
        }

        // Change Password appears only when the stored user_email_password_based preference is
        // true. The preference defaults to false when it is absent.
        if (isPasswordBasedEmail()) {
            var changePassword =
                keyToString(app, "changePassword", R.string.changePassword)
            cellList.add(
                UserProfileItem(
                    changePassword,
                    R.drawable.ic_change_password,
                    R.drawable.ic_more,
                    ProfileSection.CHANGE_PASSWORD.ordinal,
                    isExploreVisible = true
                )
            )
        }

        // Logout is always the last menu item and uses a different trailing icon from the others.
        var logoutText = keyToString(app, "logout", R.string.logout)
        cellList.add(
            UserProfileItem(
                logoutText,
                R.drawable.ic_logout,
                R.drawable.ic_more_dots,
                ProfileSection.LOGOUT.ordinal,
                isBottomBarVisible = false,
                isExploreVisible = false
            )
        )

        // The footer name is picked in order: the common-app string when appPrefernce.isCommonApp
        // is set, otherwise the powered-by string unless the trainer's noFb feature is true, and
        // otherwise the app name.
        val noFb = TrainerRepository.getTrainer()?.trainer?.features?.noFb == true
        val footerName = if (appPrefernce.isCommonApp) {
            app.resources.getString(R.string.fitbudd_for_client)
        } else if (noFb.not()) {
            app.resources.getString(R.string.powered_by_fitbud)
        } else {
            app.resources.getString(R.string.app_name)
        }

        // Reads this app's own package info. A null versionName is formatted as an empty string
        // into the version_data resource.
        val versionName = app.getString(
            R.string.version_data,
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        )
        val profileFooter = ProfileFooter(
            name = footerName,
            version = versionName
        )
        cellList.add(UserProfileFooter(profileFooter))

        // postValue lets the rebuild run off the main thread. Observers receive the list on the
        // main thread afterwards.
        _profileListLiveData.postValue(DataState.Success(cellList))
    }

    /**
     * Returns true only when a trainer exists and its chat mode is group-only. A missing trainer
     * gives false.
     */
    fun isChatModeHidden(): Boolean {
        val trainer = TrainerRepository.getTrainer()
        return trainer?.isChatModeGroupOnly() == true
    }

    /**
     * A null trainer gives the trainer string. A non-blank profile name is used as it stands.
     * Otherwise the result is the gym string when features.trainers is true, and the trainer
     * string when it is false or null.
     */
    private fun getGymOrTrainerSuffix(trainerCompany: Trainer?): String {
        if (trainerCompany == null) {
            return app.resources.getString(R.string.trainer)
        } else {
            if (trainerCompany.profile?.name?.isNotBlank() == true) {
                return trainerCompany.profile?.name ?: ""
            } else {
                if (trainerCompany.features?.trainers == true) {
                    return app.resources.getString(R.string.gym)
                } else {
                    return app.resources.getString(R.string.trainer)
                }
            }

        }
    }

    /**
     * Runs on the IO dispatcher. The success resource is posted only after UserRepository.logout
     * returns.
     */
    fun doUserLogout() {
        viewModelScope.launch(Dispatchers.IO) {
            UserRepository.logout(app)
            _logoutLiveData.postValue(Resource(true))
        }
    }

    /**
     * Launched in the base view model's scope. On Success, the stored access token is set to null
     * and true is posted. On Failure, false is posted. Any other result type posts nothing.
     */
    fun disconnectFitBit(){
        launch {
            val result = FitBitApiManager.revokeUserAccessToken()
            if (result is Result.Success) {
                FitBitApiManager.saveUserAccessToken(
                    null
                )
                _fitBitDisconnected.postValue(Event(true))
            } else if (result is Result.Failure) {
                _fitBitDisconnected.postValue(Event(false))
            }
        }
    }

    /**
     * Snapshot handed to the header view. planState holds one of the three display labels from
     * getPlanState, not a PlanState value.
     */
    data class UserProfileHeaderDetails(
        var userName: String = "",
        var email: String = "",
        var duration: Int = 0,
        var durationType: String = "",
        var dateRange: String = "",
        val picUrl: String? = "",
        val imageData: String? = "",
        val downloadRef: StorageReference? = null,
        var planState: String? = null
    )

    /**
     * A null start gives the "no active plan" text. Otherwise the end comes from strEndDate when
     * it is present; if not, it is the start plus duration minus one day, counting the first day.
     * Example: a 7-day plan starting on day D shows D as "dd MMM" and D+6 as "dd MMM yyyy". A
     * duration of 0 would give the day before the start.
     */
    private fun getDateRange(strStartDate: String?, duration: Int, strEndDate: String?): String {
        strStartDate ?: return app.getString(R.string.noActivePlan)
        val calendar = Calendar.getInstance()
        val startDate =
            DateHelper.getDate(strStartDate, "yyyyMMdd")
        calendar.time = startDate
        val startDateText = DateHelper.parseDate(startDate, "dd MMM")
        calendar.add(Calendar.DATE, duration - 1)

        var endDate = if (strEndDate == null) {
            DateHelper.parseDate(
                calendar.time,
                "dd MMM yyyy"
            )
        } else {
            DateHelper.parseDate(
                DateHelper.getDate(
                    strEndDate,
                    "yyyyMMdd"
                ), "dd MMM yyyy"
            )
        }
        return "$startDateText - $endDate"
    }

    private fun setPlanStatus() {
        // Today is formatted as yyyyMMdd so it can be compared as a number with the user's end
        // date. Digits ordered from year to day grow with time, so larger numbers are later days.
        val currentDate = SimpleDateFormat("yyyyMMdd").format(
            Date()
        )
        val user = UserRepository.getCurrentUser()
        val userData = user?.user
        if (PlanRepository.getActivePlan() == null) {
            currentPlanState = when {
                userData?.current_plan_status == PlanState.Expired.value -> PlanState.Expired
                userData?.currPurchase == null && userData?.plan_assign == null -> PlanState.ShouldPurchase
                else -> PlanState.Inactive
            }
            return
        }
        startDate = PlanRepository.getActivePlan()?.plan?.startDate!!
        var isSubscriptionPlan =
            userData?.currPurchase?.pack?.mode == PackPaymentMode.SUBSCRIPTION.value
        var planEndDate = user?.user?.endDate
        var planState = PlanRepository.getActivePlan()?.plan?.planState ?: PlanState.Inactive.value
        currentPlanState = if (checkIfPlanActive(
                planState,
                planEndDate,
                currentDate,
                isSubscriptionPlan
            )
        ) {
            PlanState.Activated
        } else if (planState.equals(PlanState.Inactive.value, ignoreCase = true)) {
            PlanState.Inactive
        } else PlanState.Expired
    }

    /**
     * Subscription plans depend only on the plan state being activated. Other plans also need the
     * end date on or after today, so the last day still counts as active. A null end date is
     * treated as 0, which never passes.
     */
    private fun checkIfPlanActive(
        planState: String?,
        endDate: String?,
        currentDate: String,
        isSubscriptionPlan: Boolean
    ): Boolean {
        return if (isSubscriptionPlan) {
            planState.equals(PlanState.Activated.value, ignoreCase = true)
        } else {
            planState.equals(PlanState.Activated.value, ignoreCase = true) && (endDate?.toSafeLong()
                ?: 0L) >= currentDate.toLong()
        }
    }

    /**
     * Prefers the current purchase's pack title, then the assigned plan's pack title. "Custom
     * Plan" is returned whenever the user is missing, the repository is not initialized, or the
     * chosen title is null.
     */
    fun getPlanName(): String {
        val userData = UserRepository.getCurrentUser() ?: return "Custom Plan"
        return when {
            UserRepository.isInitialized() && userData.user.currPurchase != null -> {
                userData.user.currPurchase?.pack?.title ?: return "Custom Plan"
            }
            UserRepository.isInitialized() && userData.user.plan_assign != null -> {
                userData.user.plan_assign?.pack?.title ?: return "Custom Plan"
            }

            else -> {
                return "Custom Plan"
            }
        }
    }

    /**
     * For subscription-mode purchases, the text depends on the subscription status. Any other
     * purchase, or none, goes to getDateRange with the user's own start and end dates and the
     * repository's display duration.
     */
    fun getPlanDateRange(): String {
        val userData = UserRepository.getCurrentUser() ?: return ""
        var planDateRange = ""
        val packPaymentMode = userData.user.currPurchase?.pack?.mode
        if (packPaymentMode != null && packPaymentMode == PackPaymentMode.SUBSCRIPTION.value) {
            when (userData.user.subscription?.status) {
                SubscriptionStatus.Active.value -> {
                    // The trial text needs all three: a trial, a billing date, and the trialing
                    // status. Otherwise the renewal branch below is used.
                    planDateRange = if (userData.user.trial != null && userData.user.trial?.billingDate != null && userData.user.trial?.status == TrialStatus.TRIALING.value) {
                        app.resources.getString(R.string.trialEnds) + " - " + (DateHelper.parseDate(
                            userData.user.trial?.billingDate?.convertISODate(),
                            "dd MMM yyyy"
                        ) ?: "")
                    } else {
                        val renewDate = DateHelper.parseDate(
                            userData.user.subscription?.renewsOn?.convertISODate(),
                            "dd MMM yyyy"
                        ) ?: ""
                        // With a recorded last payment, the renewal date is labelled as a renewal;
                        // without one, the same date is labelled as the start.
                        if (userData.user.subscription?.lastPaid != null) {
                            app.resources.getString(R.string.planRenews) + " - $renewDate"
                        } else {
                            app.resources.getString(R.string.planStarts) + " - $renewDate"
                        }
                    }
                }
                SubscriptionStatus.PastDue.value -> {
                    val renewDate = DateHelper.parseDate(
                        userData.user.subscription?.renewsOn?.convertISODate(),
                        "dd MMM yyyy"
                    ) ?: ""
                    planDateRange = app.resources.getString(R.string.renewalDue) + " - $renewDate"
                }
                // Cancelled subscriptions show "ends on" while the stored end date is after the
                // current moment, and "ended on" once it has passed.
                SubscriptionStatus.Cancelled.value -> {
                    val endDate = (userData.user.endDate ?: "").let {
                        DateHelper.getDate(
                            it,
                            "yyyyMMdd"
                        )
                    }
                    planDateRange = if(endDate.after(Date())) {
                        app.resources.getString(
                            R.string.ends_on,
                            DateHelper.parseDate(endDate, "dd MMM yyyy") ?: ""
                        )
                    } else {
                        app.resources.getString(
                            R.string.ended_on,
                            DateHelper.parseDate(endDate, "dd MMM yyyy") ?: ""
                        )
                    }
                }
                else -> {
                    // Any other status compares the end date as a yyyyMMdd number with today, so
                    // an end date equal to today still gives "ends on". Both branches format the
                    // same date and differ only in the resource string.
                    if ((userData.user.endDate?.toSafeLong() ?: 0L) >= (DateHelper.parseDate(
                            Date(),
                            "yyyyMMdd"
                        )?.toLong() ?: 0L)
                    ) {
                        val endDate = (userData.user.endDate ?: "").let {
                            DateHelper.getDate(
                                it,
                                "yyyyMMdd"
                            )
                        }
                        planDateRange = app.resources.getString(
                            R.string.ends_on,
                            DateHelper.parseDate(endDate, "dd MMM yyyy") ?: ""
                        )
                    } else {
                        val endDate = (userData.user.endDate ?: "").let {
                            DateHelper.getDate(
                                it,
                                "yyyyMMdd"
                            )
                        }
                        planDateRange = app.resources.getString(
                            R.string.ended_on,
                            DateHelper.parseDate(endDate, "dd MMM yyyy") ?: ""
                        )
                    }
                }
            }
        } else {
            return getDateRange(
                userData.user.startDate,
                getDurationToShow(),
                userData.user.endDate
            )
        }
        return planDateRange
    }

    /**
     * Returns the user's durationType, or an empty string, paired with the duration from
     * UserRepository. When there is no user, the result is ("", 0).
     */
    fun getPlanDuration(): kotlin.Pair<String, Int> {
        val userData = UserRepository.getCurrentUser() ?: return Pair("", 0)
        return Pair(userData.user.durationType ?: "", getDurationToShow())
    }

    /**
     * ShouldPurchase and any other state not listed give an empty string.
     */
    fun getPlanStatus(): String {
        return when (currentPlanState) {
            PlanState.Inactive -> app.getString(R.string.pendingActivation)
            PlanState.Activated -> app.getString(R.string.activePlan)
            PlanState.Expired -> keyToString(
                app,
                "planCompletedTitle",
                R.string.completedPlan
            )
            else -> ""
        }
    }

    // Subscribes to the pack list only while no pack state is available yet
    fun loadPackOnSale() {
        // Once a pack state has been set, later calls do nothing. The source stays attached,
        // though, so later changes to the pack list still update packLiveData.
        if (_packLiveData.value == null) {
            val source = PackRepository.getPackList()
            source?.let {
                _packLiveData.addSource(it) { listResource ->
                    if (listResource.isSuccessful()) {
                        _packLiveData.postValue(
                            DataState.Success(
                                prepareList(
                                    listResource.data()
                                )
                            )
                        )
                    } else {
                        _packLiveData.postValue(toFailureDataState(listResource.error()))
                    }
                }
            }
        }
    }

    /**
     * Returns true if at least one pack is active and has at least one active price option. A null
     * list, or a pack whose price options are null, does not count. Example: one active pack with
     * only inactive prices plus one inactive pack gives false.
     */
    private fun prepareList(list: List<PackWrap>?) : Boolean{
        if (list == null) return false
        return list.filter {
            it.pack.active == true && (it.pack.price_opts?.filter { it.active() }
                ?.isNotEmpty() == true)
        }.isNotEmpty()
    }

    /**
     * Reads the flag directly from shared preferences, so its value can change between rebuilds.
     */
    fun isPasswordBasedEmail(): Boolean {
        return appPrefernce.sharedPrefs.getBoolean("user_email_password_based", false)
    }

    /**
     * Passes through to UserRepository. getPlanDateRange and getPlanDuration both use this value
     * instead of the active plan's planDuration.
     */
    fun getDurationToShow(): Int {
        return UserRepository.getDurationToShow()
    }


    /**
     * Emissions that are not successful, including null, are ignored, so the last posted list
     * stays on screen. On success it rebuilds the list and then attaches the active-plan source,
     * so plan updates also trigger rebuilds.
     */
    inner class UserObserver : Observer<Resource<UserWrap>?> {
        override fun onChanged(listResource: Resource<UserWrap>?) {
            if (listResource?.isSuccessful() == true) {
                setupView()
                val source = PlanRepository.activePlan()
                source?.let { _profileListLiveData.addSource(it, planObserver) }
            }
        }
    }


    /**
     * Rebuilds the header fields and menu on each successful active-plan emission.
     */
    inner class PlanObserver : Observer<Resource<PlanWrap>?> {
        override fun onChanged(listResource: Resource<PlanWrap>?) {
            if (listResource?.isSuccessful() == true) {
                setupView()
            }
        }
    }

    /**
     * Rebuilds on each successful trainer emission, because many menu items and labels depend on
     * trainer features.
     */
    inner class TrainerObserver : Observer<Resource<TrainerWrap>?> {
        override fun onChanged(listResource: Resource<TrainerWrap>?) {
            if (listResource?.isSuccessful() == true) {
                setupView()
            }
        }
    }


    /**
     * Rebuilds on each successful staff emission and ignores all other emissions.
     */
    inner class StaffObserver : Observer<Resource<StaffWrap>?> {
        override fun onChanged(listResource: Resource<StaffWrap>?) {
            if (listResource?.isSuccessful() == true) {
                setupView()
            }
        }
    }

}
