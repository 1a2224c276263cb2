/*
 * Walks the app's start and sign-in flows under the app's test runner. Each test loads the backend
 * stubs, starts the app plainly or through a link, and checks which activity or fragment is
 * reached. It also checks what popup or dialog shows, or what ended up in Firebase Auth, Firestore
 * or preferences. submitEmail goes from the start screen to the login form and submits an email,
 * and setPassword fills the set-password form; each returns an activity so the next step continues
 * from it. Sign-in and reset links are read from the stub backend's mailbox, so a test must first
 * trigger the mail, then read its last entry.
 */
package com.seltafen.fitness.jobs

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.CidItemFragment
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.auth.ForgotPasswordFragment
import com.seltafen.fitness.ui.auth.ResendLinkFragment
import com.seltafen.fitness.ui.auth.SetPasswordFragment
import com.seltafen.fitness.ui.auth.UserLoginFragment
import com.seltafen.fitness.ui.auth.UserPasswordFragment
import com.seltafen.fitness.ui.checkin.view.EditCheckInFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.GetStartedActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.onboarding.SplashActivity
import com.seltafen.fitness.ui.onboarding.UserLoginActivity
import com.seltafen.fitness.ui.onboarding.fragments.BmrTileFragment
import com.seltafen.fitness.ui.onboarding.fragments.FreeTextFragment
import com.seltafen.fitness.ui.onboarding.fragments.PhotosFragment
import com.seltafen.fitness.ui.onboarding.fragments.TextFieldFragment
import com.seltafen.fitness.ui.onboarding.fragments.TileFragment
import com.seltafen.fitness.ui.userprofile.profileQuestionnaire.ProfileQuestionnaireFragment
import com.seltafen.fitness.ui.views.AppPopupFragment
import com.seltafen.repository.prefs.AppPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStub
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64

@RunWith(AppTestRunner::class)
class StartJobsTest {
    /**
     * Stops Koin after every test so the next test's app start can create it again.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * Reads the get task's result at once, with no waiting; the !! throws if the task holds no
     * result.
     */
    private fun profile(id: String) = FirebaseFirestore.getInstance().document("user_profiles/$id").get().result!!

    /** From the start: Get started, then the email (terms ticked) and Next on the login screen; that screen. */
    private fun submitEmail(email: String): Activity {
        val start = AppRun.start()
        start.findViewById<View>(R.id.btnGetStarted).performClick()
        val login = AppRun.follow(start)
        val form = AppRun.shown(login, UserLoginFragment::class.java).requireView()
        form.findViewById<EditText>(R.id.edt_usr_email).setText(email)
        // One click ticks the terms box from its initial state; Next is pressed only after both
        // the email and the tick are in place.
        form.findViewById<View>(R.id.cb_term_condition).performClick()
        form.findViewById<View>(R.id.btnNext).performClick()
        // Returns the login activity itself, because the answer to Next is shown as a fragment
        // inside it, such as the resend-link or password form.
        return login
    }

    /** Types [password] on the set-password screen shown by [activity], Next; the screen reached. */
    private fun setPassword(activity: Activity, password: String): Activity {
        val form = AppRun.shown(activity, SetPasswordFragment::class.java).requireView()
        form.findViewById<EditText>(R.id.etPassword).setText(password)
        form.findViewById<View>(R.id.btnNext).performClick()
        // Unlike submitEmail, this returns the activity started after Next, which may be Home or
        // onboarding depending on the user.
        return AppRun.follow(activity)
    }

    @Test
    fun j1_startRoutesBySignInState() {
        AppRun.stubs()
        // With no session a plain start lands on Get started; after signIn the same plain start
        // must go straight to Home.
        assertTrue(AppRun.start() is GetStartedActivity)
        AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        val again = AppRun.start()
        assertTrue(AppRun.describe(again), again is HomeActivity)
    }

    @Test
    fun j2_getStartedShowsCoachLandingAndOpensLogin() {
        AppRun.stubs()
        val start = AppRun.start()
        assertEquals("Coach Dana", start.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("Get started", start.findViewById<TextView>(R.id.btnGetStarted).text.toString())
        start.findViewById<View>(R.id.btnGetStarted).performClick()
        // The login form is looked up inside the activity started by Get started.
        val form = AppRun.shown(AppRun.follow(start), UserLoginFragment::class.java).requireView()
        assertEquals("Enter your email address to sign in or get started.", form.findViewById<TextView>(R.id.tv_welcome).text.toString())
    }

    @Test
    fun j3_emailLinkSignIn() {
        AppRun.stubs()
        // For this user Next leads to the resend-link screen, and the newest mailbox entry is then
        // opened as the launch URL.
        AppRun.shown(submitEmail("erin.expired@example.com"), ResendLinkFragment::class.java)
        val home = AppRun.start(BackendStub.mailbox("erin.expired@example.com").last())
        assertTrue(AppRun.describe(home), home is HomeActivity)
        // The signed-in uid must be the one embedded in this user's profile id.
        assertEquals("34c7b6a96c989e19a4e6392be0319ca1", FirebaseAuth.getInstance().currentUser!!.uid)
    }

    @Test
    fun j4_passwordSignIn() {
        AppRun.stubs()
        val screen = AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        assertTrue(AppRun.describe(screen), screen is HomeActivity)
        assertEquals("903b8054e187ab6dfbc2f0705663fd1a", FirebaseAuth.getInstance().currentUser!!.uid)
    }

    @Test
    fun j4_forgotPasswordLinkSetsNewPassword() {
        AppRun.stubs()
        val login = submitEmail("alex.active@example.com")
        AppRun.shown(login, UserPasswordFragment::class.java).requireView().findViewById<View>(R.id.tvForgotPassword).performClick()
        AppRun.shown(login, ForgotPasswordFragment::class.java).requireView().findViewById<View>(R.id.btnNext).performClick()
        // Gives the reset mail time to reach the stub mailbox before its last entry is read.
        AppRun.idle(1000)
        val start = AppRun.start(BackendStub.mailbox("alex.active@example.com").last())
        // The reset link opens the start screen, and Get started from there leads to the
        // set-password form.
        start.findViewById<View>(R.id.btnGetStarted).performClick()
        val home = setPassword(AppRun.follow(start), "N3wPass!")
        assertTrue(AppRun.describe(home), home is HomeActivity)
        // Lowercase hex SHA-256 of the new password, two digits per byte; a byte of -1 formats as
        // ff, so the string is always 64 characters, compared with what the stub auth store saved.
        val sha256 = MessageDigest.getInstance("SHA-256").digest("N3wPass!".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha256, FirebaseFirestore.getInstance().document("auth_users/903b8054e187ab6dfbc2f0705663fd1a").get().result!!.get("password_sha256"))
    }

    /**
     * The coach picker. Sign-in offers it only in the common-app build (AppPreference.isCommonApp, false in this one),
     * so it is opened over the password screen the way UserPasswordFragment.onMultitpleCIDs opens it, for Alex's two companies.
     */
    @Test
    fun j5_pickCoach() {
        AppRun.stubs()
        val login = submitEmail("alex.active@example.com") as UserLoginActivity
        AppRun.shown(login, UserPasswordFragment::class.java)
        // Loads both company ids into the view model; the idle lets its results post before the
        // picker is added.
        login.viewModel.makeCells(listOf("demo_trainer", "acmefit"))
        AppRun.idle(500)
        // The picker is placed in the login activity's container with startFragment, over the
        // password form.
        login.startFragment(login, com.seltafen.fitness.ui.R.id.container, CidItemFragment.instance(), false, false, true)
        val coaches = AppRun.shown(login, CidItemFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        AppRun.idle(300)
        // The second row must show the second company's name; clicking it must store that id both
        // as trainerId in the Koin-held AppPreference and in cidSelectObserver.
        assertEquals("Acme Fitness Studio", coaches.getChildAt(1).findViewById<TextView>(R.id.cidName).text.toString())
        coaches.getChildAt(1).performClick()
        AppRun.idle(300)
        assertEquals("acmefit", KoinContextHandler.get().get<AppPreference>().trainerId)
        assertEquals("acmefit", login.viewModel.cidSelectObserver.value)
    }

    @Test
    fun j6_onboardingQuestionnaire() {
        AppRun.stubs()
        var screen = setPassword(submitEmail("nina.new@example.com"), "N1naPass!")
        // Each pass answers the current question page, then presses Next, or Skip on the photos
        // page, and follows; the loop ends once the screen is no longer onboarding, and that
        // screen must be Home.
        while (screen is OnBoardingActivity) {
            val question = screen.supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding)!!
            val form = question.requireView()
            when (question) {
                is FreeTextFragment -> listOf(R.id.etSingleLine, R.id.etFree).map { form.findViewById<EditText>(it) }.first { it.isShown }.setText("Nina Patel")
                is TileFragment, is BmrTileFragment -> form.findViewById<RecyclerView>(R.id.rvTile).getChildAt(0).findViewById<View>(R.id.tvTile).performClick()
                // Height shows feet and inches (the test device's US locale makes the unit system imperial): 5 ft 7 in.
                is TextFieldFragment -> if (form.findViewById<View>(R.id.spFeet).isShown) {
                    // Positions 4 and 7 are the ones that yield the 5 ft 7 in checked in the
                    // stored height below.
                    form.findViewById<Spinner>(R.id.spFeet).setSelection(4)
                    form.findViewById<Spinner>(R.id.spInches).setSelection(7)
                    // Lets the spinner selection callbacks run before Next is pressed.
                    AppRun.idle()
                } else "70".forEach { form.findViewById<EditText>(R.id.etUserInput).append(it.toString()) }
            }
            // Free-text pages get the name in whichever field is shown, which is why the injuries
            // answer equals the name; tile pages get their first tile, giving Lose fat as the
            // goal.
            screen.findViewById<View>(if (question is PhotosFragment) R.id.tvSkip else R.id.btnNext).performClick()
            screen = AppRun.follow(screen, 1000)
        }
        assertTrue(AppRun.describe(screen), screen is HomeActivity)
        val nina = profile("demo_trainer:f57db6baa20e86240416285046eaa909")
        assertEquals(true, nina.get("onboarding_complete"))
        val answers = nina.get("onboarding_response") as Map<*, *>
        assertEquals(listOf("Nina Patel"), answers["q_name"])
        assertEquals(listOf("Lose fat"), answers["q_goal"])
        assertEquals(listOf("Nina Patel"), answers["q_injuries"])
        // Other text fields receive 70 one character at a time, so weight is only checked to be a
        // positive number.
        assertTrue(answers.toString(), (answers["q_weight"] as List<*>).single().toString().toDouble() > 0)
        // Kept in centimetres: 5 ft 7 in.
        assertEquals(170.18, (nina.get("profile") as Map<*, *>)["height"])
        // 5 × 30.48 + 7 × 2.54 = 152.4 + 17.78 = 170.18, kept as a number in profile.height and as
        // a string in the answers.
        assertEquals(listOf("170.18"), answers["q_height"])
    }

    @Test
    fun j44_linkAtStartOpensItsPage() {
        AppRun.stubs()
        // Sam (explore.json) has a check-in, as if sent earlier.
        FirebaseFirestore.getInstance().document("user_profiles/demo_trainer:5a7c0e1f2b3d4c5e6f708192a3b4c5d6/checkins/ck_sam")
            .set(mapOf("date" to LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), "measurements" to mapOf("weight" to 68.0)))
        // The check-in written above is dated today, as eight digits with no separators, and has
        // id ck_sam, which the checkin link names in its ref.
        AppRun.signIn("sam.quick@example.com", "Qu1ckStart!")
        // With a session already present, a launch link must open the page it names: the profile
        // questionnaire here, then the check-in editor.
        val home = AppRun.start("https://coach.fitness-app.example/app/profile-detail")
        AppRun.shown(home, ProfileQuestionnaireFragment::class.java)
        val checkIn = AppRun.start("https://coach.fitness-app.example/app/checkin?ref=ck_sam")
        AppRun.shown(checkIn, EditCheckInFragment::class.java)
    }

    /**
     * The popup's message argument, or null if no fragment has that tag or it has no message;
     * unlike the popup lookup in PurchaseJobsTest, it does not wait.
     */
    private fun popupMessage(activity: android.app.Activity) = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
        .findFragmentByTag(AppPopupFragment::class.java.name)?.arguments?.getString("message")

    @Test
    fun startRoutesSignedOutUserWithStoredEmailToLogin() {
        AppRun.stubs()
        // commit, not apply, so the email is written before the start reads preferences.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app).edit().putString("user_email", "erin.expired@example.com").commit()
        val screen = AppRun.start()
        // A stored email without a session must send a plain start to the login screen instead of
        // Get started.
        assertTrue(AppRun.describe(screen), screen is UserLoginActivity)
    }

    @Test
    fun linkThatIsNoSignInLinkLeavesNoSpinnerAtLogin() {
        AppRun.stubs()
        PreferenceManager.getDefaultSharedPreferences(AppRun.app).edit().putString("user_email", "erin.expired@example.com").commit()
        val screen = AppRun.start("https://coach.fitness-app.example/app/profile-detail")
        AppRun.shown(screen, ResendLinkFragment::class.java)
        // A link that is no sign-in link must end on the resend-link form with no progress dialog
        // left showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun forceUpdateStopsAtSplash() {
        AppRun.stubs()
        // A minimum supported version far above the installed one must stop the start at Splash
        // with the force-update popup.
        FirebaseFirestore.getInstance().document("companies/demo_trainer")
            .update("app.appUpdateMap", mapOf("android" to mapOf("minSupportVer" to "999999")))
        val screen = AppRun.start()
        assertTrue(AppRun.describe(screen), screen is SplashActivity)
        assertEquals(AppRun.app.getString(com.seltafen.fitness.ui.R.string.force_update_message), popupMessage(screen))
    }

    @Test
    fun setPasswordLinkOfAnotherUserAsksToLogOut() {
        AppRun.stubs()
        AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        // The middle dot-separated part is Base64 JSON naming an email other than the signed-in
        // user's; with that mismatch Splash must ask to log out first.
        val code = "h." + Base64.getEncoder().encodeToString("""{"email":"nina.new@example.com"}""".toByteArray()) + ".s"
        val screen = AppRun.start("https://demo_trainer.fitness-app.example/set-password?ftbdcode=$code")
        assertTrue(AppRun.describe(screen), screen is SplashActivity)
        assertEquals(AppRun.app.getString(com.seltafen.fitness.ui.R.string.logout_needed_to_reset_password), popupMessage(screen))
    }

    @Test
    fun blockedUserIsSignedOutAtStart() {
        AppRun.stubs()
        AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        // Marking the signed-in profile blocked must make the next start sign the user out; the
        // two-second idle leaves time for that before currentUser is checked.
        FirebaseFirestore.getInstance().document("user_profiles/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a").update("blocked", true)
        AppRun.start()
        AppRun.idle(2000)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
