/*
 * Base for onboarding login screens that share the activity-scoped GettingStartedViewModel. It
 * requests an email login link and passes the result to subclass hooks, sends password reset
 * emails through Firebase Auth, and builds company-specific terms and privacy URLs. getLoginLink
 * must run once the view exists, because its observers bind to viewLifecycleOwner.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.login

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.GettingStartedViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseScopeFragment
import com.seltafen.repository.model.login.LoginLinkRequest
import com.seltafen.repository.model.login.LoginLinkResponse
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.AnalyticsUtils
import com.google.firebase.auth.FirebaseAuth
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.net.HttpURLConnection

abstract class AbstractUserLoginFragment : BaseScopeFragment<GettingStartedViewModel>() {

    /**
     * sharedViewModel returns the host activity's instance, so every login fragment reads and
     * writes the same email and state.
     */
    override val viewModel: GettingStartedViewModel by sharedViewModel()

    val sharedPref: AppPreference by inject()

    abstract fun showDialogMessage(
        message: String,
        isPasswordResetSent: Boolean = false
    )

    abstract fun showErrorPopUp(message: String)

    abstract fun onLoginLinkResponse(response: LoginLinkResponse)

    fun getLoginLink(email: String) {
        // Sends the trainer ID from preferences along with the email; the result arrives later on
        // loginLinkResponse.
        viewModel.getUserLoginLink(
            LoginLinkRequest(
                sharedPref.trainerId,
                email
            )
        )
        viewModel.loginLinkResponse.observe(viewLifecycleOwner, EventObserver { result ->
            when (result) {
                is DataState.Success -> {
                    onLoginLinkResponse(result.data)
                }
                is DataState.Failure -> {
                    // Elvis binds tighter than in, so a null code becomes 0 and falls to the else
                    // branch. A 404 lands in 400 until 500 and shows the not-registered text,
                    // while a 500 shows the server's message.
                    if (result.errorCode ?: 0 in HttpURLConnection.HTTP_BAD_REQUEST until HttpURLConnection.HTTP_INTERNAL_ERROR) {// 4xx client errors

                        AnalyticsUtils.logEvent(
                            "user_not_registered",
                            hashMapOf(
                                "user_email" to viewModel.getUserEmail()
                            )
                        )
                        showErrorPopUp(getString(R.string.user_not_registered))
                    } else {
                        showErrorPopUp(result.errorMessage)
                    }
                    // Failures of either kind clear the stored email.
                    viewModel.setUserEmail("")
                }

            }
        })
        viewModel.loading.observe(viewLifecycleOwner, EventObserver { value ->
            showLoading(value)
        })
    }

    fun proceedPasswordReset() {
        showLoading(true)
        val auth = FirebaseAuth.getInstance()
        auth.sendPasswordResetEmail(viewModel.getUserEmail())
            .addOnCompleteListener { task ->
                showLoading(false)
                if (task.isSuccessful) {
                    // Success leaves forgot-password mode, shows the confirmation dialog flagged
                    // as a sent reset, then lets the subclass update its state.
                    viewModel.isStateForgotPassword = false
                    showDialogMessage("", true)
                    checkPasswordResetState()
                } else {
                    showDialogMessage(task.exception?.localizedMessage ?: "")
                }
            }
    }

    fun getTermsText(): String {
        // replace swaps every CID token for the company ID; getPolicyText builds the privacy page
        // the same way.
        return "https://CID.fitness-app.example/terms-conditions?embed=2".replace("CID", viewModel.getCompanyID())
    }

    abstract fun checkPasswordResetState()

    fun getPolicyText(): String {
        return "https://CID.fitness-app.example/privacy-policy?embed=2".replace("CID", viewModel.getCompanyID())
    }
}
