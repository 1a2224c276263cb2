/*
 * Drives the Profile tab journeys under Robolectric. Each test stubs the backends, may change the
 * seeded data, signs a user in from the start, opens the Profile tab and taps rows by the text
 * they show. Results are checked where the app keeps them: reminder settings in the AppPreference
 * resolved through Koin, profile and review fields in Firestore, the uploaded picture in the stub
 * storage folder, mails in BackendStub's mailbox, and the intents the app started. Row taps, back
 * presses and popup confirmations all idle the looper afterwards, so the next step sees the screen
 * that followed.
 */
package com.seltafen.fitness.jobs

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.R
import com.seltafen.fitness.profile.TrainerProfileFragment
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.reminder.ReminderDetailFragment
import com.seltafen.fitness.ui.enums.DownloadFileType
import com.seltafen.fitness.ui.userprofile.UserProfileFragment
import com.seltafen.fitness.ui.userprofile.editProfile.ProfileImagePreviewFragment
import com.seltafen.fitness.ui.views.AppPopupFragment
import com.seltafen.repository.data.ReminderType
import com.seltafen.repository.prefs.AppPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import java.io.File
import java.io.FileOutputStream

/** Reminders and the profile tab, from the app's start with Alex's password sign-in. */
@RunWith(AppTestRunner::class)
class ProfileJobsTest {
    /**
     * Sign-in email of the main user; the email field on the password screen must show it too.
     */
    private val alex = "alex.active@example.com"
    /**
     * Firestore path of that user's profile document; the part after the colon is the auth uid, as
     * the wrong-password test checks.
     */
    private val alexDoc = "user_profiles/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a"

    /**
     * stopKoin clears the global Koin context so the next test's app can start Koin again.
     */
    @After
    fun tearDown() = stopKoin()

    /** Uma has no plan: reminders are her own all the same. */
    @Test
    fun j35_remindersAreSeededAndEditsAreStored() {
        // profileTab with another user's credentials; the Reminders row opens the reminder list.
        val (home, _) = profileTab(email = "uma.upsell@example.com", password = "Upse11Now!")
        tapRow(home.findViewById(R.id.rvUserDetails), "Reminders")
        val reminders = AppRun.follow(home)
        assertEquals("ReminderActivity [ReminderListFragment]", AppRun.describe(reminders))
        // Once the list is open, the preferences hold five reminders in this order.
        val saved = prefs().savedReminders
        assertEquals(listOf(ReminderType.Workout, ReminderType.Nutrition, ReminderType.CheckIn, ReminderType.Measurement, ReminderType.Water), saved.map { it.type })
        // Index 2 is the check-in reminder: mode every 2 weeks, with its time stored as the text
        // 1400.
        assertEquals("2_week" to "1400", saved[2].config.mode to saved[2].config.time)

        tapRow(reminders.findViewById(R.id.recyclerView), "Check-in")
        val detailView = shown(reminders, ReminderDetailFragment::class.java).requireView()
        val detail = texts(detailView)
        // The detail must show the label, the every-weeks string filled with 2, a day label with a
        // trailing space, and the time.
        assertTrue(detail.toString(), detail.containsAll(listOf("Check-in", "Remind me", AppRun.app.getString(R.string.reminderModeEveryWeeks, "2"), "Sun ", "1400 am")))
        // A time from the picker and the switch turned off are stored in the check-in reminder and shown; the code sets no alarm.
        tapRow(detailView.findViewById(R.id.recyclerView), "Time")
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(9, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle(500)
        // The first SwitchCompat found depth-first in the detail view turns the reminder off.
        first(detailView, androidx.appcompat.widget.SwitchCompat::class.java)!!.performClick()
        AppRun.idle(500)
        // A lambda re-reads the preferences on each call, so each later check sees the current
        // values.
        val checkIn = { prefs().savedReminders.first { it.type == ReminderType.CheckIn }.config }
        // The picked 9:30 is stored zero-padded as 09:30, the mode is unchanged, and enabled is
        // false.
        assertEquals(listOf(false, "2_week", "09:30"), checkIn().let { listOf(it.enabled, it.mode, it.time) })
        assertTrue(texts(detailView).toString(), texts(detailView).contains("09:30 am"))
        // The app's AlarmManager must have no scheduled alarm.
        val alarms = shadowOf(AppRun.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Finishing the list and opening it again shows the stored 09:30, so the time comes from
        // the preferences and not from the old screen.
        reminders.finish()
        tapRow(home.findViewById(R.id.rvUserDetails), "Reminders")
        val again = AppRun.follow(home)
        tapRow(again.findViewById(R.id.recyclerView), "Check-in")
        assertTrue(texts(shown(again, ReminderDetailFragment::class.java).requireView()).contains("09:30 am"))
    }

    @Test
    fun j36_profileShowsPlanAndSubscriptionState() {
        val (home, _) = profileTab()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.active_plan).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.no_active_plan).visibility)
        // Takes a data-set date through AppRun.dataDate and formats it with the pattern in the
        // default locale.
        val day = { y: Int, m: Int, d: Int, pattern: String -> AppRun.dataDate(java.time.LocalDate.of(y, m, d)).format(java.time.format.DateTimeFormatter.ofPattern(pattern, java.util.Locale.getDefault())) }
        // Expected plan range: the start without a year, the end with one.
        val plan = day(2026, 11, 30, "dd MMM") + " - " + day(2027, 11, 28, "dd MMM yyyy")
        // Each id's text is compared in order: name, email, active-plan label, plan name, duration
        // and range.
        assertEquals(listOf("Alex Morgan", alex, "Active plan", "1:1 Coaching", " 364 Days", plan),
            listOf(R.id.tvUserName, R.id.tvUserEmail, R.id.tvActivePlan, R.id.tvPlanName, R.id.tvPlanType, R.id.tvPlanExpiry).map { text(home, it) })
    }

    @Test
    fun j37_editProfileSavesAndAccountIsDeleted() {
        val (home, _) = profileTab()
        tapRow(home.findViewById(R.id.rvUserDetails), "My profile")
        // The iv_end view, whose id comes from another module's R, opens the edit form.
        home.findViewById<View>(com.dgates.app.R.id.iv_end).performClick()
        AppRun.idle(1500)
        // A new picture from the gallery, previewed and sent: uploaded to Storage, then named in the profile.
        val picked = File(AppRun.app.cacheDir, "me.png")
        // Writes a real 40×40 PNG so the upload has bytes to send.
        FileOutputStream(picked).use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Maps png to image/png so the picked file's type resolves.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The first row of the edit form holds the picture's edit button.
        home.findViewById<RecyclerView>(R.id.rvEditProfile).getChildAt(0).findViewById<View>(R.id.clEditButton).performClick()
        // Answers the gallery request the app started with RESULT_OK and the PNG's file URI.
        val gallery = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        shown(home, ProfileImagePreviewFragment::class.java).requireView().findViewById<View>(R.id.ivSend).performClick()
        AppRun.idle(2000)
        // The form stays open and tells that the profile was updated.
        assertEquals(AppRun.app.getString(com.seltafen.fitness.ui.R.string.toast_update_successful), ShadowToast.getTextOfLatestToast())
        // The new image name is read from the profile. A non-empty file of that name must exist in
        // the stub storage folder, under the user's original profile images.
        val image = profileOf(alexDoc)["image"] as String
        assertTrue(image, File(System.getProperty("stub.storage.dir"), "user_profiles/${alexDoc.substringAfter('/')}/profile/original/$image").length() > 0)
        val form = home.findViewById<RecyclerView>(R.id.rvEditProfile)
        row(form, "Name").findViewById<EditText>(R.id.etValueText).setText("Alex M. Morgan")
        home.findViewById<View>(R.id.button).performClick()
        AppRun.idle(1500)
        assertEquals("Alex M. Morgan", profileOf(alexDoc)["name"])

        // My profile lists the questionnaire answers (read-only there: its adapter is built with isEditable = false).
        val answers = texts(row(home.findViewById(R.id.rvProfileQuestionnaire), "Any injuries"))
        assertTrue(answers.toString(), answers.contains("Old knee sprain, fine now"))

        // With the correct password, the account is deleted and the app returns to
        // GetStartedActivity.
        deleteAccount(home, "Str0ngPass!")
        val start = AppRun.follow(home)
        assertEquals("GetStartedActivity", AppRun.describe(start).substringBefore(" "))
        // exists() != true also passes when result is null.
        assertTrue(FirebaseFirestore.getInstance().document(alexDoc).get().also { AppRun.idle(200) }.result?.exists() != true)

        // Erin's units are imperial: her form edits the height in feet and inches.
        val erin = AppRun.signInByLink("erin.expired@example.com") as FragmentActivity
        erin.findViewById<View>(R.id.launcher_profile).performClick()
        tapRow(shown(erin, UserProfileFragment::class.java).requireView().findViewById(R.id.rvUserDetails), "My profile")
        erin.findViewById<View>(com.dgates.app.R.id.iv_end).performClick()
        AppRun.idle(1500)
        // The Height row must contain the feet spinner, which the imperial form shows;
        // assertNotNull fails without it.
        assertNotNull(row(erin.findViewById(R.id.rvEditProfile), "Height").findViewById<View>(R.id.etFeetSpinner))
        row(erin.findViewById(R.id.rvEditProfile), "Name").findViewById<EditText>(R.id.etValueText).setText("Erin J. Walsh")
        erin.findViewById<View>(R.id.button).performClick()
        AppRun.idle(1500)
        assertEquals("Erin J. Walsh", profileOf("user_profiles/demo_trainer:34c7b6a96c989e19a4e6392be0319ca1")["name"])
        // Presses back at most three times, stopping once the profile list is shown again.
        repeat(3) { if (erin.findViewById<View>(R.id.rvUserDetails)?.isShown != true) back(erin) }
        tapRow(erin.findViewById(R.id.rvUserDetails), "Logout")
        popupYes(erin)
        // Waits on the screen the logout opened before the next user signs in.
        AppRun.follow(erin)
        // Uma (home.json) saves her profile as it is: her gender stays.
        val uma = AppRun.signIn("uma.upsell@example.com", "Upse11Now!") as FragmentActivity
        uma.findViewById<View>(R.id.launcher_profile).performClick()
        tapRow(shown(uma, UserProfileFragment::class.java).requireView().findViewById(R.id.rvUserDetails), "My profile")
        uma.findViewById<View>(com.dgates.app.R.id.iv_end).performClick()
        AppRun.idle(1500)
        // Saves the form untouched.
        uma.findViewById<View>(R.id.button).performClick()
        AppRun.idle(1500)
        // The stored gender must still read Female after the untouched save.
        assertEquals("Female", profileOf("user_profiles/demo_trainer:822dc3e519ef2a872fe2025d4f88d78e")["gender"])
    }

    @Test
    fun j38_unitsOrdersAndTrainerPages() {
        // Alex's assigned coach, staff/{trainer_id}: the "About <trainer_name>" row, its page and the reviews.
        // Alex rates Dana for the first time: no review of his yet.
        val review = "staff/demo_trainer/reviews/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a"
        val (home, _) = profileTab { FirebaseFirestore.getInstance().document(review).delete() }
        tapRow(home.findViewById(R.id.rvUserDetails), "Unit system")
        // Selects spinner position 2 without animation; the 1.5 s idle lets the unit write finish.
        row(home.findViewById(R.id.rvUnitSystem), "Metric").findViewById<Spinner>(R.id.spinnerValue).setSelection(2, false)
        AppRun.idle(1500)
        assertEquals("imperial_us", doc(alexDoc)["unit_system"])
        val units = texts(home.findViewById(R.id.rvUnitSystem))
        // The unit list must show these three measures, matched as whole texts.
        assertTrue(units.toString(), units.containsAll(listOf("Height", "Meal volume", "Blood pressure")))
        back(home)

        // Order history (profile.json holds one order)
        tapRow(home.findViewById(R.id.rvUserDetails), "Order history")
        AppRun.idle(1500)
        val orders = texts(home.findViewById(R.id.rvOrder))
        // The one seeded order must list the plan name and a duration starting with 52 weeks.
        assertTrue(orders.toString(), orders.contains("1:1 Coaching") && orders.any { it.startsWith("52 weeks") })
        back(home)

        // The two trainer rows are matched by different text prefixes; this one opens
        // TrainerProfileFragment.
        tapRow(home.findViewById(R.id.rvUserDetails), "About Coach Dana")
        val trainer = texts(shown(home, TrainerProfileFragment::class.java).requireView().findViewById(R.id.recyclerView))
        assertTrue(trainer.toString(), trainer.containsAll(listOf("Dana Reyes", "Strength coach")))
        back(home)

        tapRow(home.findViewById(R.id.rvUserDetails), "About Dana Reyes")
        val about = texts(home.findViewById(R.id.rvTrainerProfile))
        assertTrue(about.toString(), about.contains("Strength and nutrition coach."))
        home.findViewById<View>(R.id.btnRate).performClick()
        AppRun.idle(1500)
        // An empty review field shows that no earlier review was loaded.
        assertEquals("", text(home, R.id.tv_review))
        home.findViewById<RatingBar>(R.id.rb_rating).rating = 3f
        home.findViewById<EditText>(R.id.tv_review).setText("Good plans.")
        home.findViewById<View>(R.id.btnSubmit).performClick()
        AppRun.idle(1500)
        // The rating is read as a Number and compared as a Long, together with the review text.
        assertEquals(listOf(3L, "Good plans."), doc(review).let { listOf((it["rating"] as Number).toLong(), it["description"]) })
    }

    @Test
    fun j39_passwordResetLinkIsMailed() {
        val (home, _) = profileTab()
        tapRow(home.findViewById(R.id.rvUserDetails), "Change password")
        // The email field is prefilled with the signed-in address.
        assertEquals(alex, text(home, R.id.edt_usr_email))
        // The mailbox is counted before the tap, so exactly one new mail is expected after it.
        val mails = BackendStub.mailbox(alex).size
        home.findViewById<View>(R.id.btnNext).performClick()
        AppRun.idle(2000)
        assertEquals("We sent a link to set a new password to $alex", ShadowToast.getTextOfLatestToast())
        // The backend mailed a set-password link to Alex.
        assertEquals(mails + 1, BackendStub.mailbox(alex).size)
        // The newest mail must contain the set-password path with its code parameter.
        assertTrue(BackendStub.mailbox(alex).last().contains("/set-password?ftbdcode="))
    }

    @Test
    fun j40_shareRateFeedbackClearDownloadsAndLogout() {
        // A downloaded workout video (the "Clear downloads" row shows only while there is one).
        val video = File(FileUtils.getDownloadFileLocalPath("", DownloadFileType.WO_VIDEO_FILE.value), "wo_full_body/v1.mp4")
        val (home, _) = profileTab { video.parentFile!!.mkdirs(); video.writeBytes(ByteArray(2048)) }
        val list = home.findViewById<RecyclerView>(R.id.rvUserDetails)
        tapRow(list, "Share the app")
        // Share starts a chooser, and the share intent itself is the chooser's EXTRA_INTENT.
        val share = shadowOf(AppRun.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Train with me: https://www.fitness-app.example/dana", share.getStringExtra(Intent.EXTRA_TEXT))
        tapRow(list, "Rate app")
        assertEquals("market://details?id=com.example.trainerapp", shadowOf(AppRun.app).nextStartedActivity.dataString)
        tapRow(list, "Give feedback")
        // Give feedback opens a dialog whose list offers the Email row.
        val sheet = ShadowDialog.getLatestDialog()
        tapRow(sheet.findViewById(R.id.recyclerView), "Email")
        assertEquals("mailto:dana@fitness-app.example", shadowOf(AppRun.app).nextStartedActivity.dataString)
        // The sheet is dismissed before the next profile row is tapped.
        sheet.dismiss()
        tapRow(list, "Clear downloads")
        popupYes(home)
        // Confirming the popup must delete the video file.
        assertTrue(!video.exists())
        tapRow(list, "Logout")
        popupYes(home)
        val start = AppRun.follow(home)
        assertEquals("GetStartedActivity", AppRun.describe(start).substringBefore(" "))
        // After logout, Firebase Auth has no current user.
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
    }

    // ---- rules of account deletion

    @Test
    fun deleteAccountWithAWrongPasswordKeepsIt() {
        val (home, _) = profileTab()
        tapRow(home.findViewById(R.id.rvUserDetails), "My profile")
        deleteAccount(home, "NotMyPass1")
        AppRun.idle(1500)
        // The toast must name the wrong password, and the profile must be unchanged.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertEquals("Alex Morgan", profileOf(alexDoc)["name"])
        // The uid is the id after the colon in the profile path, so the same user is still signed
        // in.
        assertEquals(alexDoc.substringAfter(":"), FirebaseAuth.getInstance().currentUser?.uid)
        val screen = AppRun.follow(home)
        // follow must come back with the same, unfinished activity, since nothing new was opened.
        assertTrue(AppRun.describe(screen), screen === home && !home.isFinishing)
    }

    @Test
    fun aCoachWhoTurnedOffDeletionOffersNoDeleteAccount() {
        // deleteDisabled is set on the company document before sign-in.
        val (home, _) = profileTab { FirebaseFirestore.getInstance().document("companies/demo_trainer").update(mapOf("deleteDisabled" to true)) }
        tapRow(home.findViewById(R.id.rvUserDetails), "My profile")
        val list = home.findViewById<RecyclerView>(R.id.rvProfileQuestionnaire)
        // Finding this row first makes sure the list has filled before the absence check.
        row(list, "Any injuries")
        // row throws AssertionError when no row matches; any other outcome fails the test.
        assertTrue(runCatching { row(list, "Delete account") }.exceptionOrNull() is AssertionError)
    }

    // ---- helpers

    /** Delete account on My profile: the row, the confirmation, the password, OK. */
    private fun deleteAccount(home: FragmentActivity, password: String) {
        tapRow(home.findViewById(R.id.rvProfileQuestionnaire), "Delete account")
        popupYes(home)
        // The password prompt is an AlertDialog, and the first EditText in its window takes the
        // password.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        first(dialog.window!!.decorView, EditText::class.java)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Resolved from Koin on every call.
     */
    private fun prefs() = KoinJavaComponent.get<AppPreference>(AppPreference::class.java)

    /** Alex (or another user) signed in from the start, on the Profile tab. */
    private fun profileTab(email: String = alex, password: String = "Str0ngPass!", data: () -> Unit = {}): Pair<FragmentActivity, UserProfileFragment> {
        AppRun.stubs()
        // data runs after the stubs exist and before sign-in, so seeded changes are in place when
        // the first screens load.
        data()
        val home = AppRun.signIn(email, password) as FragmentActivity
        // The bottom launcher opens the Profile tab; shown then waits for UserProfileFragment.
        home.findViewById<View>(R.id.launcher_profile).performClick()
        return home to shown(home, UserProfileFragment::class.java)
    }

    private fun <T : Fragment> shown(activity: Activity, type: Class<T>): T = AppRun.shown(activity, type)

    /**
     * Idles 200 ms so the get finishes; the !! calls fail when there is no result or no document.
     */
    private fun doc(path: String): Map<String, Any?> = FirebaseFirestore.getInstance().document(path).get().also { AppRun.idle(200) }.result!!.data!!

    private fun profileOf(path: String): Map<*, *> = doc(path)["profile"] as Map<*, *>

    private fun back(activity: Activity) {
        activity.onBackPressed()
        AppRun.idle(1000)
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Depth-first, collecting only shown, non-empty TextViews into one shared list.
     */
    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v is TextView && v.isShown && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** The row of [list] showing [text], scrolled into view. */
    private fun row(list: RecyclerView, text: String): View {
        // Visits each adapter position once, using the count taken at the start. Each position is
        // scrolled to and given 50 ms, and positions still without a holder are skipped.
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            AppRun.idle(50)
            val row = list.findViewHolderForAdapterPosition(i)?.itemView ?: continue
            // Matches by prefix, so any text that begins with the label matches too; the first
            // such position wins.
            if (texts(row).any { it.startsWith(text) }) return row
        }
        // The deletion-disabled test relies on this AssertionError.
        throw AssertionError("no row '$text'")
    }

    private fun tapRow(list: RecyclerView, text: String) {
        // Taps the first view with a click listener, the row itself or else its first such
        // descendant depth-first; the !! fails if there is none.
        clickable(row(list, text))!!.performClick()
        AppRun.idle(1500)
    }

    /**
     * Preorder, depth-first: the view itself is checked before its children.
     */
    private fun <T : View> first(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { first(g.getChildAt(it), type) }.firstOrNull() }

    private fun clickable(v: View): View? = if (v.hasOnClickListeners()) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { clickable(g.getChildAt(it)) }.firstOrNull() }

    /** Taps the positive button of the app's popup shown anywhere in [activity]. */
    private fun popupYes(activity: FragmentActivity) {
        // At each level, an AppPopupFragment among the fragments is taken before any child manager
        // is searched.
        fun find(fm: androidx.fragment.app.FragmentManager): AppPopupFragment? =
            fm.fragments.filterIsInstance<AppPopupFragment>().firstOrNull() ?: fm.fragments.asSequence().mapNotNull { find(it.childFragmentManager) }.firstOrNull()
        // btnYes comes from the ui module's R; the !! fails when no popup is shown.
        find(activity.supportFragmentManager)!!.requireView().findViewById<View>(com.seltafen.fitness.ui.R.id.btnYes).performClick()
        AppRun.idle(1500)
    }
}
