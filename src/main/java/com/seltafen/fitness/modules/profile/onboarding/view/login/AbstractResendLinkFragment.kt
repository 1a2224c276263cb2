/*
 * Handles login by emailed sign-in link: it finds a link in the launching intent, completes
 * Firebase email-link sign-in and then carries the signed-in user through to the home or
 * onboarding screen. Subclasses supply all screen reactions through the abstract callbacks, and
 * this class supplies helpers they can call, for token lookup, trainer selection and UUID storage.
 * Results from the view model arrive through observers registered when the view is initialised.
 * State is shared through the activity-scoped GettingStartedViewModel, which holds the email and
 * logged-in flags. The isRedirectionCompleted flag stops a second redirect.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.login

import android.text.TextUtils
import android.view.View
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.GettingStartedViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseScopeFragment
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.components.checkDeviceUnitSystem
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.model.login.LoginLinkRequest
import com.seltafen.repository.model.login.LoginLinkResponse
import com.seltafen.repository.model.login.UserInfoResponse
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.seltafen.repository.util.AnalyticsUtils
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

abstract class AbstractResendLinkFragment : BaseScopeFragment<GettingStartedViewModel>() {

    private val dataSingletonHolder = DataSingletonHolder.getInstance()

    /**
     * The view model comes from the host activity's scope, so the email and login flags set here
     * are also seen by other fragments of that activity.
     */
    override val viewModel: GettingStartedViewModel by sharedViewModel()

    val sharedPref: AppPreference by inject()

    /**
     * Set to true just before redirecting, so that later emissions from UserRepository.getCurrent
     * do not redirect twice.
     */
    var isRedirectionCompleted = false

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        check()
        observeDataChange()
    }

    /**
     * Sends the stored trainer id and the email held by the view model; the result comes back
     * through loginLinkResponse, which is observed below.
     */
    fun resendLoginLink() {
        viewModel.getUserLoginLink(
            LoginLinkRequest(
                sharedPref.trainerId,
                viewModel.getUserEmail()
            )
        )
    }

    private fun observeDataChange() {
        viewModel.loginLinkResponse.observe(
            viewLifecycleOwner,
            EventObserver<DataState<LoginLinkResponse>> { block ->
                if (block is DataState.Success) {
                    onLoginLinkResponse(block.data)
                } else if (block is DataState.Failure) {
                    // A missing error code counts as 0, which gives the generic message; for
                    // example, 404 shows the not-registered text and 500 shows the server's own
                    // message.
                    if ((block.errorCode ?: 0) in 400..499) {
                        showErrorPopUp(getString(R.string.user_not_registered))
                    } else {
                        showErrorPopUp(block.errorMessage)
                    }
                    // Clearing the email after a failure means check will not try link
                    // verification with a stale address on a later view initialisation.
                    viewModel.setUserEmail("")
                }
            })

        viewModel.loading.observe(
            viewLifecycleOwner,
            EventObserver<Boolean> {
                showLoading(it)
            })

        viewModel.loginResponse.observe(
            viewLifecycleOwner,
            EventObserver<DataState<UserInfoResponse>> { block ->
                if (block is DataState.Success) {
                    onLoginResponse(block.data)
                } else if (block is DataState.Failure) {
                    viewModel.setUserEmail("")
                    showErrorPopUp(block.errorMessage)
                }
            })
    }

    private fun check() {
        val email = viewModel.getUserEmail()
        val emailLink = activity?.intent?.extras?.getString("email_link_data")
        // Verification runs only when an email is stored, the user is not yet marked logged in,
        // and the intent carries a link under "email_link_data"; the null test lets the email be
        // passed as a non-null String.
        if (!TextUtils.isEmpty(email) && !viewModel.getUserLoggedIn()
            && !TextUtils.isEmpty(emailLink) && email != null
        ) {
            verifySignInLink(email, emailLink!!)
        }
    }

    abstract fun onLoginLinkResponse(data: LoginLinkResponse)

    abstract fun onLoginResponse(data: UserInfoResponse)

    abstract fun redirectToOnBoarding()

    abstract fun redirectToHome()

    abstract fun showErrorPopUp(message: String)

    private fun verifySignInLink(
        email: String,
        loginData: String
    ) {
        val auth = FirebaseAuth.getInstance()
        // A string that Firebase does not accept as a sign-in link is ignored without any loading
        // indicator or error.
        if (auth.isSignInWithEmailLink(loginData)) {
            showLoading(true)
            auth.signInWithEmailLink(email, loginData)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        showLoading(false)
                        onLoginValidationSuccess(task.result)
                    } else {
                        showLoading(false)
                        viewModel.setUserEmail("")
                        // Removing the extra stops check from retrying the same failed link when
                        // the view is initialised again from the same intent.
                        activity?.intent?.removeExtra("email_link_data")
                        onLoginValidationFailed(task.exception)
                    }
                }.addOnFailureListener {
                    showLoading(false)
                    Timber.e(it)
                }
        }
    }

    abstract fun onLoginValidationSuccess(result: AuthResult?)

    abstract fun onLoginValidationFailed(exception: Exception?)

    fun getUserIdToken() {
        // Nothing happens if no user is signed in or the token result has no token; with false, a
        // cached token is reused rather than forced to refresh.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { result ->
            result.token?.let { controlToken -> viewModel.getUserInformation(controlToken) }
        }
    }

    protected fun getUserTrainers() {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { result ->
            val cidList = arrayListOf<String>()
            // Each claim whose value is a list containing "u" adds its key as a candidate; for
            // example, claims {abc: ["u"], xyz: ["a"]} give ["abc"].
            result.claims.forEach { entry ->
                if (entry.value != null) {
                    //check if u exists in the list
                    if (entry.value is List<*> && (entry.value as List<*>).contains("u")) {
                        Timber.e(entry.key)
                        cidList.add(entry.key)
                    }
                }
            }
            // Only the first match is passed on, so the choice follows the iteration order of the
            // claims map.
            if (cidList.size > 0) {
                onCIdSelected(cidList[0])
            }
            if (cidList.isEmpty()) {
                showErrorPopUp(resources.getString(R.string.user_no_trainer))
            }
        }
    }

    abstract fun onCIdSelected(cId: String)


    protected fun storeUserUUIdAndRedirect() {
        val user = FirebaseAuth.getInstance().currentUser
        val uuid = user?.uid
        // Looks up the UUID for the current trainer and Firebase uid; only a non-null id marks the
        // user logged in and moves on, and a null id leaves the screen where it is.
        dataSingletonHolder.getUUID(sharedPref.trainerId, uuid)
            .observe(viewLifecycleOwner, {
                val id = it.data() as String?
                if (id != null) {
                    viewModel.setUserUUID(id)
                    viewModel.setUserLoggedIn(true)
                    doRedirection()
                }
            })
    }


    private fun doRedirection() {
        UserRepository.getCurrent().observe(viewLifecycleOwner, { resourceData ->
            if (!resourceData.isSuccessful() || isRedirectionCompleted) return@observe
            val userWrap = resourceData.data() as UserWrap? ?: return@observe
            val user = userWrap.user ?: return@observe
            // A blocked user is disconnected from Google Fit and logged out on the IO dispatcher,
            // with no redirect, and the flag stays false.
            if (user.blocked) {
                GoogleFitApi.disconnectGoogleFit(requireContext())
                launch(Dispatchers.IO) {
                    UserRepository.logout(requireActivity().application)
                }
            } else {
                //User save unit system

                if (user.unitSystem.isNullOrEmpty()) {
                    // The device's unit system is stored only when the user has none set.
                    UserRepository.updateUserUnitSystem(checkDeviceUnitSystem())
                }

                if (TrainerRepository.trainer?.isTncCheckEnable() == true) {
                    //Update tnc timestamp when the trainer has the tnc check enabled
                    UserRepository.updateTncTimestamp()
                }
                AnalyticsUtils.logEvent("user_login_complete", hashMapOf("user_email" to viewModel.getUserEmail()))
                // The flag is set before the redirect callbacks run, so any re-emission they cause
                // is ignored.
                isRedirectionCompleted = true

                // Onboarding counts as complete if it was skipped, or if it is marked complete and
                // has a stored response map; a complete flag with a null map still goes to
                // onboarding.
                val isComplete = (
                        user.onboarding_skipped || (user.isOnboardingComplete
                            && user.onboardingResponseMap != null))

                viewModel.setUserOnBoardingStatusComplete(isComplete)
                if (isComplete) {
                    redirectToHome()
                } else {
                    redirectToOnBoarding()
                }
            }
        })
    }
}
