/*
 * Exercises the progress tab of the signed-in test user from end to end. It covers check-ins with
 * photos and mandatory questionnaire answers, measurements and their targets, the comparison of
 * the first and last check-in, the weekly trends page, and the exercise progression list. Screens
 * that return a result (camera, crop, gallery, questionnaire) are built by hand with Robolectric
 * from the intents the app started, and their results go back to the caller through receiveResult.
 * find walks the nested fragment tree, and docs reads Firestore back to check what each save
 * stored.
 */
package com.seltafen.fitness.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.checkin.view.AddCheckInFragment
import com.seltafen.fitness.ui.checkin.view.AddMeasurementFragment
import com.seltafen.fitness.ui.checkin.view.CheckInDetailFragment
import com.seltafen.fitness.ui.checkin.view.EditCheckInFragment
import com.seltafen.fitness.ui.checkin.view.EditCheckInSingleImageFragment
import com.seltafen.fitness.questionaire.QuestionnaireActivity
import com.seltafen.fitness.questionaire.TileQuestFragment
import com.google.android.material.slider.Slider
import com.seltafen.fitness.ui.progress.camera.CameraActivity
import com.seltafen.fitness.ui.cropper.CropImageActivity
import com.seltafen.fitness.ui.progress.progression.ExerciseProgressionListFragment
import com.seltafen.fitness.ui.progress.progression.ExerciseProgressionPagerFragment
import com.seltafen.fitness.ui.progress.progression.HomeProgressionFragment
import com.seltafen.fitness.ui.progress.progression.MeasurementProgressionDetailFragment
import com.seltafen.fitness.ui.progress.stats.StatsPagerFragment
import com.seltafen.fitness.ui.userprofile.trackmeasurements.MeasurementTargetFragment
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.repository.data.Question
import com.seltafen.repository.data.QuestionCell
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Each test gets a sandbox of its own, so repositories and caches from one sign-in never reach the
 * next test.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckInJobsTest {
    /**
     * The profile document path of the signed-in test user. Check-ins, the Storage folder of their
     * photos and the measurement targets all sit under it.
     */
    private val alex = "user_profiles/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a"

    @After
    fun tearDown() = stopKoin()

    /** Alex signed in, on the progress tab (a tap on the bottom navigation's Progress item). */
    private fun progressTab(): FragmentActivity {
        // Resets the backend and data before signing in, so each test starts from the seeded data
        // set.
        AppRun.stubs()
        val home = AppRun.signIn("alex.active@example.com", "Str0ngPass!") as FragmentActivity
        home.findViewById<View>(R.id.launcher_progress).performClick()
        // Blocks until the progress fragment is visible, so callers can click its cards straight
        // away.
        find(home, HomeProgressionFragment::class.java)
        return home
    }

    /** Waits until a fragment of [type] is shown anywhere in [activity]'s fragment tree. */
    private fun <T : Fragment> find(activity: FragmentActivity, type: Class<T>): T {
        // Depth-first: a visible match at this level wins. Otherwise each fragment's children are
        // searched in turn, which reaches fragments nested inside pagers and host fragments.
        fun search(fm: FragmentManager): T? = fm.fragments.firstNotNullOfOrNull {
            if (type.isInstance(it) && it.isVisible) type.cast(it) else search(it.childFragmentManager)
        }
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            AppRun.idle(100)
            // Once the fragment is found, one more second of app time lets it load its data before
            // the caller reads its views.
            search(activity.supportFragmentManager)?.let { AppRun.idle(1000); return it }
        }
        // The failure message names the screen and the visible fragments reached, which shows
        // where navigation went instead.
        throw AssertionError("${type.simpleName} not shown; at " + AppRun.describe(activity))
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * The query is given 300 ms of app time to finish before its result is read.
     */
    private fun docs(path: String) = FirebaseFirestore.getInstance().collection(path).get()
        .also { AppRun.idle(300) }.result.documents

    /** A check-in with a gallery photo saved from the progress card once the coach's mandatory questions are answered; viewed in the list, edited. */
    @Test
    fun b_j22_checkInAnsweredViewedAndEdited() {
        val home = progressTab()
        home.findViewById<View>(R.id.cv_check_in).performClick()
        // The check-in card starts the camera for a result. Its intent is kept so the camera's
        // result can be sent back to home later.
        val cameraRequest = shadowOf(home).nextStartedActivityForResult.intent
        // The same start also sits in the application's queue. Taking it out here keeps a later
        // AppRun.follow from building the camera a second time.
        shadowOf(AppRun.app).nextStartedActivity
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Permissions are granted before the camera screen is built, so its checks pass from the
        // start.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraRequest).setup().get()
        // no camera here: the front photo is picked from the gallery and cropped, side and back are skipped; the last skip saves
        val picked = File(AppRun.app.cacheDir, "front.png")
        // A 90 by 90 square. The crop to 2:3 should make it 60 by 90.
        FileOutputStream(picked).use { Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        AppRun.idle(1200)
        camera.findViewById<View>(R.id.btnGallery).performClick()
        // The gallery button opens the crop screen, which in turn starts the gallery picker. Each
        // start is read from its activity and also drained from the application's queue.
        val cropRequest = shadowOf(camera).nextStartedActivityForResult.intent
        shadowOf(AppRun.app).nextStartedActivity
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()
        val gallery = shadowOf(crop).nextStartedActivityForResult.intent
        shadowOf(AppRun.app).nextStartedActivity
        shadowOf(crop).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The crop screen's own result is passed on to the camera, as Android would do when the
        // crop screen closes.
        shadowOf(camera).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // Next keeps the front photo, the first Skip passes the side photo, and the second Skip
        // passes the back photo and ends the flow.
        for (button in listOf(R.id.ivNext, R.id.btnSkip, R.id.btnSkip)) {
            AppRun.idle(1200) // a safe click: one a second
            camera.findViewById<View>(button).performClick()
        }
        val end = System.currentTimeMillis() + 5000
        // Waits up to 5 s for the camera to finish, since its result is only final once it has.
        while (!camera.isFinishing && System.currentTimeMillis() < end) AppRun.idle(100)
        // The camera's result, returned to home, opens the add check-in form.
        shadowOf(home).receiveResult(cameraRequest, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        val form = find(home, AddCheckInFragment::class.java).requireView()
        // findViewById returns the first value field in the list, the weight row, whose 80.6 is
        // checked in the saved measurements below.
        form.findViewById<RecyclerView>(R.id.rv_measurements).findViewById<EditText>(R.id.etValueText).setText("80.6")
        form.findViewById<View>(R.id.btn_save).performClick()
        AppRun.idle(2000)
        // Without the mandatory answers nothing is saved.
        assertEquals(AppRun.app.getString(com.seltafen.fitness.ui.R.string.question_mandatory), ShadowToast.getTextOfLatestToast())
        // Today in the yyyyMMdd form that check-in documents use for their date field.
        val today = DateHelper.getCurrentDate("yyyyMMdd")
        assertTrue(docs("$alex/checkins").none { it.get("date") == today })

        // The slider at 4 is shown as 4/5 on the form and stored as the string "4".
        answer(home, form, "Energy this week *") { it.findViewById<Slider>(R.id.slider).value = 4f }
        answer(home, form, "How did you sleep? *") { q ->
            AppRun.shown(q, TileQuestFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rvTile)
                .let { tiles -> (0 until tiles.childCount).map { tiles.getChildAt(it).findViewById<TextView>(R.id.tvTile) } }
                .first { it.text.toString() == "Well" }.performClick()
        }
        assertEquals("4/5", answerShown(form, "Energy this week *"))
        assertEquals("Well", answerShown(form, "How did you sleep? *"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // save takes one tap in 3 s
        // The second save, with both mandatory answers given, writes the check-in.
        form.findViewById<View>(R.id.btn_save).performClick()
        AppRun.idle(2000)
        // single fails if the save wrote no check-in for today, or more than one.
        val saved = docs("$alex/checkins").single { it.get("date") == today }
        assertEquals(mapOf("c_energy" to listOf("4"), "c_sleep" to listOf("Well")), saved.get("answers"))
        assertEquals(80.6, (saved.get("measurements") as Map<*, *>)["weight"])
        // the front photo (cropped to 2:3) went through the upload queue to Storage under the name the check-in references
        val photos = saved.get("photos") as Map<*, *>
        assertEquals(true, (photos["front"] as Map<*, *>)["completed"])
        // The file name is front_ plus the identifier without .jpg, with .jpg added back, so an
        // identifier given with or without the suffix leads to the same file.
        val uploaded = File(System.getProperty("stub.storage.dir"), "$alex/checkins/original/front_${photos["identifier"].toString().removeSuffix(".jpg")}.jpg")
        val until = System.currentTimeMillis() + 10000
        // The upload queue runs apart from the save, so the file is polled for up to 10 s.
        while (!uploaded.exists() && System.currentTimeMillis() < until) AppRun.idle(200)
        // A 90 by 90 image cropped to 2:3 keeps its full height, and its width becomes 90 × 2 / 3
        // = 60.
        assertEquals(listOf(60, 90), BitmapFactory.decodeFile(uploaded.path).run { listOf(width, height) })

        // Viewed in the check-in list (progress tab), then edited.
        find(home, HomeProgressionFragment::class.java).requireView().findViewById<View>(R.id.tv_check_in_action).performClick()
        val list = find(home, CheckInDetailFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rv_check_in)
        // The list shows dates in the EEE, dd MMM yyyy form, so today's row is found by that text.
        val shown = DateHelper.formatDate("yyyyMMdd", "EEE, dd MMM yyyy", today)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_date)?.text?.toString() == shown }
        row.findViewById<View>(R.id.viewEditCheckin).performClick()
        // The front photo opens full screen (Storage's resized copy of the upload) under a back button that returns.
        val pictures = find(home, EditCheckInFragment::class.java).requireView().findViewById<RecyclerView>(R.id.photosRv)
        // A real touch at the picture's centre rather than performClick, so the view that takes
        // taps there gets it.
        AppRun.tap(pictures, pictures.findViewById(R.id.iv_progress))
        val preview = find(home, EditCheckInSingleImageFragment::class.java).requireView()
        val (back, full) = listOf(R.id.iv_back, R.id.iv_progress_single).map { preview.findViewById<ImageView>(it) }
        // The full-size picture loads asynchronously, and waitFor allows up to 10 s for it.
        AppRun.waitFor { full.drawable != null }
        // The back button must be drawn and laid out, and the picture must fill more than half the
        // preview's height.
        assertTrue(back.drawable != null && back.height > 0 && full.height > preview.height / 2)
        AppRun.tap(preview as ViewGroup, back)
        val edit = find(home, EditCheckInFragment::class.java).requireView()
        // Back on the edit form, the earlier sleep answer is still shown.
        assertEquals("Well", answerShown(edit, "How did you sleep? *"))
        answer(home, edit, "Energy this week *") { it.findViewById<Slider>(R.id.slider).value = 2f }
        edit.findViewById<View>(R.id.btn_save).performClick()
        AppRun.idle(2000)
        // Editing rewrites the same document, matched by id, rather than adding a new check-in.
        assertEquals(listOf("2"), (docs("$alex/checkins").single { it.id == saved.id }.get("answers") as Map<*, *>)["c_energy"])
    }

    /** A check-in's answer that is not among the question's options stays selected when the question is opened and kept. */
    @Test
    fun b_j22_editedCheckInKeepsAnAnswerBeyondTheOptions() {
        AppRun.stubs()
        // Seeded before sign-in, with a sleep answer that is not among the question's options.
        FirebaseFirestore.getInstance().document("$alex/checkins/ck_today").set(mapOf("date" to DateHelper.getCurrentDate("yyyyMMdd"),
            "measurements" to mapOf("weight" to 80.6), "answers" to mapOf("c_energy" to listOf("4"), "c_sleep" to listOf("Restless"))))
        AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        // The link opens the edit form of the check-in named by ref, and start follows the screens
        // it opens.
        val home = AppRun.start("https://coach.fitness-app.example/app/checkin?ref=ck_today&edit=1") as FragmentActivity
        val edit = find(home, EditCheckInFragment::class.java).requireView()
        // Nothing is picked. The questionnaire only has to be shown, and Next returns the answer
        // it opened with.
        answer(home, edit, "How did you sleep? *") { AppRun.shown(it, TileQuestFragment::class.java) }
        assertEquals("Restless", answerShown(edit, "How did you sleep? *"))
    }

    /** The question screen opened before the coach's questions have loaded (as Android restores it) shows its question once they arrive. */
    @Test
    fun b_j22_questionScreenWaitsForTheQuestions() {
        AppRun.stubs()
        AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        // A question cell passed in the intent, as Android would restore it, before the app has
        // loaded any questions.
        val cell = QuestionCell(Question(id = "c_sleep", type = "single_select", title = "How did you sleep?", options = listOf("Badly", "OK", "Well")), null, null)
        val screen = Robolectric.buildActivity(QuestionnaireActivity::class.java, Intent(AppRun.app, QuestionnaireActivity::class.java).putExtra("key_question_cell", cell)).setup().get()
        // Passes once the tile fragment shows. shown fails after 10 s otherwise.
        AppRun.shown(screen, TileQuestFragment::class.java)
    }

    /** Answers [question] of the check-in form [form] in the questionnaire screen it opens ([set] gives the answer). */
    private fun answer(home: FragmentActivity, form: View, question: String, set: (QuestionnaireActivity) -> Unit) {
        // Tapping the question's row starts QuestionnaireActivity for a result.
        questionRow(form, question).performClick()
        val request = shadowOf(home).nextStartedActivityForResult.intent
        // Drains the same start from the application's queue, so AppRun.follow never builds the
        // questionnaire a second time.
        shadowOf(AppRun.app).nextStartedActivity
        val screen = Robolectric.buildActivity(QuestionnaireActivity::class.java, request).setup().get()
        AppRun.idle(1000)
        set(screen)
        // Next sets the activity's result, which goes back to home with the original request so
        // the form shows the answer.
        screen.findViewById<View>(R.id.btnNext).performClick()
        shadowOf(home).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        AppRun.idle(500)
    }

    /**
     * Only rows that are laid out are searched, and first throws if the question's text is not
     * among them.
     */
    private fun questionRow(form: View, question: String): View = form.findViewById<RecyclerView>(R.id.rvQuestionnaire)
        .let { rows -> (0 until rows.childCount).map { rows.getChildAt(it) } }.first { text(it, R.id.tvQuestion) == question }

    /**
     * The answer text shown on that question's row.
     */
    private fun answerShown(form: View, question: String) = text(questionRow(form, question), R.id.tvAnswer)

    @Test
    fun b_j23_measurementAndTargetsFromProgressTabAreSaved() {
        val home = progressTab()
        home.findViewById<View>(R.id.cv_measurement_add).performClick()
        val form = find(home, AddMeasurementFragment::class.java).requireView()
        // The first value field is the weight row, as the stored weight below shows.
        form.findViewById<RecyclerView>(R.id.rv_measurements).findViewById<EditText>(R.id.etValueText).setText("80.9")
        form.findViewById<View>(R.id.btn_save).performClick()
        AppRun.idle(2000)

        val today = DateHelper.getCurrentDate("yyyyMMdd")
        // Measurements are stored per day in the plan's aggregate document, keyed by the yyyyMMdd
        // date.
        val measurements = FirebaseFirestore.getInstance().document("plans/plan_alex_1/aggregate/measurements").get()
            .also { AppRun.idle(300) }.result
        assertEquals(80.9, (measurements.get(today) as Map<*, *>)["weight"])

        // New targets (they were 76 and 84) are stored in the profile.
        home.findViewById<View>(R.id.cv_measurement_target).performClick()
        val targets = find(home, MeasurementTargetFragment::class.java).requireView()
        // The header over the list, Save with its word under it.
        val (header, list, save) = listOf(R.id.header_layout, R.id.rvMeasurementTarget, R.id.btnSave).map { targets.findViewById<View>(it) }
        // Vertical order: the header ends above the list, and the list ends above Save.
        assertTrue(header.bottom <= list.top && list.bottom <= save.top)
        assertEquals("Save", text(targets, R.id.btnSave))
        val rows = targets.findViewById<RecyclerView>(R.id.rvMeasurementTarget).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        // startsWith, because a row's label may carry more text after the measurement's name.
        mapOf("Weight" to "75.5", "Waist" to "82").forEach { (name, value) ->
            rows.first { text(it, R.id.tvKeyName).startsWith(name) }.findViewById<EditText>(R.id.etValueText).setText(value)
        }
        targets.findViewById<View>(R.id.btnSave).performClick()
        AppRun.idle(2000)
        val profile = FirebaseFirestore.getInstance().document(alex).get().also { AppRun.idle(300) }.result
        // A dotted field path reads inside the profile's measurements map, where the 82 typed in
        // is stored as 82.0.
        assertEquals(listOf(75.5, 82.0), listOf("weight", "waist").map { (profile.get("measurements.$it") as Map<*, *>)["target"] })
    }

    @Test
    fun a_j24_progressTabComparesFirstAndLastCheckIn() {
        val home = progressTab()
        val progress = find(home, HomeProgressionFragment::class.java).requireView()
        // The check-in card is shown on the progress tab.
        assertTrue(progress.findViewById<View>(R.id.cv_check_in).isShown)
        // The first measurement tile is weight.
        val weightTile = progress.findViewById<RecyclerView>(R.id.rv_measurements).getChildAt(0)
        assertEquals("Weight", text(weightTile, R.id.tv_title))
        // The value is the last check-in's weight, and only the start of the change text is
        // checked, so whatever follows the 1.3 is left open.
        assertEquals("81.1 kg", text(weightTile, R.id.tv_value))
        // 82.4 kg at the first check-in (30 Nov) to 81.1 kg at the last (14 Dec)
        assertTrue(text(weightTile, R.id.tv_change_value).startsWith("1.3"))
        // The duration counts the days between the first and last check-in.
        assertEquals("14 days", text(weightTile, R.id.tv_duration))
    }

    /** A measurement's progression, opened from its tile, switches to another measurement from its title. */
    @Test
    fun a_j24_measurementProgressionSwitchesType() {
        val home = progressTab()
        find(home, HomeProgressionFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rv_measurements).getChildAt(0).performClick()
        val detail = find(home, MeasurementProgressionDetailFragment::class.java).requireView()
        assertEquals("Weight", text(detail, R.id.tvTitle))
        AppRun.idle(1200) // a safe click: one a second
        detail.findViewById<View>(R.id.tvTitle).performClick()
        AppRun.idle(300)
        // The list of measurement types opens in a popup window, outside the activity's view tree,
        // so it is found through the application's shadow.
        val types = shadowOf(AppRun.app).latestPopupWindow?.contentView?.findViewById<RecyclerView>(R.id.rv_devices)
            ?: error("no list of measurements")
        // The popup's list is not laid out here, so it is measured and laid out by hand at 540
        // pixels wide, which creates its rows.
        types.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        types.layout(0, 0, 540, types.measuredHeight)
        (0 until types.childCount).map { types.getChildAt(it) as TextView }.first { it.text.toString() == "Waist" }.performClick()
        AppRun.idle(1000)
        assertEquals("Waist", text(detail, R.id.tvTitle))
        // 91 cm at the first check-in (30 Nov) to 89.5 cm at the last (14 Dec)
        assertTrue(text(detail, R.id.tvLatestValue), text(detail, R.id.tvLatestValue).startsWith("89.5"))
    }

    @Test
    fun a_j25_trendsTabShowsTheWeeksTotals() {
        val home = progressTab()
        // Tab 1 is the trends page.
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val stats = find(home, StatsPagerFragment::class.java).requireView()
        val pager = stats.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_stats)
        // The first child of the pager is this week's page.
        val week = pager.getChildAt(0) ?: error("no week page")
        // Laid out tall enough for all its cards (this screen is small).
        week.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        // Laid out by hand, so the cards far down the page also have views with text.
        week.layout(0, 0, 1080, 6000)
        assertTrue(text(stats, R.id.tvNavPageTitle).startsWith("Week"))
        // The calories text reads as intake over goal, and 1,739 is the week's calorie goal in
        // grouped form.
        assertTrue(text(week, R.id.tv_calories_value).contains("1,739"))
        // this week's done workout (the full body one on its first day) counts: 1 of the 2 planned so far
        assertEquals("1/2", text(week, R.id.tv_workout_complete_count))
        assertTrue(text(week, R.id.tv_water_complete_count).contains("2,500"))
        assertTrue(text(week, R.id.tv_water_compliance).endsWith("%"))
        // Each card has its title and each value its label.
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
        // texts collects the text of every TextView in a card, however deeply nested, so labels
        // are checked without their ids.
        assertTrue(texts(week.findViewById(R.id.workoutLayout)).containsAll(listOf("Workouts", "Completed", "Duration", "Calories")))
        assertTrue(texts(week.findViewById(R.id.nutritionLayout)).containsAll(listOf("Nutrition", "Calories", "Protein", "Fat", "Carb")))
        assertTrue(texts(week.findViewById(R.id.waterLayout)).containsAll(listOf("Water", "Daily avg")))
    }

    /** A plan day of this week without a fat goal still counts as a day of the calorie goal's average. */
    @Test
    fun a_j25_dayWithoutAFatGoalKeepsTheCalorieGoal() {
        val home = progressTab()
        // Sets that plan day's fat goal to 0 before the trends page opens. The calorie goal below
        // must still be 1,739.
        FirebaseFirestore.getInstance().document("plans/plan_alex_1/aggregate/nutrition_target").update("wk3_17.fat", 0.0)
        AppRun.idle(300)
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val stats = find(home, StatsPagerFragment::class.java).requireView()
        val week = stats.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_stats).getChildAt(0) ?: error("no week page")
        week.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        week.layout(0, 0, 1080, 6000)
        // The part after the slash is the goal, and keeping only digits and commas drops spaces
        // and units.
        assertEquals("1,739", text(week, R.id.tv_calories_value).substringAfter("/").filter { it.isDigit() || it == ',' })
    }

    /** The exercise progression list, opened from the progress tab and left with its back button, leaves none of its pages behind. */
    @Test
    fun a_j24_exerciseListLeavesNoPageBehind() {
        val home = progressTab()
        AppRun.idle(1200) // a safe click: one a second
        home.findViewById<View>(R.id.tv_exercise_action).performClick()
        find(home, ExerciseProgressionListFragment::class.java)
        AppRun.idle(1200)
        // The back button belongs to the pager fragment that hosts the list.
        find(home, ExerciseProgressionPagerFragment::class.java).requireView().findViewById<View>(R.id.iv_back).performClick()
        AppRun.idle(1000)
        // describe supplies the failure message, naming the screen and the fragments left visible.
        assertTrue(AppRun.describe(home), home.supportFragmentManager.fragments.none { it is ExerciseProgressionListFragment })
    }
}
