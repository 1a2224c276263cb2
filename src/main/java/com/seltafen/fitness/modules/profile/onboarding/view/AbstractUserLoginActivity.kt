/*
 * Chooses the first login screen from an optional email-link extra. A link with a set-password
 * path segment opens password setup, a stored email opens verification, and anything else opens
 * the login form.
 */
package com.seltafen.fitness.modules.profile.onboarding.view

import android.net.Uri
import android.os.Bundle
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.GettingStartedViewModel
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractUserLoginActivity : BaseScopeActivity<GettingStartedViewModel>() {

    override val viewModel: GettingStartedViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkAndRedirect(intent?.extras?.getString("email_link_data"))
    }

    /**
     * With no link, the login form opens even if an email is stored. With a link that is not
     * set-password, an empty email falls back to login.
     */
    private fun checkAndRedirect(emailLink: String?) {
        val email = viewModel.getUserEmail()
        if (emailLink != null) {
            val rawDeepLink = emailLink
            val deepLinkUrl = Uri.parse(rawDeepLink)
            deepLinkUrl?.let {
                // Matches a whole path segment, so a path of /a/set-password matches but
                // /set-passwords does not.
                if (it.pathSegments.contains("set-password")) {
                    openSetPasswordFragment(rawDeepLink)
                } else if (email.isNotEmpty()) {
                    openVerificationFragment()
                } else {
                    openUserLoginFragment()
                }
            }
        } else {
            openUserLoginFragment()
        }
    }

    abstract fun openSetPasswordFragment(rawDeepLink: String)

    abstract fun openVerificationFragment()

    abstract fun openUserLoginFragment()
}
