/*
 * Runs the screen shown after a login link has been emailed: it shows the address, runs a
 * 30-second countdown before the resend link and edit icon become usable, and handles the login
 * callbacks of the base fragment. viewInitialization sets up the views, the click handlers and the
 * timer in that order. Both successful login callbacks, and onCIdSelected, end in
 * storeUserUUIdAndRedirect. Failures show a dialog whose only button returns to the login screen.
 * redirectToHome and redirectToOnBoarding clear the task before opening the next activity.
 */
package com.seltafen.fitness.ui.auth

import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.view.login.AbstractResendLinkFragment
import com.seltafen.fitness.support.common.WordBreakTransformationMethod
import com.seltafen.fitness.support.utils.enableView
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.model.login.LoginLinkResponse
import com.seltafen.repository.model.login.UserInfoResponse
import com.seltafen.repository.util.AnalyticsUtils
import com.google.firebase.auth.AuthResult
import kotlinx.coroutines.launch

class ResendLinkFragment : AbstractResendLinkFragment() {

    companion object {
        fun getInstance(): ResendLinkFragment {
            return ResendLinkFragment()
        }
    }

    /**
     * Reassigned on each setTimer call, which cancels the previous timer first so only one
     * countdown runs at a time.
     */
    private lateinit var waitingTimer: CountDownTimer

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setUpView()
        setClickListener()
        // setUpView has already started a timer, so this call cancels it and starts a fresh
        // 30-second countdown.
        setTimer()
    }

    private fun setUpView() {
        requireView().findViewById<AppCompatTextView>(R.id.tv_user_email).apply {
            transformationMethod = WordBreakTransformationMethod
            text = viewModel.getUserEmail()
        }
        // The edit icon stays disabled until the countdown's onFinish enables it again.
        requireView().findViewById<AppCompatImageView>(R.id.tv_edit_email).enableView(false)
        requireView().findViewById<AppCompatTextView>(R.id.tv_verification_message).apply {
            text = getString(R.string.verification_text)
        }
        setTimer()
    }

    private fun setTimer() {
        // The guard is needed because reading a lateinit property before it is assigned throws.
        if (::waitingTimer.isInitialized) {
            waitingTimer.cancel()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_timer).isVisible = true
        requireView().findViewById<AppCompatTextView>(R.id.tv_resend_link).isVisible = false
        // Counts down 30000 ms, ticking every 1000 ms.
        waitingTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors the remaining time to whole seconds: 9400 ms gives 9,
                // shown as "00:09", and 25000 ms gives "00:25". Only values below 10 get the extra
                // zero.
                val diffTimer = millisUntilFinished / 1000
                if (diffTimer < 10) {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_timer).text = resources.getString(com.seltafen.fitness.ui.R.string.resendLinkCountdown, "00:0$diffTimer")
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_timer).text = resources.getString(com.seltafen.fitness.ui.R.string.resendLinkCountdown, "00:$diffTimer")
                }
            }

            // When the countdown ends, the edit icon is enabled again and the timer label is
            // replaced by the resend link.
            override fun onFinish() {
                requireView().findViewById<AppCompatImageView>(R.id.tv_edit_email).enableView(true)
                requireView().findViewById<AppCompatTextView>(R.id.tv_timer).isVisible = false
                requireView().findViewById<AppCompatTextView>(R.id.tv_resend_link).isVisible = true
            }
        }
        waitingTimer.start()
    }

    private fun setClickListener() {
        requireView().findViewById<AppCompatImageView>(R.id.tv_edit_email).setOnClickListener {
            // Clears the stored email before leaving this screen.
            viewModel.setUserEmail("")
            openUserLoginScreen()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_resend_link).setOnClickListener {
            resendLoginLink()
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivBackButton).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun openUserLoginScreen() {
        // With an empty back stack there is no earlier screen to pop back to, so the login
        // fragment is started instead. Otherwise the previous entry is popped at once.
        if (parentFragmentManager.backStackEntryCount == 0) {
            redirectToLoginFragment()
        } else {
            parentFragmentManager.popBackStackImmediate()
        }
    }

    override fun onLoginLinkResponse(response: LoginLinkResponse) {
        // The logged email is the text currently shown in tv_user_email.
        AnalyticsUtils.logEvent("login_link_sent", hashMapOf("user_email" to requireView().findViewById<AppCompatTextView>(R.id.tv_user_email).text.toString()))
        showToast(response.message)
    }

    override fun onLoginValidationSuccess(result: AuthResult?) {
        AnalyticsUtils.logEvent("login_success")
        getUserTrainers()
    }

    override fun onLoginResponse(response: UserInfoResponse) {
        AnalyticsUtils.logEvent("login_success")
        storeUserUUIdAndRedirect()
    }

    override fun onLoginValidationFailed(e: Exception?) {
        // Falls back to the user_doesnt_exist text when the exception or its message is null. The
        // popup computes the same fallback again.
        val errorMsg = e?.message ?: getString(R.string.user_doesnt_exist)
        AnalyticsUtils.logEvent("login_error", hashMapOf("error_msg" to errorMsg))
        showErrorPopUp(e?.message ?: getString(R.string.user_doesnt_exist))
    }

    override fun showErrorPopUp(error: String) {
        // The dialog cannot be cancelled, so only its OK button closes it, and that button sends
        // the user back through openUserLoginScreen.
        DialogPopup
                .setTitle(getString(com.seltafen.fitness.ui.R.string.errorTitle))
                .setMessage(error)
                .isCancellable(false)
                .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.okay)) {
                    openUserLoginScreen()
                }.show(parentFragmentManager)
    }

    override fun onCIdSelected(cId: String) {
        // Stores the chosen cId and then continues down the same path as onLoginResponse.
        viewModel.setUserCidForCommonApp(cId)
        storeUserUUIdAndRedirect()
    }

    override fun redirectToOnBoarding() {
        AnalyticsUtils.logEvent("onboarding_started")
        HubSpotManager.logHubSpotEvent("client_onboarding_started")
        launch {
            val intent = Intent(activity, OnBoardingActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes the existing task, so Back cannot return
            // to the login screens. finish() also ends the current activity.
            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            activity?.finish()
        }
    }

    override fun redirectToHome() {
        launch {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            activity?.finish()
        }
    }

    /**
     * The login fragment replaces this one without a back stack entry, using slide animations for
     * entering, exiting and popping.
     */
    private fun redirectToLoginFragment() {
        (this as FragmentNavigation).startFragment(
                activity as BaseActivity<*>,
                com.seltafen.fitness.ui.R.id.container,
                UserLoginFragment.getInstance(),
                addToBackStack = false,
                popEnter = R.animator.slide_in_left,
                popExit = R.animator.slide_out_left,
                enterAnimation = R.animator.slide_out_right,
                exitAnimation = R.animator.slide_in_right
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops further ticks, which call requireView and would throw once the view is
        // gone.
        waitingTimer.cancel()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_resend_email_login
    }
}
