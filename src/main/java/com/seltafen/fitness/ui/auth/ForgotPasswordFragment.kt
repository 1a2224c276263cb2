/*
 * Password-reset screen for the email held by the view model. Setup shows that email, sends a
 * reset request when Next is tapped and closes through a back press. A reset response shows its
 * message as a toast and pops this fragment. An error shows a fixed failure toast, and the other
 * base-class callbacks do nothing.
 */
package com.seltafen.fitness.ui.auth

import android.view.View

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.view.login.AbstractUserPasswordFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.repository.model.login.ResetLinkResponse
import com.seltafen.repository.model.login.UserInfoResponse

class ForgotPasswordFragment : AbstractUserPasswordFragment(), FragmentNavigation {
    companion object {
        fun instance() = ForgotPasswordFragment()
    }

    override fun getLayoutRes() = R.layout.fragment_forgot_password

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        requireView().findViewById<AppCompatTextView>(R.id.edt_usr_email)
            .text = viewModel.getUserEmail()

        requireView().findViewById<AppCompatImageButton>(R.id.btnNext).setOnClickListener {
            // The flag is set before requestResetPassword, so it is already true when that
            // request's callbacks run.
            viewModel.isStateForgotPassword = true
            requestResetPassword(viewModel.getUserEmail())
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_close).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * The errorMessage argument is ignored, so every failure shows the same reset_pass_failure
     * string.
     */
    override fun showPopup(errorMessage: String) {
        showToast(getString(R.string.reset_pass_failure))
    }

    override fun onCIdSelected(cid: String) {

    }

    override fun onResetLinkResponse(data: ResetLinkResponse) {
        showToast(data.message);
        (activity as? BaseActivity<*>)?.apply {
            popCurrentFragment(this)
        }
    }

    override fun onLoginResponse(response: UserInfoResponse) {

    }

    override fun onMultitpleCIDs() {
    }

    override fun redirectToOnBoarding() {
    }

    override fun redirectToHome() {
    }


}
