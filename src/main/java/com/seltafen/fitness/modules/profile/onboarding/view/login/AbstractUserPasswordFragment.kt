/*
 * Runs the shared login steps of onboarding. It starts password, reset-link and token sign-ins
 * through the shared GettingStartedViewModel and Firebase Auth, then observes their results. After
 * a custom-token sign-in, the app either fetches user information with a fresh ID token or, in the
 * common app, reads the token claims to find the user's trainer ids, which the view model turns
 * into trainer cells. Picking a trainer leads to storeUserUUIdAndRedirect, which stores the UUID,
 * marks the user logged in and routes the user once to home or onboarding. Subclasses supply the
 * screens, popups and trainer choice through the abstract callbacks.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.login

import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.GettingStartedViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseScopeFragment
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.components.checkDeviceUnitSystem
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.model.login.ResetLinkResponse
import com.seltafen.repository.model.login.UserInfoResponse
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.seltafen.repository.util.AnalyticsUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GetTokenResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

abstract class AbstractUserPasswordFragment : BaseScopeFragment<GettingStartedViewModel>() {

    private val dataSingletonHolder = DataSingletonHolder.getInstance()

    /**
     * sharedViewModel scopes the view model to the host activity, so values such as the user email
     * carry over between login fragments.
     */
    override val viewModel: GettingStartedViewModel by sharedViewModel()

    /**
     * Raised just before makeCells and cleared once the cells are handled, so trainerCellsLiveData
     * emissions that getUserTrainersResult did not request are ignored, such as the latest value
     * LiveData redelivers to a recreated view.
     */
    private var cidsRequested = false
    /**
     * Guards doRedirection so that later emissions from UserRepository.getCurrent() cannot route
     * the user a second time; nothing here resets it.
     */
    var isRedirectionCompleted = false
    private val preference: AppPreference by inject()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        observedDataState()
        viewModel.trainerMediatorObserver.observe(viewLifecycleOwner, TrainerObserver())

        // Runs when the user picks one trainer from several; unlike the single-trainer branch
        // below, it goes straight to storeUserUUIdAndRedirect instead of onCIdSelected.
        viewModel.cidSelectObserver.observe(viewLifecycleOwner, Observer { cid ->
            viewModel.setTrainerIsOwner(cid)
            viewModel.setClientAppExperience()
            HubSpotManager.logHubSpotEvent("client_last_login")
            storeUserUUIdAndRedirect()
        })

        viewModel.trainerCellsLiveData.observe(viewLifecycleOwner, Observer { trainerCells ->
            if (cidsRequested) {
                // only trainers that are not white labeled can be picked here
                val listOfTrainerCells = trainerCells.filter {
                    it.trainerWrap?.isWhiteLabeled() == false
                }.toMutableList()
                // Example: the claims yield three cids and two belong to white-labeled trainers,
                // so one cell remains and that trainer is set up automatically. With zero cells a
                // toast shows the email; with two or more the subclass shows a choice.
                when {
                    listOfTrainerCells.isEmpty() -> {
                        Toast.makeText(
                            context,
                            getString(R.string.no_common_trainer, viewModel.getUserEmail()),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    listOfTrainerCells.size == 1 -> {
                        // setup trainer
                        TrainerRepository.trainer = listOfTrainerCells[0].trainerWrap

                        viewModel.setTrainerIsOwner(listOfTrainerCells[0].cid)

                        viewModel.setClientAppExperience()

                        HubSpotManager.logHubSpotEvent("client_last_login")
                        onCIdSelected(listOfTrainerCells[0].cid)
                    }
                    else -> {
                        onMultitpleCIDs()
                    }
                }
                // Cleared after every branch, so only the next explicit request is handled.
                cidsRequested = false
            }
        })
    }

    private fun observedDataState() {
        viewModel.loginResponse.observe(viewLifecycleOwner, EventObserver { dataState ->
            showLoading(false)
            // In both branches the loading indicator is hidden before the result is handed on.
            when (dataState) {
                is DataState.Success -> onLoginResponse(dataState.data)
                is DataState.Failure -> {
                    // The email is cleared on failure so later steps that read
                    // viewModel.getUserEmail(), such as account creation and analytics, don't reuse a
                    // rejected address.
                    viewModel.setUserEmail("")
                    showPopup(dataState.errorMessage)
                }
            }
        })
    }

    fun requestResetPassword(email: String) {
        showLoading(true)
        viewModel.requestResetLink(email)
        // Observing starts after the request is sent; a value posted earlier still arrives,
        // because LiveData gives a new observer its latest value.
        viewModel.resetLinkResponse.observe(viewLifecycleOwner, EventObserver { dataState ->
            showLoading(false)
            when (dataState) {
                is DataState.Success -> onResetLinkResponse(dataState.data)
                is DataState.Failure -> {
                    showPopup(dataState.errorMessage)
                }
            }
        })
    }

    fun loginPassword(email: String, password: String) {
        showLoading(true)
        viewModel.loginUser(email, password)
        // Success carries a custom token that signInWithToken exchanges for a Firebase session;
        // loading is hidden here and shown again there.
        viewModel.loginPasswordResponse.observe(viewLifecycleOwner, EventObserver { dataState ->
            showLoading(false)
            when (dataState) {
                is DataState.Success -> signInWithToken(dataState.data.token)
                is DataState.Failure -> {
                    showPopup(dataState.errorMessage)
                }
            }
        })
    }

    fun signInWithToken(token: String) {
        showLoading(true)
        val auth = FirebaseAuth.getInstance()
        auth.signInWithCustomToken(token)
            .addOnCompleteListener { task -> signInWithTokenResult(task) }
    }

    private fun signInWithTokenResult(result: Task<AuthResult>) {
        if (result.isSuccessful) {
            // Two routes: outside the common app the trainer is fixed and user information is
            // fetched with an ID token; in the common app the trainer comes from the token claims
            // through getUserTrainers.
            if(!preference.isCommonApp){
                // getIdToken(false) returns the cached token unless it has expired, so no refresh
                // is forced.
                result.result?.user?.getIdToken(false)?.addOnCompleteListener { signInWithTokenIdResult(it) }
            }
            else {
                viewModel.setPasswordBasedEmail(true)
                getUserTrainers()
            }
        } else {
            // Falls back to a generic network message when the exception has no localized text.
            showPopup(result.exception?.localizedMessage
                ?: resources.getString(R.string.default_error_network))
        }
    }

    private fun signInWithTokenIdResult(tokenResult: Task<GetTokenResult>) {
        if (!tokenResult.isSuccessful) {
            showPopup(tokenResult.exception?.localizedMessage
                ?: resources.getString(R.string.default_error_network))
            return
        }
        val idToken = tokenResult.result
        // setup trainer
        viewModel.setTrainerIsOwner("sample_coach")
        viewModel.setClientAppExperience()
        // Nothing further runs when the token string is null.
        idToken?.token?.let {
            HubSpotManager.logHubSpotEvent("client_last_login")
            viewModel.setPasswordBasedEmail(true)
            viewModel.getUserInformation(it)
        }
    }

    /**
     * Tries to create a new account; if the email already has one, handleAuthError retries as a
     * sign-in with the same password.
     */
    fun startCreateUserAuthentication(password: String) {
        showLoading(true)
        val auth = FirebaseAuth.getInstance()
        // Reads the email from viewModel.getUserEmail(), so it must be set before this is called.
        auth.createUserWithEmailAndPassword(viewModel.getUserEmail(), password)
            .addOnCompleteListener { task ->
                showLoading(false)
                if (task.isSuccessful) {
                    getUserIdToken()
                } else {
                    handleAuthError(task, password)
                }
            }
    }

    private fun startEmailPasswordAuthentication(password: String) {
        showLoading(true)
        val auth = FirebaseAuth.getInstance()
        auth.signInWithEmailAndPassword(viewModel.getUserEmail(), password)
            .addOnCompleteListener { task ->
                showLoading(false)
                if (task.isSuccessful) {
                    getUserIdToken()
                } else {
                    handleAuthError(task)
                }
            }
    }

    private fun getUserIdToken() {
        val mAuth = FirebaseAuth.getInstance()
        // Only success is handled; if there is no current user, or the token request fails,
        // nothing follows.
        mAuth.currentUser?.getIdToken(false)?.addOnSuccessListener { result ->
            result.token?.let { viewModel.getUserInformation(it) }
        }
    }

    protected fun storeUserUUIdAndRedirect() {
        val auth = FirebaseAuth.getInstance()
        // The UUID lookup is keyed by the stored trainer id and the Firebase uid; each emission
        // whose data is a String logs the login, stores the UUID, marks the user logged in and
        // starts redirection.
        dataSingletonHolder.getUUID(preference.trainerId, auth.currentUser?.uid)
            .observe(viewLifecycleOwner, Observer {
                // A null or non-String payload is ignored, and the user stays on the current
                // screen.
                val uuid = it.data() as? String
                uuid?.let {
                    AnalyticsUtils.logEventWithoutDefaultTags(
                        "login_success", hashMapOf(
                            "user_email" to viewModel.getUserEmail(),
                            "company_id" to "sample_coach",
                            "user_id" to uuid
                        )
                    )
                    viewModel.setUserUUID(it)
                    viewModel.setUserLoggedIn(true)
                    doRedirection()
                }
            })
    }

    private fun doRedirection() {
        UserRepository.getCurrent().observe(viewLifecycleOwner, Observer { userResouce ->
            if (userResouce.isSuccessful.not())
                return@Observer

            if (isRedirectionCompleted)
                return@Observer

            userResouce.data()?.user?.let { user ->
                if (user.blocked) {
                    GoogleFitApi.disconnectGoogleFit(requireContext())
                    launch(Dispatchers.IO) {
                        UserRepository.logout(requireActivity().application)
                    }
                } else {

                    AnalyticsUtils.logEvent(
                        "user_login_complete",
                        hashMapOf(Pair("user_email", viewModel.getUserEmail()))
                    )
                    // Fills the unit system only when it is missing or empty, so a stored choice
                    // is kept.
                    if (user.unitSystem.isNullOrEmpty()) {
                        UserRepository.updateUserUnitSystem(checkDeviceUnitSystem())
                    }
                    if (TrainerRepository.trainer?.isTncCheckEnable() == true) {
                        UserRepository.updateTncTimestamp()
                    }

                    // Set before redirecting, so emissions caused by the updates above, or by
                    // later changes, do not redirect again.
                    isRedirectionCompleted = true
                    // Example: onboarding_skipped false and isOnboardingComplete true, with
                    // onboardingResponseMap null, gives false, so the user goes to onboarding;
                    // onboarding_skipped true always gives home.
                    val isOnboardingComplete =
                        user.onboarding_skipped || (user.isOnboardingComplete && user.onboardingResponseMap != null)
                    viewModel.setUserOnBoardingStatusComplete(isOnboardingComplete)
                    if (isOnboardingComplete) {
                        redirectToHome()
                    } else {
                        redirectToOnBoarding()
                    }
                }

            }

        })
    }

    /**
     * On an account collision the given password is retried as a sign-in to the existing account;
     * any other error is shown, with a network message as fallback.
     */
    private fun handleAuthError(taskResult: Task<AuthResult>, password: String = "") {
        if (taskResult.exception is FirebaseAuthUserCollisionException) {
            startEmailPasswordAuthentication(password)
        } else {
            showPopup(taskResult.exception?.localizedMessage
                ?: resources.getString(R.string.default_error_network))
        }
    }

    protected fun getUserTrainers() {
        val mAuth = FirebaseAuth.getInstance()
        mAuth.currentUser?.getIdToken(false)?.addOnSuccessListener { result ->
            getUserTrainersResult(result)
        }
    }

    // collects the claim keys whose list value contains the "u" role
    private fun getUserTrainersResult(result: GetTokenResult) {
        val userCIds = mutableListOf<String>()
        // Example: claims {"c1": ["u","t"], "c2": ["t"], "iat": 123} give userCIds ["c1"];
        // non-list and null values are skipped.
        if (result.claims != null) {
            result.claims.forEach {
                if (it.value != null && it.value is List<*>) {
                    if ((it.value as List<*>).contains("u")) {
                        userCIds.add(it.key)
                        Timber.e(it.key)
                    }
                }
            }
        }
        showLoading(false)

        // With no ids the user sees a popup; otherwise cidsRequested is raised before makeCells,
        // so the trainerCellsLiveData observer handles the reply.
        if(userCIds.isEmpty())
        {
            showPopup(getString(R.string.user_no_trainer))
        }
        else{
            cidsRequested = true
            viewModel.makeCells(userCIds)
        }
    }

    /**
     * Called from doRedirection, at most once while isRedirectionCompleted stays set, depending on
     * onboarding status.
     */
    abstract fun redirectToHome()
    abstract fun redirectToOnBoarding()

    /**
     * Receives the data of a successful loginResponse.
     */
    abstract fun onLoginResponse(data: UserInfoResponse)

    /**
     * Receives the data of a successful reset-link request.
     */
    abstract fun onResetLinkResponse(data: ResetLinkResponse)
    /**
     * Used for every failure message in this class.
     */
    abstract fun showPopup(errorMessage: String)

    /**
     * Called when exactly one non-white-labeled trainer remains, after it has been set up;
     * onMultitpleCIDs is called when two or more remain.
     */
    abstract fun onCIdSelected(cid: String)
    abstract fun onMultitpleCIDs()

    private inner class TrainerObserver : Observer<Resource<TrainerWrap>> {
        override fun onChanged(t: Resource<TrainerWrap>?) {
        }
    }
}
