/*
 * Runs the launch screen, which waits for tag configuration and then sends the user to the right
 * screen. onCreate makes the window full screen and registers tagsConfigObserver. For a logged-in
 * user, the config fetch waits until onboarding status is emitted; otherwise the fetch starts at
 * once. A successful result either opens a blocking force-update dialog or runs redirection.
 * redirection weighs the launching URI and login state to pick home, onboarding, login or
 * get-started. Each goto method starts its target in a coroutine and finishes this activity, so
 * back navigation never returns here.
 */
package com.seltafen.fitness.ui.onboarding

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import com.seltafen.fitness.modules.profile.onboarding.view.AbstractSplashActivity
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.utils.openAppPageInPlayStore
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.util.AnalyticsUtils
import kotlinx.coroutines.launch

class SplashActivity : AbstractSplashActivity(), FragmentNavigation {

    companion object {
        /**
         * Extra key under which the launching URI string is passed to the login and get-started
         * screens; the value is null when the app was opened without a URI.
         */
        private const val EMAIL_LINK_DATA = "email_link_data"
    }

    override fun getLayoutRes(): Int = com.seltafen.fitness.R.layout.activity_splash

    override fun statusBarColor(): Int = com.seltafen.fitness.R.color.electric_violet

    override fun navigationBarColor(): Int = com.seltafen.fitness.R.color.black

    override fun navigationDividerColor(): Int = com.seltafen.fitness.R.color.transparent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullScreen()
        setObserver()
    }

    private fun makeFullScreen() {
        window.run {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Assigning systemUiVisibility replaces any earlier visibility flags, so the layout
            // then extends under the now transparent status bar.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }
        KeyboardUtil.alwaysHideKeyboard(this)
    }

    /**
     * A failed result only shows a toast and nothing fetches again, so the user stays on this
     * screen.
     */
    private val tagsConfigObserver = Observer<Resource<Boolean>> {
        if (it.isSuccessful()) {
            viewModel.setLandingPageInfo()
            viewModel.setTermsAndPolicyText()
            // Force update comes first: redirection is skipped, and the dialog cannot be
            // cancelled, so the user cannot get past this screen.
            if(viewModel.shouldForceUpdate()) showForceUpdateDialog()
            else
                redirection()
        } else
            showShortToast("Something went wrong, Please try again")
    }



    private fun setObserver() {
        viewModel.getTagsConfigLiveData().observe(this, tagsConfigObserver)

        // The lambda runs on every emission of onboarding status, and each run starts another
        // config fetch.
        if (viewModel.getUserLoggedIn()) viewModel.getOnBoardingStatusLiveData().observe(this) {
            viewModel.fetchTagsConfigData()
        } else viewModel.fetchTagsConfigData()
    }

    private fun showForceUpdateDialog() {
        DialogPopup
            .setTitle(getString(R.string.force_update_title))
            .setMessage(getString(R.string.force_update_message))
            .setPositiveButtonText(getString(R.string.force_update_btn_name)) {
                openAppPageInPlayStore()
                // Finishing after opening the store page means returning to the app starts again
                // from a fresh launch.
                finish()
            }
            .isCancellable(false)
            .show(supportFragmentManager)
    }

    /**
     * Shown when a set-password link belongs to someone other than the logged-in user; its only
     * button continues as the current user rather than logging out.
     */
    private fun logoutNeededToResetPassword() {
        DialogPopup
            .setTitle(getString(R.string.errorTitle))
            .setMessage(getString(R.string.logout_needed_to_reset_password))
            .setNegativeButtonText(getString(R.string.okay)) {
                loggedIn()
            }
            .isCancellable(false)
            .show(supportFragmentManager)
    }

    private fun redirection() {
        var userEmail=viewModel.getUserEmail()
        // Example without a URI: a logged-out user with a stored email goes to login, while a null
        // or empty email goes to get-started.
        intent?.data?.let { uri ->
            if (uri.pathSegments.contains("set-password")) {
                if (viewModel.getUserLoggedIn()) {
                    if (viewModel.isCurrentUser(uri.getQueryParameter("ftbdcode")))
                        loggedIn()
                    else logoutNeededToResetPassword()
                } else {
                    // A logged-out user opening a set-password link is treated as a sign-up.
                    logSignUpLinkClickedEvent(uri.getQueryParameter("ftbdcode"))
                    gotoGetStarted()
                }
            } else if (!viewModel.getUserLoggedIn()) gotoLogin()
            else loggedIn()
        } ?: if (viewModel.getUserLoggedIn()) loggedIn() else if (userEmail.isNullOrEmpty()) gotoGetStarted() else gotoLogin()
    }

    private fun logSignUpLinkClickedEvent(code: String?) {
        // Returning early for a null or blank code means the token lookups below only ever get a
        // non-blank code.
        if (code.isNullOrBlank()) return

        AnalyticsUtils.logEventWithoutDefaultTags(
            "sign_up_link_clicked",
            hashMapOf(
                "user_email" to (viewModel.getUserEmailFromToken(code) ?: ""),
                "user_id" to (viewModel.getUserUidFromToken(code) ?: ""),
                "company_id" to "samplecoach",
                "source" to "app",
                "self_sign_up" to if (viewModel.isUserSelfSignUp(code)) "true" else "false"
            )
        )
    }

    private fun loggedIn() {
        // The stored onboarding flag decides between home and onboarding.
        if (viewModel.getUserOnBoardingStatus())
            gotoHome()
        else
            gotoOnboarding()
    }

    private fun gotoHome() {
        launch {
            val extras = intent.extras ?: Bundle()
            // The raw URI string is added as "deep_link" to the incoming extras; it is null when
            // the app was launched without data.
            extras.apply { putString("deep_link", intent.dataString) }
            // This local intent hides the activity's intent, so earlier lines read the launching
            // one.
            val intent = Intent(this@SplashActivity, HomeActivity::class.java)
            intent.putExtras(extras)
            startActivity(intent)
            finish()
        }
    }

    private fun gotoOnboarding() {
        // Both events are logged before the screen changes, each time onboarding is entered from
        // here.
        AnalyticsUtils.logEvent("onboarding_started")
        HubSpotManager.logHubSpotEvent("client_onboarding_started")

        launch {
            val bundle = Bundle()
            val intent = Intent(this@SplashActivity, OnBoardingActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }
    }

    private fun gotoLogin() {
        launch {
            val intent = Intent(this@SplashActivity, UserLoginActivity::class.java)
            // getIntent() is called explicitly because the local intent hides the property.
            intent.putExtra(EMAIL_LINK_DATA, getIntent()?.data?.toString())
            startActivity(intent)
            finish()
        }
    }

    private fun gotoGetStarted() {
        launch {
            val intent = Intent(this@SplashActivity, GetStartedActivity::class.java)
            intent.putExtra(EMAIL_LINK_DATA, getIntent()?.data?.toString())
            // Carries the delete-account flag forward, defaulting to false when the launching
            // intent lacks it.
            intent.putExtra("key_delete_account", getIntent().getBooleanExtra(
                    "key_delete_account", false))
            startActivity(intent)
            finish()
        }
    }
}
