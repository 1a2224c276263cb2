/*
 * Turns a deep-link URL into one of a fixed set of in-app destinations and opens it from the
 * calling activity. navigateToDeepLinkDestination first passes the URL to
 * deepLinkDestinationFactory, which reads the host and path into a private DeepLinkDestination
 * case. It then dispatches on that case to an activity start, a fragment transaction, a toast, or
 * a ProgressDialogFragment whose success and error callbacks carry the navigation on. Some
 * handlers check DeepLinkInterActor, the signed-in user or the Koin-injected AppPreference before
 * choosing. getDeepLinkFor builds links in a host-plus-path form that the factory can parse back.
 */
package com.seltafen.fitness.utils.deeplink

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.ExploreListActivity
import com.seltafen.fitness.explore.MealScheduleDetailsActivity
import com.seltafen.fitness.explore.ProgramScheduleDetailsActivity
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.popup.AppTrackerPopup
import com.seltafen.fitness.ui.userprofile.connectedapp.ConnectedAppFragment
import com.seltafen.fitness.ui.userprofile.profileQuestionnaire.ProfileQuestionnaireFragment
import com.seltafen.fitness.ui.userprofile.trackmeasurements.MeasurementTargetFragment
import com.seltafen.fitness.utils.openAppPageInPlayStore
import com.seltafen.fitness.utils.openDeviceNotificationSettings
import com.seltafen.fitness.utils.startBrowserInternalWithUrl
import com.seltafen.fitness.utils.startCompletePurchaseActivityForResult
import com.seltafen.fitness.utils.startHomeActivity
import com.seltafen.fitness.utils.startLiveSessionActivity
import com.seltafen.fitness.utils.startOnBoardingActivity
import com.seltafen.fitness.utils.startPlanPurchaseActivity
import com.seltafen.fitness.views.ProgressDialogFragment
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.ExploreTabType
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Holds no navigation state of its own, so the same object can serve every activity; the only
 * field is the injected preference store.
 */
object DeepLinkNavigator : KoinComponent {

    /**
     * Resolved lazily through Koin on first use, which here is only the connected-apps path and
     * the tracker popup, both reading the Google Fit and Fitbit flags.
     */
    private val appPreference: AppPreference by inject()

    /**
     * Every branch acts on the given activity, so it must still be usable when this runs. An
     * exception thrown inside the try, including a failed cast to FragmentNavigation, ends in one
     * generic error toast. Work that happens later in callbacks, such as the token listener or
     * popup actions, runs outside this try.
     */
    fun navigateToDeepLinkDestination(url: String, activity: BaseActivity<*>) {
        try {
            when (val deepLinkDestination = deepLinkDestinationFactory(url)) {
                is DeepLinkDestination.HomePage -> {
                    // restore and noRestore come straight from the "restore" and "no-restore"
                    // pages; other home links pass false for both.
                    activity.startHomeActivity(
                        deepLinkDestination.restore,
                        deepLinkDestination.noRestore
                    )
                }
                is DeepLinkDestination.PlanListPage -> {
                    // A null list means the link had neither an ids query nor a plan segment, so
                    // the purchase screen opens without a filter.
                    val planIdList = deepLinkDestination.planIdList
                    if (planIdList != null)
                        activity.startPlanPurchaseActivity(planIdList = planIdList)
                    else
                        activity.startPlanPurchaseActivity()
                }
                is DeepLinkDestination.PlanDetailPage -> {
                    // planId here is the second path segment of a /packs link, for example "abc"
                    // from /packs/abc; it is forwarded as the pack path.
                    handlePlanDetailDeepLinkNavigation(activity, deepLinkDestination.planId)
                }
                is DeepLinkDestination.PlanPurchasePage -> {
                    // The destination holds the whole original URL, so the query is read here
                    // rather than in the factory.
                    val uri = Uri.parse(deepLinkDestination.packPurchaseUrl)
                    // Both planId and priceId must be present to take the prepay-check route; with
                    // only one of them the full URL goes to the purchase activity unchanged.
                    if (uri.queryParameterNames.contains("planId") && uri.queryParameterNames.contains(
                            "priceId"
                        )
                    ) {
                        handlePackPurchasePrepayCheck(
                            uri.getQueryParameter("planId") ?: "",
                            uri.getQueryParameter("priceId") ?: "",
                            activity
                        )
                    } else
                        activity.startCompletePurchaseActivityForResult(deepLinkDestination.packPurchaseUrl)
                }
                is DeepLinkDestination.LiveSessionJoinPage -> {
                    // A join link with no id query does nothing: no toast and no screen.
                    deepLinkDestination.bookingDocId?.let {
                        handleJoinLiveSessionDeepLinkNavigation(it, activity)
                    }
                }
                is DeepLinkDestination.LiveSessionDetailPage -> {
                    // Unlike the join case, a null id is passed on so the handler can load the
                    // latest session instead.
                    handleLiveSessionDeepLinkNavigation(deepLinkDestination.bookingDocId, activity)
                }
                DeepLinkDestination.OnBoardingPage -> {
                    // Comparing with != true also starts onboarding when there is no current user,
                    // since the safe call then yields null.
                    if (UserRepository.getCurrentUser()?.isOnboardingComplete() != true) {
                        activity.startOnBoardingActivity()
                    } else {
                        activity.showLongToast(activity.getString(R.string.onboardingLinkError))
                    }
                }
                is DeepLinkDestination.CheckInPage -> {
                    val checkInId = deepLinkDestination.checkInId
                    val canEdit = deepLinkDestination.canEdit
                    // canEdit is true only when the link had a non-blank edit query value; see the
                    // factory's checkin branch.
                    handleCheckInDeepLinkNavigation(checkInId, activity, canEdit)
                }
                DeepLinkDestination.DeviceNotificationSettingsPage -> {
                    activity.openDeviceNotificationSettings()
                }
                // The cast assumes the activity implements FragmentNavigation; if it does not, the
                // cast throws and the catch shows the error toast.
                DeepLinkDestination.MeasurementTargetPage -> {
                    (activity as FragmentNavigation).startFragment(
                        activity,
                        R.id.fl_content,
                        MeasurementTargetFragment.getInstance()
                    )
                }
                // Opens an authenticated web page; the work finishes asynchronously after this
                // call returns.
                DeepLinkDestination.ManageSubscription -> {
                    handleManageAppsDeepLinkNavigation(activity)
                }
                DeepLinkDestination.ProfileDetailPage -> {
                    (activity as FragmentNavigation).startFragment(
                        activity,
                        R.id.fl_content,
                        ProfileQuestionnaireFragment.getInstance()
                    )
                }
                // Both the update and the rate links open the same store page.
                DeepLinkDestination.AppUpdatePage -> {
                    activity.openAppPageInPlayStore()
                }
                DeepLinkDestination.RatePage -> {
                    activity.openAppPageInPlayStore()
                }
                DeepLinkDestination.ConnectedDevicesPage -> {
                    handleConnectedAppsDeepLinkNavigation(activity)
                }
                is DeepLinkDestination.BrowserPage -> {
                    // Reached for any URL the factory could not match to an app page, since
                    // defaultPage wraps it as a browser page.
                    activity.startBrowserInternalWithUrl(deepLinkDestination.url)
                }
                DeepLinkDestination.ChatPage -> {
                    // When already on the home screen only the bottom tab changes; no new activity
                    // is started.
                    if (activity is HomeActivity) {
                        activity.setBottomNavigationItem(R.id.launcher_chat)
                    } else {
                        // From any other screen, the original URL goes to HomeActivity in the
                        // "deep_link" extra, CLEAR_TOP reuses an existing home instance in the
                        // task, and this activity is finished.
                        val homeIntent = Intent(activity, HomeActivity::class.java)
                        homeIntent.putExtra("deep_link", url)
                        homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        activity.startActivity(homeIntent)
                        activity.finish()
                    }
                }
                is DeepLinkDestination.ExploreProgramSchedulePage -> {
                    // The schedule id is wrapped in an ExploreItemCell under "explore_item_cell";
                    // the meal branch below builds the same extra for a different activity.
                    val intent = Intent(activity, ProgramScheduleDetailsActivity::class.java)
                    intent.putExtra(
                        "explore_item_cell", ExploreItemCell(
                            deepLinkDestination.scheduleId, ""
                        )
                    )
                    // The program and meal schedule screens are both started with request code
                    // 235, so a result handler cannot tell them apart by code alone.
                    activity.startActivityForResult(intent, 235)
                }
                is DeepLinkDestination.ExploreMealSchedulePage -> {
                    val intent = Intent(activity, MealScheduleDetailsActivity::class.java)
                    intent.putExtra(
                        "explore_item_cell", ExploreItemCell(
                            deepLinkDestination.scheduleId, ""
                        )
                    )
                    activity.startActivityForResult(intent, 235)
                }
                is DeepLinkDestination.ExploreProgramCollectionPage -> {
                    // The list screen gets a WORKOUT explore config plus the collection id; the
                    // nutrition branch below differs only in the tab type.
                    val intent = Intent(activity, ExploreListActivity::class.java)
                    intent.putExtra(
                        "explore_type", ExploreConfig(
                            key = ExploreTabType.WORKOUT.value
                        )
                    )
                    intent.putExtra(
                        "explore_collection_id",
                        deepLinkDestination.collectionId
                    )
                    activity.startActivity(intent)
                }
                is DeepLinkDestination.ExploreMealCollectionPage -> {
                    val intent = Intent(activity, ExploreListActivity::class.java)
                    intent.putExtra(
                        "explore_type", ExploreConfig(
                            key = ExploreTabType.NUTRITION.value
                        )
                    )
                    intent.putExtra(
                        "explore_collection_id",
                        deepLinkDestination.collectionId
                    )
                    activity.startActivity(intent)
                }
                is DeepLinkDestination.ExplorePage -> {
                    // On the home screen the link takes effect only if the user has explore
                    // enabled; otherwise it is silently dropped.
                    if (activity is HomeActivity) {
                        if (UserRepository.getCurrentUser()?.isExploreEnabled() == true) {
                            // The entry type is written to the activity's current intent before
                            // the tab is selected; it may be null for a bare /explore link.
                            activity.intent?.putExtra(
                                "explore_entry",
                                deepLinkDestination.type
                            )
                            activity.setBottomNavigationItem(R.id.launcher_explore)
                        }
                    } else {
                        // Same hand-off as the chat branch: home receives the raw URL, and this
                        // screen closes.
                        val intent = Intent(activity, HomeActivity::class.java)
                        intent.putExtra("deep_link", url)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        activity.startActivity(intent)
                        activity.finish()
                    }
                }
            }
        } catch (ex: Exception) {
            // The original exception is discarded, so failures cannot be told apart from this
            // toast.
            activity.showLongToast(activity.getString(R.string.txt_error_oops_went_wrong))
        }
    }

    /**
     * Both ids are non-null but may be empty strings, since missing query values fall back to ""
     * at the call site.
     */
    private fun handlePackPurchasePrepayCheck(planId: String, priceId: String, activity: BaseActivity<*>) {
        val bundle = Bundle()
        bundle.putString("prepay_check_plan", planId)
        bundle.putString("prepay_check_pricing", priceId)

        // The dialog is shown under its shared TAG, and the continuation is decided by the ok or
        // error callback, not by this method.
        ProgressDialogFragment.getInstance(
            bundle, packPurchasePrepayCheckOk(activity), packPurchasePrepayCheckError(activity)
        )
            .show(activity.supportFragmentManager, ProgressDialogFragment.TAG)
    }

    /**
     * planPath is stored under "pack_path" and also captured by the ok callback so it is known
     * once loading finishes.
     */
    private fun handlePlanDetailDeepLinkNavigation(activity: BaseActivity<*>, planPath: String) {
        val bundle = Bundle()
        bundle.putString("pack_path", planPath)

        ProgressDialogFragment.getInstance(bundle, planDetailOk(activity, planPath), planDetailError(activity))
            .show(activity.supportFragmentManager, ProgressDialogFragment.TAG)
    }

    /**
     * Tries three outcomes in order: a joinable session starts with the extra true flag, an
     * upcoming session starts without it, and anything else shows the call-ended toast.
     */
    private fun handleJoinLiveSessionDeepLinkNavigation(
        bookingDocId: String, activity: BaseActivity<*>
    ) {
        if (DeepLinkInterActor.canJoinLiveSession(bookingDocId)) {
            activity.startLiveSessionActivity(
                bookingDocId,
                true
            )
        } else {
            if (DeepLinkInterActor.getUpComingLiveSessionById(bookingDocId) != null) {
                activity.startLiveSessionActivity(
                    bookingDocId
                )
            } else {
                activity.showLongToast(activity.getString(R.string.callEndedError))
            }
        }
    }

    /**
     * A non-null id must match an upcoming session, or the link-error toast is shown; a null id
     * instead opens a dialog flagged "latest_live_session" to look up the most recent one.
     */
    private fun handleLiveSessionDeepLinkNavigation(
        bookingDocId: String?,
        activity: BaseActivity<*>
    ) {
        bookingDocId?.let {
            if (DeepLinkInterActor.getUpComingLiveSessionById(it) != null) {
                // bookingDocId is the same value as it here, already known to be non-null inside
                // let.
                activity.startLiveSessionActivity(
                    bookingDocId
                )
            } else {
                activity.showLongToast(activity.getString(R.string.callLinkError))
            }
        } ?: run {
            val bundle = Bundle()
            bundle.putBoolean("latest_live_session", true)

            ProgressDialogFragment.getInstance(
                bundle, latestLiveSessionOk(activity), latestLiveSessionError(activity)
            ).show(activity.supportFragmentManager, ProgressDialogFragment.TAG)
        }
    }

    /**
     * Four cases: a blank or missing id opens the add flow; a read-only link opens view; an
     * editable link opens edit only when DeepLinkInterActor allows it; otherwise an error toast.
     * For example, ref=42 with edit=1 and editing disallowed lands on the toast.
     */
    private fun handleCheckInDeepLinkNavigation(
        checkInId: String?,
        activity: BaseActivity<*>,
        canEdit: Boolean,
    ) {
        if (checkInId.isNullOrBlank()) {
            val bundle = Bundle()
            bundle.putBoolean("add_check_in", true)

            ProgressDialogFragment.getInstance(
                bundle, addCheckInOk(activity), addCheckInError(activity)
            ).show(activity.supportFragmentManager, ProgressDialogFragment.TAG)

        } else if (canEdit.not()) {
            val bundle = Bundle()
            bundle.putString("check_in_doc_id", checkInId)

            ProgressDialogFragment.getInstance(
                bundle, viewCheckInOk(activity, canEdit), viewCheckInError(activity)
            ).show(activity.supportFragmentManager, ProgressDialogFragment.TAG)

        } else if (canEdit && DeepLinkInterActor.isCheckInEditAllowed) {
            val bundle = Bundle()
            bundle.putString("check_in_doc_id", checkInId)

            ProgressDialogFragment.getInstance(
                bundle, editCheckInOk(activity, canEdit), editCheckInError(activity)
            ).show(activity.supportFragmentManager, ProgressDialogFragment.TAG)

        } else {
            activity.showLongToast(activity.getString(R.string.txt_error_oops_went_wrong))
        }
    }

    /**
     * With no signed-in Firebase user the safe call stops and nothing happens. getIdToken(false)
     * may return a cached token instead of forcing a refresh, and only the success listener is
     * attached, so a token failure is silent.
     */
    private fun handleManageAppsDeepLinkNavigation(activity: BaseActivity<*>) {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)
            ?.addOnSuccessListener { idTokenResult ->
                val idToken = idTokenResult.token
                if (idToken != null) {
                    // The URL is built from fixed path segments with the ID token added as the
                    // "fb-token" query parameter; appendQueryParameter encodes the token.
                    val downloadUrl = Uri.parse("https://bff.fitness-app.example/").buildUpon()
                        .appendPath("manage-subscription").appendPath("fitness-app-prod-v1")
                        .appendPath("coach").appendQueryParameter("fb-token", idToken).toString()
                    activity.startBrowserInternalWithUrl(downloadUrl)
                }
            }
    }

    /**
     * If a tracker is already active, given the two preference flags, the connected-apps screen
     * opens directly; otherwise the user is asked to choose one first.
     */
    private fun handleConnectedAppsDeepLinkNavigation(activity: BaseActivity<*>) {
        if (DeepLinkInterActor.isUserActivityTrackerEnabled(
                activity.applicationContext,
                appPreference.isGoogleFitEnabled,
                appPreference.isFitbitEnabled
            )
        ) {
            (activity as FragmentNavigation).startFragment(
                activity,
                R.id.fl_content,
                ConnectedAppFragment.getInstance()
            )
        } else {
            activity.showFitnessApiChoiceDialog()
        }
    }

    /**
     * Either tracker choice opens the same connected-apps fragment. Each listener receives its
     * current enabled flag, and cancel only closes the popup.
     */
    private fun BaseActivity<*>.showFitnessApiChoiceDialog() {
        AppTrackerPopup.setTitle(getString(R.string.connectWearableAlertTitle))
            .setMessage(getString(R.string.connectWearableAlertDesc))
            .isCancellable()
            .setGoogleFitListener(appPreference.isGoogleFitEnabled) {
                (this as FragmentNavigation).startFragment(
                    this,
                    R.id.fl_content,
                    ConnectedAppFragment.getInstance()
                )
            }
            .setFitbitListener(appPreference.isFitbitEnabled) {
                (this as FragmentNavigation).startFragment(
                    this,
                    R.id.fl_content,
                    ConnectedAppFragment.getInstance()
                )
            }
            .setEndActionText(getString(R.string.cancel)) {}
            .show(supportFragmentManager)
    }

    /**
     * Only four hosts are parsed; a null or unknown host goes to defaultPage. For the "home" host
     * the page is the first segment; for the web hosts it is the second, unless the first is
     * "packs" or "explore". For example, host/app/chat gives segments [app, chat] and page "chat",
     * while home/chat gives "chat" directly.
     */
    private fun deepLinkDestinationFactory(url: String): DeepLinkDestination {
        val uri = Uri.parse(url)
        uri.authority ?: return defaultPage(url)
        when (uri.authority) {
            "demo.fitness-app.example", "home", "get.fitness-app.example", "coach.fitness-app.example" -> {
                // "home" links carry the page in the first segment, web links in the second
                val page = if (uri.authority == "home") {
                    // getOrNull keeps an empty path from throwing; a null page matches no case and
                    // falls through to defaultPage.
                    uri.pathSegments.getOrNull(0)
                } else if (uri.pathSegments.getOrNull(0) == "packs") {
                    "packs"
                } else if (uri.pathSegments.getOrNull(0) == "explore") {
                    "explore"
                } else {
                    uri.pathSegments.getOrNull(1)
                }
                when (page) {
                    "restore" -> {
                        return DeepLinkDestination.HomePage(true, false)
                    }

                    "explore" -> {
                        // The checks run in order, so the more specific program and collection
                        // paths must come before the generic explore/workout test. For example,
                        // /explore/workout/program/77 matches workout/program and yields schedule
                        // id "77", while /explore/workout yields ExplorePage("workout").
                        val path = uri.path
                        if (path?.contains("workout/program") == true) {
                            return DeepLinkDestination.ExploreProgramSchedulePage(
                                uri.lastPathSegment ?: ""
                            )
                        } else if (path?.contains("nutrition/program") == true) {
                            return DeepLinkDestination.ExploreMealSchedulePage(
                                uri.lastPathSegment ?: ""
                            )
                        } else if (path?.contains("workout/collection") == true) {
                            return DeepLinkDestination.ExploreProgramCollectionPage(
                                uri.lastPathSegment ?: ""
                            )
                        } else if (path?.contains("nutrition/collection") == true) {
                            return DeepLinkDestination.ExploreMealCollectionPage(
                                uri.lastPathSegment ?: ""
                            )
                        } else if (path?.contains("explore/workout") == true) {
                            return DeepLinkDestination.ExplorePage(
                                uri.lastPathSegment ?: ""
                            )
                        } else if (path?.contains("explore/nutrition") == true) {
                            return DeepLinkDestination.ExplorePage(
                                uri.lastPathSegment ?: ""
                            )
                        } else if (path?.contains("explore/resources") == true) {
                            return DeepLinkDestination.ExplorePage(
                                uri.lastPathSegment ?: ""
                            )
                        } else if (path?.endsWith("explore") == true) {
                            return DeepLinkDestination.ExplorePage(
                                null
                            )
                        }
                        return DeepLinkDestination.ExplorePage(
                            null
                        )
                    }

                    "no-restore" -> {
                        return DeepLinkDestination.HomePage(false, true)
                    }

                    "onboarding" -> {
                        return DeepLinkDestination.OnBoardingPage
                    }

                    "connected-apps" -> {
                        return DeepLinkDestination.ConnectedDevicesPage
                    }

                    "chat" -> {
                        return DeepLinkDestination.ChatPage
                    }

                    "checkin" -> {
                        // A link with no query, or a blank one, means "add a new check-in". With a
                        // query, ref may still be absent, which also leads to the add flow in the
                        // handler.
                        val query = uri.query
                        if (!query.isNullOrBlank()) {
                            val checkInId = uri.getQueryParameter("ref")
                            val canEdit = uri.getQueryParameter("edit")
                            // Any non-blank edit value, whatever its text, makes the link
                            // editable; only an absent or blank edit keeps it read-only.
                            if (canEdit.isNullOrBlank()) {
                                return DeepLinkDestination.CheckInPage(checkInId)
                            } else {
                                return DeepLinkDestination.CheckInPage(checkInId, true)
                            }
                        } else {
                            return DeepLinkDestination.CheckInPage(null)
                        }
                    }

                    "enable-push-notification" -> {
                        return DeepLinkDestination.DeviceNotificationSettingsPage
                    }

                    "join-video-call" -> {
                        // Returning inside let gives the id when present; the line after it runs
                        // only when there is no id query.
                        val id: String? = uri.getQueryParameter("id")
                        id?.let {
                            return DeepLinkDestination.LiveSessionJoinPage(
                                it
                            )
                        }
                        return DeepLinkDestination.LiveSessionJoinPage(null)
                    }

                    "video-call" -> {
                        val id: String? = uri.getQueryParameter("id")
                        id?.let {
                            return DeepLinkDestination.LiveSessionDetailPage(
                                it
                            )
                        }
                        return DeepLinkDestination.LiveSessionDetailPage(
                            null
                        )
                    }

                    "measurement-targets" -> {
                        return DeepLinkDestination.MeasurementTargetPage
                    }

                    "profile-detail" -> {
                        return DeepLinkDestination.ProfileDetailPage
                    }

                    "manage-subscription" -> {
                        return DeepLinkDestination.ManageSubscription
                    }

                    "update-app" -> {
                        return DeepLinkDestination.AppUpdatePage
                    }

                    "rate" -> {
                        return DeepLinkDestination.RatePage
                    }

                    "purchase" -> {
                        // The full original URL is kept so the handler can read planId and priceId
                        // from it later.
                        return DeepLinkDestination.PlanPurchasePage(url)
                    }

                    "packs" -> {
                        // The ids query takes priority: /packs/abc with no ids gives a detail page
                        // for "abc", ids=a,b gives a list of two ids, and neither gives an
                        // unfiltered list.
                        val idString = uri.getQueryParameter("ids")
                        // When idString is non-null the elvis value is simply discarded, so the
                        // path segment is read only when ids is absent.
                        idString ?: uri.pathSegments.getOrNull(1)?.let {
                            return DeepLinkDestination.PlanDetailPage(it)
                        }
                        idString?.let {
                            return DeepLinkDestination.PlanListPage(
                                planIdList = ArrayList(idString.split(","))
                            )
                        }
                        return DeepLinkDestination.PlanListPage(
                            null
                        )
                    }
                }
                // Reached when a known host has a page that matches no case, such as
                // host/app/unknown.
                return defaultPage(url)
            }

            else -> return defaultPage(url)
        }
    }

    /**
     * Fallback for unknown hosts, hostless URLs and unmatched pages. A first segment of explore,
     * packs or app opens the home screen with neither restore flag; anything else, such as /blog,
     * opens in the internal browser with the URL unchanged.
     */
    private fun defaultPage(url: String): DeepLinkDestination {
        val uri = Uri.parse(url)
        return when (uri.pathSegments.getOrNull(0)) {
            "explore" -> {
                DeepLinkDestination.HomePage(false, false)
            }

            "packs" -> {
                DeepLinkDestination.HomePage(false, false)
            }

            "app" -> {
                DeepLinkDestination.HomePage(false, false)
            }

            else -> {
                DeepLinkDestination.BrowserPage(url)
            }
        }
    }

    /**
     * Private to this object, so it exists only between the factory and the dispatcher. Objects
     * are parameterless pages; data classes carry the ids, flags or URL that the dispatcher reads.
     */
    private sealed class DeepLinkDestination {
        data class HomePage(val restore: Boolean, val noRestore: Boolean) : DeepLinkDestination()
        data class PlanDetailPage(val planId: String) : DeepLinkDestination()
        data class PlanListPage(val planIdList: ArrayList<String>?) : DeepLinkDestination()
        data class PlanPurchasePage(val packPurchaseUrl: String) : DeepLinkDestination()
        data class LiveSessionJoinPage(val bookingDocId: String?) : DeepLinkDestination()
        data class LiveSessionDetailPage(val bookingDocId: String?) : DeepLinkDestination()
        /**
         * canEdit defaults to false, so the factory passes it only for links with a non-blank edit
         * value.
         */
        data class CheckInPage(val checkInId: String?, val canEdit: Boolean = false) :
            DeepLinkDestination()

        data class ExploreProgramSchedulePage(val scheduleId: String) : DeepLinkDestination()
        data class ExploreMealSchedulePage(val scheduleId: String) : DeepLinkDestination()
        data class ExploreProgramCollectionPage(val collectionId: String) : DeepLinkDestination()
        data class ExploreMealCollectionPage(val collectionId: String) : DeepLinkDestination()
        /**
         * type is the last path segment, such as "workout", or null to open explore with no preset
         * entry.
         */
        data class ExplorePage(val type: String? = null) : DeepLinkDestination()

        object OnBoardingPage : DeepLinkDestination()
        data class BrowserPage(val url: String) : DeepLinkDestination()
        object ProfileDetailPage : DeepLinkDestination()
        object MeasurementTargetPage : DeepLinkDestination()
        object DeviceNotificationSettingsPage : DeepLinkDestination()
        object ConnectedDevicesPage : DeepLinkDestination()
        object RatePage : DeepLinkDestination()
        object AppUpdatePage : DeepLinkDestination()
        object ManageSubscription : DeepLinkDestination()
        object ChatPage : DeepLinkDestination()
    }

    /**
     * Builds a link on a host the factory recognizes. Any value except "packs" goes under an "app"
     * segment, so "chat" becomes host/app/chat and parses back to the chat page. "packs" gets no
     * such segment, so it is read through the factory's packs check on the first segment.
     */
    fun getDeepLinkFor(value: String): String {
        val prefix = when (value) {
            "packs" -> {
                ""
            }

            else -> {
                "app"
            }
        }
        // The prefix is empty for "packs", so two slashes join before the value; only the other
        // values get the app/value shape.
        return "https://demo.fitness-app.example/" + prefix + "/" + value
    }
}
