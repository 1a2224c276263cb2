/*
 * Runs the password step of sign-in. The user types a password, which is checked to be non-empty
 * and then passed, together with the email the view model already holds, to loginPassword from the
 * parent class. The parent then calls back into this fragment, and those callbacks decide where
 * the user goes next: a CID picker, onboarding or home. The soft keyboard is forced open when the
 * view is set up, and forced closed on close and on destroy.
 */
package com.seltafen.fitness.ui.auth

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.seltafen.fitness.CidItemFragment
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.view.login.AbstractUserPasswordFragment
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.PlainFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.model.login.ResetLinkResponse
import com.seltafen.repository.model.login.UserInfoResponse
import com.seltafen.repository.util.AnalyticsUtils
import kotlinx.android.synthetic.main.fragment_password_login.*
import kotlinx.coroutines.launch

class UserPasswordFragment : AbstractUserPasswordFragment(), FragmentNavigation {


    companion object {
        fun getInstance(): UserPasswordFragment {
            return UserPasswordFragment()
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_password_login;
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        initViews()
        setClickListener()
        // Any edit to the password clears the error set by onNextClicked, so the message stays
        // only until the user types again.
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                etPasswordLayout.isErrorEnabled = false
            }
        })
        etPassword.requestFocus()
        // Focus is already on the password field, so the keyboard opens ready for input.
        KeyboardUtil.alwaysShowKeyboard(activity)

    }

    private fun initViews() {
    }

    private fun setClickListener() {
        tvForgotPassword.setOnClickListener {
            onForgotPasswordClicked()
        }
        btnNext.setOnClickListener {
            onNextClicked()
        }
        iv_close.setOnClickListener {
            onClosedClicked()
        }
    }

    private fun onClosedClicked() {
        // The keyboard is hidden before going back, so it is closed before the previous screen
        // returns.
        KeyboardUtil.alwaysHideKeyboard(activity)
        activity?.onBackPressed()
    }

    private fun onNextClicked() {
        // The password is trimmed. Input of only spaces, such as "   ", therefore becomes empty
        // and shows the error instead of calling loginPassword. Leading and trailing spaces are
        // also dropped from the password that is sent.
        val password = etPassword.text.toString().trim()
        if (password.isNotEmpty()) {
            loginPassword(viewModel.getUserEmail(), password)
        } else {
            etPasswordLayout.isErrorEnabled = true
            etPasswordLayout.error = getString(com.seltafen.fitness.ui.R.string.passwordEmptyMessage)
        }
    }

    private fun onForgotPasswordClicked() {
        // These arguments differ from the ones in onMultitpleCIDs only in the third boolean, which
        // is false here and true there.
        startFragment(
            activity as BaseActivity<*>,
            com.seltafen.fitness.ui.R.id.container,
            ForgotPasswordFragment.instance() as PlainFragment,
            false,
            false,
            false,
            R.animator.slide_in_left,
            R.animator.slide_out_left,
            R.animator.slide_out_right,
            R.animator.slide_in_right
        )
    }

    override fun showPopup(errorMessage: String) {
        context?.showShortToast(errorMessage)
    }

    override fun onLoginResponse(response: UserInfoResponse) {
        // This takes the same path as onCIdSelected once a CID has been chosen.
        storeUserUUIdAndRedirect()
    }



    override fun redirectToOnBoarding() {
        AnalyticsUtils.logEvent("onboarding_started")
        HubSpotManager.logHubSpotEvent("client_onboarding_started")
        // The intent flags start a new task and clear the existing one, so back does not return to
        // the login screens. finish then ends the host activity.
        launch {
            val intent = Intent(activity, OnBoardingActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
            startActivity(intent);
            activity?.finish()
        }
    }

    override fun redirectToHome() {
        // This does the same as redirectToOnBoarding but targets HomeActivity and logs no
        // analytics events.
        launch {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
            startActivity(intent);
            activity?.finish()
        }
    }

    override fun onCIdSelected(cid: String) {
        // The chosen CID is stored before storeUserUUIdAndRedirect runs.
        viewModel.setUserCidForCommonApp(cid)
        storeUserUUIdAndRedirect()
    }

    override fun onMultitpleCIDs() {
        // This opens the CID picker when the parent reports more than one CID. The user's choice
        // comes back through onCIdSelected.
        startFragment(
            activity as BaseActivity<*>,
            com.seltafen.fitness.ui.R.id.container,
            CidItemFragment.instance() as PlainFragment,
            false,
            false,
            true,
            com.seltafen.fitness.R.animator.slide_in_left,
            com.seltafen.fitness.R.animator.slide_out_left,
            com.seltafen.fitness.R.animator.slide_out_right,
            com.seltafen.fitness.R.animator.slide_in_right
        )
    }

    override fun onResetLinkResponse(data: ResetLinkResponse) {
        // A reset-link result shows its message through showToast, while errors go through
        // showPopup.
        showToast(data.message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The keyboard is hidden here because viewInitialization forced it open.
        KeyboardUtil.alwaysHideKeyboard(activity)
    }
}
