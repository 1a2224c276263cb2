/*
 * Hosts the login flow in a single container view and swaps between the login, link-resend and
 * set-password fragments when the navigation callbacks are called. The set-password step first
 * logs an analytics event with the user's email, then reads a code from the email link, and it
 * only navigates when that code is present.
 */
package com.seltafen.fitness.ui.onboarding

import android.net.Uri
import com.seltafen.fitness.modules.profile.onboarding.view.AbstractUserLoginActivity
import com.seltafen.fitness.ui.auth.ResendLinkFragment
import com.seltafen.fitness.ui.auth.SetPasswordFragment
import com.seltafen.fitness.ui.auth.UserLoginFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.repository.util.AnalyticsUtils

class UserLoginActivity : AbstractUserLoginActivity(), FragmentNavigation {
    override fun getLayoutRes(): Int {
        return com.seltafen.fitness.R.layout.activity_get_started
    }

    override fun openUserLoginFragment() {
        startWithClearBackStack(
            this,
            com.seltafen.fitness.ui.R.id.container,
            UserLoginFragment.getInstance()
        )
    }

    override fun openVerificationFragment() {
        startWithClearBackStack(
            this,
            com.seltafen.fitness.ui.R.id.container,
            ResendLinkFragment.getInstance()
        )
    }

    /**
     * The link is parsed as a URI and its "ftbdcode" query parameter is used as the code. For
     * example, a link whose query is ftbdcode=abc passes "abc" to SetPasswordFragment.instance.
     */
    override fun openSetPasswordFragment(emailLink: String) {
        // This event is logged before the link is checked, so it fires even when no code is found.
        AnalyticsUtils.logEvent(
            "user_login_start",
            hashMapOf("user_email" to viewModel.getUserEmail())
        )
        val uri = Uri.parse(emailLink)
        val code = uri.getQueryParameter("ftbdcode")

        // A link without the parameter gives null, so the current fragment stays in place.
        code?.let {
            startWithClearBackStack(
                this,
                com.seltafen.fitness.ui.R.id.container,
                SetPasswordFragment.instance(it)
            )
        }
    }
}
