/*
 * Lets a user set a password with a code taken from the fragment arguments, then signs them in
 * with the token the server returns. viewInitialization wires the view model observers, the input
 * and the buttons. A successful set-password response stores the token in a field and either signs
 * in at once, or first ends the existing session, in which case the logout observer signs in with
 * that stored token. The remaining overrides handle sign-in outcomes: client selection, routing to
 * onboarding or home, and errors.
 */
package com.seltafen.fitness.ui.auth

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf

import com.seltafen.fitness.CidItemFragment
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.analytics.FacebookAnalytics
import com.seltafen.fitness.modules.analytics.FacebookEvent
import com.seltafen.fitness.modules.profile.onboarding.view.login.AbstractUserPasswordFragment
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.views.CustomTextInputLayout
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.model.login.ResetLinkResponse
import com.seltafen.repository.model.login.SetPasswordRequest
import com.seltafen.repository.model.login.SetPasswordResponse
import com.seltafen.repository.model.login.UserInfoResponse
import com.seltafen.repository.util.AnalyticsUtils

import kotlinx.coroutines.launch

class SetPasswordFragment : AbstractUserPasswordFragment(), FragmentNavigation {

    /**
     * Set only by a successful set-password response. It must be assigned before
     * viewModel.logout() runs, because the logout observer reads it; while it is null, logout
     * events start no sign-in.
     */
    private var token: String? = null

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        view.findViewById<AppCompatEditText>(R.id.etPassword).requestFocus()
        // Keeps the keyboard up so the focused password field can be typed into straight away.
        KeyboardUtil.alwaysShowKeyboard(activity as Activity?)

        viewModel.loading.observe(viewLifecycleOwner, EventObserver {
            showLoading(it)
        })

        // Sign-in here only follows a logout that reported true after a token arrived, the path
        // taken when a session was already active.
        viewModel.logoutLiveData.observe(viewLifecycleOwner) {
            if (it == true && token != null) {
                signInWithToken(token!!)
            }
        }


        // The token is assigned first so that both sign-in paths below, direct or after logout,
        // can read it.
        viewModel.setPasswordResponse.observe(viewLifecycleOwner, EventObserver {
            showLoading(false)
            if (it is DataState.Success) {
                token = it.data.token
                // New-user detection here is given the returned token, while the title and
                // onboarding extra pass the fitbudd code instead.
                if (viewModel.isNewUser(it.data.token))
                    logSignUpSuccessEvent(it)
                // With a session already open, the fitness connection is dropped and the user
                // logged out, and the logoutLiveData observer finishes sign-in. Otherwise sign-in
                // starts immediately.
                if (viewModel.getUserLoggedIn()) {
                    context?.let { it1 -> GoogleFitApi.disconnectGoogleFit(it1) }
                    viewModel.logout()
                } else {
                    if (token != null) signInWithToken(token!!)
                }
            } else if (it is DataState.Failure)
                showPopup(it.errorMessage)
        })

        view.findViewById<AppCompatEditText>(R.id.etPassword)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Clears the error that onNextClicked shows for an empty password as soon as the
                // user edits the field.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    view.findViewById<CustomTextInputLayout>(R.id.etPasswordLayout).isErrorEnabled = false
                }
            })

        // A missing argument or bundle counts as not a direct login.
        val isDirectLogin = arguments?.getBoolean(KEY_IS_DIRECT_LOGIN) ?: false
        // Title precedence: direct login first, then a new-user code, otherwise the new-password
        // title.
        view.findViewById<AppCompatTextView>(R.id.tv_title)
            .text = if (isDirectLogin) getString(com.seltafen.fitness.ui.R.string.setPassword) else if (viewModel.isNewUser(ftbdcode())) getString(R.string.set_pass) else getString(com.seltafen.fitness.ui.R.string.setNewPassword)

        if (isDirectLogin) {
            val text = SpannableString(
                resources.getString(
                    com.seltafen.fitness.ui.R.string.setPasswordForClientLead,
                    viewModel.getUserEmail()
                )
            )
            // The span range covers exactly the email inside the formatted text; for example, an
            // email of length 6 found at index 20 is styled across indices 20 to 25, black and
            // bold.
            val startIndex = text.indexOf(viewModel.getUserEmail())
            text.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.black)),
                startIndex,
                startIndex + viewModel.getUserEmail().length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            text.setSpan(
                StyleSpan(Typeface.BOLD),
                startIndex,
                startIndex + viewModel.getUserEmail().length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            view.findViewById<AppCompatTextView>(R.id.tvSubtitle).text = text
        }

        view.findViewById<AppCompatImageView>(R.id.iv_close).setOnClickListener {
            activity?.onBackPressed()
        }

        view.findViewById<AppCompatImageButton>(R.id.btnNext).setOnClickListener {
            onNextClicked()
        }
    }

    /**
     * Sends a sign-up event with email, user id and fixed company and source tags, plus a
     * registration event. If no uid can be read from the token, an empty id is sent.
     */
    private fun logSignUpSuccessEvent(it: DataState.Success<SetPasswordResponse>) {

        val userUidFromToken = viewModel.getUserUidFromToken(it.data.token) ?: ""
        val userEmail = viewModel.getUserEmail()
        val params = HashMap<String, String>()
        params["user_email"] = userEmail
        params["user_id"] = userUidFromToken
        params["company_id"] = "examplecoach"
        params["source"] = "app"
        AnalyticsUtils.logEventWithoutDefaultTags("sign_up_success", params)

        FacebookAnalytics.log(FacebookEvent.CompleteRegistration)
    }

    override fun getLayoutRes() = R.layout.fragment_set_password


    private fun onNextClicked() {
        // Only emptiness is checked here; any non-empty text goes to the view model unchanged.
        if (requireView().findViewById<AppCompatEditText>(R.id.etPassword).text.isNullOrEmpty()) {
            requireView().findViewById<CustomTextInputLayout>(R.id.etPasswordLayout).isErrorEnabled =
                true
            requireView().findViewById<CustomTextInputLayout>(R.id.etPasswordLayout).error =
                getString(com.seltafen.fitness.ui.R.string.passwordEmptyMessage)
            return
        }
        // The request pairs the fitbudd code from the arguments with the typed password; the
        // result arrives through the setPasswordResponse observer.
        viewModel.setPassword(
            SetPasswordRequest(
                ftbdcode(),
                requireView().findViewById<AppCompatEditText>(R.id.etPassword).text.toString()
            )
        )
    }


    /**
     * Falls back to an empty string when the arguments or the key are missing.
     */
    private fun ftbdcode(): String {
        return arguments?.getString(KEY_FITBUDD_CODE, "") ?: ""
    }

    companion object {

        const val KEY_FITBUDD_CODE = "key_fitbudd_code"
        const val IS_NEW_USER = "new_user"
        const val KEY_IS_DIRECT_LOGIN = "key_is_direct_login"
        /**
         * Stores the code and flag in the arguments bundle, which Android restores when the
         * fragment is recreated, so later reads of them still work.
         */
        fun instance(fbcode: String, isDirectLogin: Boolean = false): SetPasswordFragment {
            return SetPasswordFragment().apply {
                arguments = bundleOf(KEY_FITBUDD_CODE to fbcode, KEY_IS_DIRECT_LOGIN to isDirectLogin)
            }
        }
    }

    /**
     * Every error popup from this screen is shown as a toast.
     */
    override fun showPopup(errorMessage: String) {
        showToast(errorMessage)
    }

    override fun onLoginResponse(response: UserInfoResponse) {
        // A single-account login continues straight to storing the user id and redirecting.
        storeUserUUIdAndRedirect()
    }

    /**
     * Logs onboarding-start events, then opens onboarding with the new-user flag. The clear-task
     * and new-task flags drop the sign-in screens from the back stack.
     */
    override fun redirectToOnBoarding() {
        AnalyticsUtils.logEvent("onboarding_started")
        HubSpotManager.logHubSpotEvent("client_onboarding_started")
        launch {
            val intent = Intent(activity, OnBoardingActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(IS_NEW_USER, viewModel.isNewUser(ftbdcode()))
            }
            startActivity(intent)
            activity?.finish()
        }
    }

    /**
     * Opens home in a fresh task and finishes the current activity, so back cannot return to this
     * screen.
     */
    override fun redirectToHome() {
        launch {
            val intent = Intent(activity, HomeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            activity?.finish()
        }
    }

    /**
     * When the account maps to several client ids, a picker fragment is added over this one, so
     * back returns here.
     */
    override fun onMultitpleCIDs() {
        startFragment(
            activity as BaseActivity<*>,
            com.seltafen.fitness.ui.R.id.container,
            CidItemFragment.instance(),
            isAddFragment = true,
            enterAnimation = R.animator.slide_in_left, exitAnimation = R.animator.slide_out_left,
            popEnter = R.animator.slide_out_right, popExit = R.animator.slide_in_right
        )
    }

    /**
     * Saves the chosen client id, then follows the same redirect path as a single-account login.
     */
    override fun onCIdSelected(cid: String) {
        viewModel.setUserCidForCommonApp(cid)
        storeUserUUIdAndRedirect()
    }

    /**
     * Reset links are not used on this screen, so the response is ignored.
     */
    override fun onResetLinkResponse(data: ResetLinkResponse) {

    }
}
