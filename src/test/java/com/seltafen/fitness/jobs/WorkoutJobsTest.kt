/*
 * Drives the workout screens end to end under Robolectric, the way a user would. Each test signs
 * in through AppRun, swipes the home pager to a plan weekday, taps a workout card and follows the
 * activity that opens. It then checks the views shown, or the Firestore documents and Room rows
 * the screens wrote. The helpers poll, idling the main looper through AppRun.idle until a
 * fragment, a list row or a stored state turns up or a timeout passes. CastContext is shadowed so
 * the cast framework loads without Play services, and Koin is stopped after each test.
 */
package com.seltafen.fitness.jobs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.cast.framework.CastContext
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.R
import com.seltafen.fitness.home.InterstitialFragment
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailHeaderCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutStatsCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutUserRepCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.home.WorkoutListActivity
import com.seltafen.fitness.ui.home.cardView.HomeFragment
import com.seltafen.fitness.ui.home.cardView.WorkoutListFragment
import com.seltafen.fitness.ui.progress.camera.CameraActivity
import com.seltafen.fitness.ui.workout.LiveWorkoutFragment
import com.seltafen.fitness.ui.workout.RepWeightEditFragment
import com.google.android.material.tabs.TabLayout
import com.seltafen.fitness.ui.workout.SingleVideoFragment
import com.seltafen.fitness.ui.workout.TimerOverlayFragment
import com.seltafen.fitness.chromecast.CastMediaRouteButton
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import com.seltafen.fitness.ui.workout.WearableDialogFragment
import com.seltafen.fitness.ui.workout.exercisedetail.ExerciseDetailFragment
import com.seltafen.fitness.ui.workout.socialshare.SocialShareActivity
import com.seltafen.fitness.ui.workout.socialshare.SocialShareFragment
import com.seltafen.fitness.ui.workout.workoutdetailhome.CardioDetailHomeFragment
import com.seltafen.fitness.ui.workout.workoutdetailhome.WorkoutDetailHomeFragment
import com.seltafen.fitness.ui.workout.workoutmarkcomplete.WorkoutMarkCompleteFragment
import com.seltafen.fitness.ui.workout.workoutprogress.WorkoutPausedFragment
import com.seltafen.fitness.ui.workout.workoutsummary.WorkoutSummaryFragment
import com.seltafen.repository.db.dao.DwWorkoutDao
import com.seltafen.repository.db.entities.DWState
import com.seltafen.repository.manager.WoDownloadStatusService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Cast stand-in: no Google Play services here, so no cast context (as CastContext.getSharedInstance() before one exists). */
@Implements(CastContext::class)
class ShadowCastContext {
    companion object {
        @JvmStatic @Implementation
        fun getSharedInstance(context: Context): CastContext? = null
    }
}

/**
 * NATIVE graphics renders real bitmaps, which the summary test needs to tell its three feedback
 * faces apart with Bitmap.sameAs.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowCastContext::class], instrumentedPackages = ["com.google.android.gms.cast.framework"])
class WorkoutJobsTest {
    /**
     * Koin is global: stopping it after each test keeps one test's Koin context from carrying into
     * the next.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * Firestore path of the signed-in user's profile document; the daywise logs and app_info
     * documents the tests read sit under it.
     */
    private val alex = "user_profiles/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a"

    /** Alex signed in, the interstitial closed, home swiped to day [weekday] (0 = Monday) of this plan week. */
    private fun home(weekday: Int): FragmentActivity {
        AppRun.stubs()
        val home = AppRun.signIn("alex.active@example.com", "Str0ngPass!") as FragmentActivity
        // The interstitial may not show at all: find gives up after 5 s, and the null-safe chain
        // then clicks nothing.
        find(home, InterstitialFragment::class.java, 5000)?.requireView()?.findViewById<View>(R.id.closeBtn)?.performClick()
        val pager = home.findViewById<ViewPager>(R.id.viewpager)
        // Subtracting currentItem % 7 rounds down to the first page of the current seven-page
        // week, then weekday is added: from page 17 with weekday 2 the pager goes to 17 - 3 + 2 =
        // 16.
        pager.currentItem = pager.currentItem - pager.currentItem % 7 + weekday
        return home
    }

    /** The shown fragment of [type] anywhere in [activity] (the current page of a pager), waiting up to [millis]. */
    private fun <T : Fragment> find(activity: Activity, type: Class<T>, millis: Long = 10000): T? {
        // Depth-first through each manager's fragments in order. A fragment qualifies only if it
        // has the type, is visible and has its menu visible, and that last check is what passes
        // over a pager's pages other than the current one. Fragments that don't qualify are
        // searched through their child managers.
        fun search(fm: FragmentManager): T? = fm.fragments.firstNotNullOfOrNull {
            if (type.isInstance(it) && it.isVisible && it.isMenuVisible) type.cast(it) else search(it.childFragmentManager)
        }
        // Each round idles the looper 100 ms and searches again. A hit is idled another 500 ms so
        // the fragment can finish its first work before the caller touches its views. After millis
        // it returns null, and callers that need the fragment fail on !!.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            AppRun.idle(100)
            search((activity as FragmentActivity).supportFragmentManager)?.let { AppRun.idle(500); return it }
        }
        return null
    }

    /** The laid-out row of [list] whose cell matches [which]. */
    @Suppress("UNCHECKED_CAST")
    private fun row(list: RecyclerView, which: (Cell) -> Boolean): View {
        // Before the adapter has a list, its items can be null; treating that as empty keeps
        // indexOfFirst at -1, so the loop keeps polling.
        fun cells() = (list.adapter as ListDelegationAdapter<List<Cell>>).items ?: emptyList()
        var pos = -1
        val end = System.currentTimeMillis() + 10000
        while (pos < 0 && System.currentTimeMillis() < end) {
            AppRun.idle(100)
            pos = cells().indexOfFirst(which)
        }
        // On timeout, the failure message lists the class names of the cells present, showing what
        // the list held instead.
        check(pos >= 0) { "no such row in " + cells().map { it.javaClass.simpleName } }
        // Scrolling and then an explicit measure and layout at 1080x1920 bind the row at once, so
        // findViewHolderForAdapterPosition returns a holder instead of null and the !! holds.
        list.scrollToPosition(pos)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The home card of the day's workout [id]. */
    private fun workoutCard(home: Activity, id: String): View =
        row(find(home, HomeFragment::class.java)!!.requireView().findViewById(R.id.rv_home)) { (it as? WorkoutCell)?.workout?.workout?.id == id }

    /** Wednesday's lower-body card -> workout detail -> mark complete: the detail activity and the form's view. */
    private fun markCompleteFormOfWednesday(): Pair<Activity, View> {
        // Same path as the first steps of j12. Day 2 is Wednesday, the card opens the detail
        // activity, 2 s of idling lets the detail load before Mark complete is tapped, and 1 s
        // more lets the form show.
        val home = home(2)
        workoutCard(home, "wo_lower_body").findViewById<View>(R.id.workoutLayout).performClick()
        val detail = AppRun.follow(home)
        AppRun.shown(detail, WorkoutDetailHomeFragment::class.java).also { AppRun.idle(2000) }.requireView().findViewById<View>(R.id.ivMarkComplete).performClick()
        return detail to AppRun.shown(detail, WorkoutMarkCompleteFragment::class.java).also { AppRun.idle(1000) }.requireView()
    }

    private fun doc(path: String): Map<String, Any>? {
        val task = FirebaseFirestore.getInstance().document(path).get()
        // Task.getResult throws if the task has not finished or has failed, so the 300 ms idle has
        // to let the read complete. getData is null when the document does not exist, which the
        // tests use to check that nothing was written.
        AppRun.idle(300)
        return task.result?.data
    }

    @Test
    fun j11_viewMoreListsTheAlternativesAndOpensOne() {
        val home = home(5) // Saturday: quick strength, with lower body and mobility flow as alternatives
        // viewOptions on the card opens the list of alternatives rather than the workout detail.
        workoutCard(home, "wo_quick_strength").findViewById<View>(R.id.viewOptions).performClick()
        val list = AppRun.follow(home)
        assertTrue(list is WorkoutListActivity)
        val rows = find(list, WorkoutListFragment::class.java)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Every item is cast to WorkoutCell, so a cell of any other type in this list fails the
        // test with a cast error. The tapped workout comes first, then its alternatives in order.
        @Suppress("UNCHECKED_CAST")
        val ids = (rows.adapter as ListDelegationAdapter<List<Cell>>).items.map { (it as WorkoutCell).workout.workout?.id }
        assertEquals(listOf("wo_quick_strength", "wo_lower_body", "wo_yoga_flow"), ids)
        // row() lays the alternative out before the click; the detail it opens gets the picked
        // workout through the workoutId extra.
        row(rows) { (it as WorkoutCell).workout.workout?.id == "wo_lower_body" }.findViewById<View>(R.id.workoutLayout).performClick()
        val detail = AppRun.follow(list)
        assertEquals("wo_lower_body", detail.intent.getStringExtra("workoutId"))
        AppRun.shown(detail, WorkoutDetailHomeFragment::class.java)
    }

    @Test
    fun j12_markCompleteFromTheHomeCardLogsTheWorkout() {
        val home = home(2) // Wednesday: lower body burn
        workoutCard(home, "wo_lower_body").findViewById<View>(R.id.workoutLayout).performClick()
        val detail = AppRun.follow(home)
        val screen = AppRun.shown(detail, WorkoutDetailHomeFragment::class.java)
        AppRun.idle(2000)
        // The detail lists three exercise cards once loaded; the 2 s idle before is what lets them
        // arrive.
        assertTrue(screen.rvAdapter.items.filterIsInstance<WorkoutDetailCardExerciseCell>().size == 3)
        screen.requireView().findViewById<View>(R.id.ivMarkComplete).performClick()
        val mark = AppRun.shown(detail, WorkoutMarkCompleteFragment::class.java)
        AppRun.idle(1000)
        mark.requireView().findViewById<View>(R.id.btn_workout_save).performClick()
        AppRun.idle(2000)
        // A workout not logged before is logged under its date (yyyyMMdd), not the plan day id.
        val date = detail.intent.getStringExtra("selectedDate")!!
        // Log documents in the user's daywise collection are keyed by day, workout id, the literal
        // workout and the plan id, joined by colons.
        val log = doc("$alex/daywise/$date:wo_lower_body:workout:plan_alex_1")
        assertEquals(true, log?.get("is_complete"))
        assertEquals(9L, log?.get("exCount")) // 3 sets of 3 exercises
        @Suppress("UNCHECKED_CAST")
        val aggregate = doc("plans/plan_alex_1/aggregate/workout")?.get("$date:wo_lower_body") as Map<String, Any>?
        assertEquals(true, aggregate?.get("is_complete"))
    }

    @Test
    fun j12_markCompleteOfACardioLogsItAsCardio() {
        val home = home(2) // Wednesday: brisk walk besides lower body burn
        // The brisk walk opens CardioDetailHomeFragment instead of the workout detail. It is still
        // marked complete through the same form and logged under the same kind of key, with its
        // type field set to cardio.
        workoutCard(home, "wo_steady_walk").findViewById<View>(R.id.workoutLayout).performClick()
        val detail = AppRun.follow(home)
        AppRun.shown(detail, CardioDetailHomeFragment::class.java).also { AppRun.idle(2000) }.requireView().findViewById<View>(R.id.ivMarkComplete).performClick()
        AppRun.shown(detail, WorkoutMarkCompleteFragment::class.java).also { AppRun.idle(1000) }.requireView().findViewById<View>(R.id.btn_workout_save).performClick()
        AppRun.idle(2000)
        val date = detail.intent.getStringExtra("selectedDate")!!
        assertEquals("cardio", doc("$alex/daywise/$date:wo_steady_walk:workout:plan_alex_1")?.get("type"))
    }

    @Test
    fun j15_downloadQueuesTheWorkoutMediaAndReportsItDone() {
        val home = home(5) // Saturday: quick strength, its exercises filmed as plain videos
        workoutCard(home, "wo_quick_strength").findViewById<View>(R.id.workoutLayout).performClick()
        val detail = AppRun.follow(home)
        val list = AppRun.shown(detail, WorkoutDetailHomeFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rvWorkoutDetail)
        // The header is matched only while its download status is START, so the click lands before
        // any download has begun.
        row(list) { it is WorkoutDetailHeaderCell && it.workoutDownloadStatus?.first == DWState.START }
            .findViewById<View>(R.id.layoutHeaderDownload).performClick()
        // The DAO is taken from the app's Koin graph.
        val dao = KoinContextHandler.get().get<DwWorkoutDao>()
        val queuedStates = listOf(DWState.PENDING, DWState.IN_PROGRESS)
        val end = System.currentTimeMillis() + 10000
        // Polls the workout row until its status is PENDING or IN_PROGRESS, for at most 10 s;
        // runBlocking is needed because the DAO reads suspend.
        while (runBlocking { dao.getWorkoutForId("wo_quick_strength") }?.dwStatusInfo?.dwStatus !in queuedStates
            && System.currentTimeMillis() < end) AppRun.idle(200)
        val queued = runBlocking { dao.getWorkoutsWithExerciseForId("wo_quick_strength") }!!
        // Quick strength has two exercises, and each of them must be queued, not only the workout.
        assertTrue(queued.dwExercises.size == 2 && queued.dwExercises.all { it.dwStatusInfo.dwStatus in queuedStates })
        // The device's DownloadManager (its Robolectric stand-in) finishes every queued file.
        val manager = AppRun.app.getSystemService(DownloadManager::class.java)
        // Each exercise's dwIdentifier is the id its DownloadManager request was enqueued under.
        // Marking that request successful makes later queries of the manager report the file as
        // done.
        queued.dwExercises.forEach { shadowOf(shadowOf(manager).getRequest(it.dwStatusInfo.dwIdentifier)).status = DownloadManager.STATUS_SUCCESSFUL }
        // The status service the download started (unless the run already runs the app's services).
        shadowOf(AppRun.app).nextStartedService?.let {
            assertEquals(WoDownloadStatusService::class.java.name, it.component?.className)
            Robolectric.buildService(WoDownloadStatusService::class.java, it).create().startCommand(0, 1)
        }
        val done = System.currentTimeMillis() + 10000
        // Waits up to 10 s for the workout row to reach COMPLETE, and 1 s more for the header to
        // redraw.
        while (runBlocking { dao.getWorkoutForId("wo_quick_strength") }?.dwStatusInfo?.dwStatus != DWState.COMPLETE
            && System.currentTimeMillis() < done) AppRun.idle(200)
        AppRun.idle(1000)
        // row() lays the header out again so its text reflects the finished state.
        val header = row(list) { it is WorkoutDetailHeaderCell }
        assertEquals(detail.getString(com.seltafen.fitness.ui.R.string.downloadDownloadedState),
            header.findViewById<TextView>(R.id.tvHeaderDownloadText).text.toString())
    }

    @Test
    fun j16_shareTheWorkoutResultHandsTheStoryImageToTheShareSheet() {
        val home = home(2) // Wednesday: lower body burn
        workoutCard(home, "wo_lower_body").findViewById<View>(R.id.workoutLayout).performClick()
        val detail = AppRun.follow(home)
        // R.id.button starts the workout; the wearable prompt that may follow is dismissed through
        // cta2 if it appears within 3 s.
        AppRun.shown(detail, WorkoutDetailHomeFragment::class.java).also { AppRun.idle(2000) }.requireView().findViewById<View>(R.id.button).performClick()
        find(detail, WearableDialogFragment::class.java, 3000)?.requireView()?.findViewById<View>(R.id.cta2)?.performClick()
        val live = find(detail, LiveWorkoutFragment::class.java)!!.requireView()
        val countdown = find(detail, TimerOverlayFragment::class.java, 3000)!!.requireView()
        // The countdown covers the workout and takes a tap on Pause beneath it (else, once done, it would pop the paused screen).
        assertEquals(live.height, countdown.findViewById<View>(R.id.constraintLayout).height)
        val pause = live.findViewById<View>(R.id.pause)
        // The tap is sent through the window's decor view at the centre of Pause, in window
        // coordinates, so it reaches whichever view lies on top there, as a finger would.
        // performClick would go straight to Pause instead.
        val at = IntArray(2).also { pause.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            detail.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, it, at[0] + pause.width / 2f, at[1] + pause.height / 2f, 0))
        }
        // Half a second with no paused screen shows the overlay took the tap.
        assertEquals(null, find(detail, WorkoutPausedFragment::class.java, 500))
        // Waits 4 s so the countdown can end, then clicks Pause directly, which opens the paused
        // screen.
        AppRun.idle(4000)
        pause.performClick()
        find(detail, WorkoutPausedFragment::class.java)!!.requireView().findViewById<View>(R.id.btnMarkComplete).performClick()
        val summary = find(detail, WorkoutSummaryFragment::class.java)!!.requireView()
        // The easy, just-right and hard faces must each be a different bitmap, compared pairwise.
        val faces = listOf(R.id.ivEasy, R.id.ivJustRight, R.id.ivHard).map { (summary.findViewById<ImageView>(it).drawable as BitmapDrawable).bitmap }
        assertTrue(!faces[0].sameAs(faces[1]) && !faces[1].sameAs(faces[2]) && !faces[0].sameAs(faces[2]))
        summary.findViewById<View>(R.id.btn_share_a_story).performClick()
        AppRun.idle(500)
        // Robolectric records started activities instead of launching them, so each next screen
        // here is built by hand from the recorded intent.
        val shareIntent = shadowOf(AppRun.app).nextStartedActivity
        assertEquals(SocialShareActivity::class.java.name, shareIntent.component?.className)
        val share = Robolectric.buildActivity(SocialShareActivity::class.java, shareIntent).setup().get()
        // Setting up the share activity starts the camera for a result; that request is taken from
        // the share activity's own record.
        val cameraRequest = shadowOf(share).nextStartedActivityForResult.intent
        shadowOf(AppRun.app).nextStartedActivity
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraRequest).setup().get()
        AppRun.idle(1200) // no camera here: the selfie is skipped
        camera.findViewById<View>(R.id.btnSkip).performClick()
        AppRun.idle(500)
        // receiveResult hands the camera's result code and data back to the share activity, as
        // returning from the camera would.
        shadowOf(share).receiveResult(cameraRequest, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        // No Instagram installed: its button hands the story image to the system share sheet.
        val story = AppRun.shown(share, SocialShareFragment::class.java).requireView()
        assertEquals("Lower body burn", story.findViewById<TextView>(R.id.tv_exercise_name).text.toString())
        story.findViewById<View>(R.id.btn_share_instagram).performClick()
        AppRun.follow(share, 1000)
        // AppRun.outside holds intents sent out of the app. The last chooser must wrap a SEND
        // whose stream is a content URI rather than a file path.
        val chooser = AppRun.outside.last { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.scheme)
    }

    @Test
    fun j14_castButtonOfTheVideoWorkoutOpensTheDeviceChooser() {
        val home = home(3) // Thursday: the mobility flow, one Vimeo video
        workoutCard(home, "wo_yoga_flow").findViewById<View>(R.id.workoutLayout).performClick()
        val detail = AppRun.follow(home)
        AppRun.shown(detail, WorkoutDetailHomeFragment::class.java).also { AppRun.idle(2000) }.requireView().findViewById<View>(R.id.button).performClick()
        find(detail, WearableDialogFragment::class.java, 3000)?.requireView()?.findViewById<View>(R.id.cta2)?.performClick()
        // The video player opens for this workout; 2 s more let it set up its cast button.
        val player = find(detail, SingleVideoFragment::class.java)!!
        AppRun.idle(2000)
        val cast = player.requireView().findViewById<CastMediaRouteButton>(R.id.mediaRouteButton)
        // The cast button is shown even though no cast context exists.
        assertTrue(cast.isShown)
        cast.performClick()
        // Clicking it adds the media route chooser as a dialog fragment to the detail activity's
        // manager.
        AppRun.idle(500)
        // No cast device (the framework's stand-in has none): the chooser lists none.
        assertTrue((detail as FragmentActivity).supportFragmentManager.fragments.any { it is MediaRouteChooserDialogFragment })
    }

    @Test
    fun rule_markCompleteNeedsMaxHeartRateWithMin() {
        val (detail, form) = markCompleteFormOfWednesday()
        // The form's rows reuse the tvKeyValue id, so each row's layout is found first and then
        // the value field inside it.
        form.findViewById<View>(R.id.layout_min_hr).findViewById<TextView>(R.id.tvKeyValue).text = "95"
        form.findViewById<View>(R.id.btn_workout_save).performClick()
        AppRun.idle(1000)
        // A minimum heart rate without a maximum is refused with the no_min_hr toast, and no log
        // document is written for the day.
        assertEquals(detail.getString(R.string.no_min_hr), ShadowToast.getTextOfLatestToast())
        val date = detail.intent.getStringExtra("selectedDate")!!
        assertEquals(null, doc("$alex/daywise/$date:wo_lower_body:workout:plan_alex_1"))
    }

    @Test
    fun j12_markCompleteKeepsThePickedStartTimeWhenTheDateIsPickedNext() {
        val (detail, form) = markCompleteFormOfWednesday()
        // Picks 7:15 in the time dialog, then confirms the date dialog unchanged; the saved start
        // time must still be 7:15.
        form.findViewById<View>(R.id.layout_start_time).findViewById<View>(R.id.tvKeyValue).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 15) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle(300)
        form.findViewById<View>(R.id.layout_date).findViewById<View>(R.id.tvKeyValue).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle(300)
        form.findViewById<View>(R.id.btn_workout_save).performClick()
        AppRun.idle(2000)
        val date = detail.intent.getStringExtra("selectedDate")!!
        // The start_time Timestamp is read back through a Calendar in the device's default time
        // zone.
        val start = Calendar.getInstance().apply { time = (doc("$alex/daywise/$date:wo_lower_body:workout:plan_alex_1")?.get("start_time") as Timestamp).toDate() }
        assertEquals(7 to 15, start[Calendar.HOUR_OF_DAY] to start[Calendar.MINUTE])
    }

    @Test
    fun j12_logRepsAndWeightOfASetInTheRepsTab() {
        val home = home(0) // Monday: full body strength, already logged
        workoutCard(home, "wo_full_body").findViewById<View>(R.id.workoutLayout).performClick()
        val detail = AppRun.follow(home)
        val list = AppRun.shown(detail, WorkoutDetailHomeFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rvWorkoutDetail)
        // Tab 1 of the stats cell's tab layout shows the per-exercise rep rows.
        row(list) { it is WorkoutStatsCell }.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        // The goblet squat row is found by the end of its exercise reference.
        row(list) { (it as? WorkoutUserRepCell)?.exerciseRef?.endsWith("ex_goblet_squat") == true }.findViewById<View>(R.id.clUserRepsLayout).performClick()
        val sets = AppRun.shown(detail, RepWeightEditFragment::class.java).also { AppRun.idle(1500) }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Set rows exist only after layout, so the list is measured and laid out before the first
        // holder is read.
        sets.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        sets.layout(0, 0, 1080, 1920)
        val set1 = sets.findViewHolderForAdapterPosition(0)!!.itemView
        // Only set 1 is edited, to 12 reps at 20.
        set1.findViewById<EditText>(R.id.tvRepValue).setText("12")
        set1.findViewById<EditText>(R.id.tvWeightValue).setText("20")
        // Save sits in the last row, which needs a scroll and another layout pass before it is
        // bound.
        sets.scrollToPosition(sets.adapter!!.itemCount - 1)
        sets.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        sets.layout(0, 0, 1080, 1920)
        sets.findViewHolderForAdapterPosition(sets.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.btnSave).performClick()
        AppRun.idle(2000)
        @Suppress("UNCHECKED_CAST")
        val log = doc("$alex/daywise/plan_alex_1w3d1:wo_full_body:workout:plan_alex_1")?.get("log") as Map<String, List<Map<String, Any>>>?
        val squats = log?.get("companies/demo_trainer/exercises/ex_goblet_squat:group1")
        // A workout logged before keeps its plan day key rather than a date. Sets 2 and 3 keep
        // their earlier values, and the weight comes back as a Double.
        assertEquals(listOf(12L, 10L, 8L), squats?.map { it["value"] })
        assertEquals(20.0, squats?.get(0)?.get("weight"))
        // The exercise's latest sets (its history) follow.
        @Suppress("UNCHECKED_CAST")
        val history = (doc("$alex/app_info/exercises")?.get("ex_goblet_squat:reps_w_weight") as Map<String, List<Map<String, Any>>>?)?.get("sets")
        // The exercise history leads with the new set, with the other two at their earlier 18.0.
        assertEquals(listOf(12L to 20.0, 10L to 18.0, 8L to 18.0), history?.map { it["value"] to it["weight"] })
        // So do the push-ups logged in the same workout.
        @Suppress("UNCHECKED_CAST")
        val pushups = (doc("$alex/app_info/exercises")?.get("ex_pushup:reps") as Map<String, List<Map<String, Any>>>?)?.get("sets")
        assertEquals(listOf(15L, 12L, 12L), pushups?.map { it["value"] })
    }

    @Test
    fun exerciseOpensItsDetail() {
        val home = home(0) // Monday: full body strength
        workoutCard(home, "wo_full_body").findViewById<View>(R.id.workoutLayout).performClick()
        val detail = AppRun.follow(home)
        val list = AppRun.shown(detail, WorkoutDetailHomeFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rvWorkoutDetail)
        // Clicking the first exercise card's row as a whole opens the exercise detail.
        row(list) { it is WorkoutDetailCardExerciseCell }.performClick()
        val exercise = AppRun.shown(detail, ExerciseDetailFragment::class.java)
        AppRun.idle(2000)
        assertEquals("Bodyweight squat", exercise.requireView().findViewById<TextView>(R.id.titleText).text.toString())
    }
}
