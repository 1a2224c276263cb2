package com.seltafen.fitness.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.checkin.view.AddCheckInFragment
import com.seltafen.fitness.ui.checkin.view.AddMeasurementFragment
import com.seltafen.fitness.ui.progress.camera.CameraActivity
import com.seltafen.fitness.ui.progress.progression.HomeProgressionFragment
import com.seltafen.fitness.ui.progress.stats.StatsPagerFragment
import com.seltafen.fitness.support.helper.DateHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// The screens that only read run first: the repositories keep documents between the tests of one sandbox.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckInJobsTest {
    private val alex = "user_profiles/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a"

    @After
    fun tearDown() = stopKoin()

    /** Alex signed in, on the progress tab (a tap on the bottom navigation's Progress item). */
    private fun progressTab(): FragmentActivity {
        AppRun.stubs()
        val home = AppRun.signIn("alex.active@example.com", "Str0ngPass!") as FragmentActivity
        home.findViewById<View>(R.id.launcher_progress).performClick()
        find(home, HomeProgressionFragment::class.java)
        return home
    }

    /** Waits until a fragment of [type] is shown anywhere in [activity]'s fragment tree. */
    private fun <T : Fragment> find(activity: FragmentActivity, type: Class<T>): T {
        fun search(fm: FragmentManager): T? = fm.fragments.firstNotNullOfOrNull {
            if (type.isInstance(it) && it.isVisible) type.cast(it) else search(it.childFragmentManager)
        }
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            AppRun.idle(100)
            search(activity.supportFragmentManager)?.let { AppRun.idle(1000); return it }
        }
        throw AssertionError("${type.simpleName} not shown; at " + AppRun.describe(activity))
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun docs(path: String) = FirebaseFirestore.getInstance().collection(path).get()
        .also { AppRun.idle(300) }.result.documents

    @Test
    fun b_j22_checkInFromProgressCardNeedsTheMandatoryAnswer() {
        val home = progressTab()
        home.findViewById<View>(R.id.cv_check_in).performClick()
        val cameraRequest = shadowOf(home).nextStartedActivityForResult.intent
        shadowOf(AppRun.app).nextStartedActivity
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraRequest).setup().get()
        repeat(3) { // no camera here: front, side and back are skipped; the last skip saves
            AppRun.idle(1200) // a safe click: one a second
            camera.findViewById<View>(R.id.btnSkip).performClick()
        }
        val end = System.currentTimeMillis() + 5000
        while (!camera.isFinishing && System.currentTimeMillis() < end) AppRun.idle(100)
        shadowOf(home).receiveResult(cameraRequest, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        val form = find(home, AddCheckInFragment::class.java).requireView()
        val weight = form.findViewById<RecyclerView>(R.id.rv_measurements).findViewById<EditText>(R.id.etValueText)
        weight.setText("80.6")
        form.findViewById<View>(R.id.btn_save).performClick()
        AppRun.idle(2000)

        // The coach's check-in questionnaire has a mandatory question: without its answer nothing is saved.
        assertEquals(AppRun.app.getString(com.seltafen.fitness.ui.R.string.question_mandatory), ShadowToast.getTextOfLatestToast())
        val today = DateHelper.getCurrentDate("yyyyMMdd")
        assertTrue(docs("$alex/checkins").none { it.get("date") == today })
    }

    @Test
    fun b_j23_measurementAddedFromProgressTabIsSaved() {
        val home = progressTab()
        home.findViewById<View>(R.id.cv_measurement_add).performClick()
        val form = find(home, AddMeasurementFragment::class.java).requireView()
        form.findViewById<RecyclerView>(R.id.rv_measurements).findViewById<EditText>(R.id.etValueText).setText("80.9")
        form.findViewById<View>(R.id.btn_save).performClick()
        AppRun.idle(2000)

        val today = DateHelper.getCurrentDate("yyyyMMdd")
        val measurements = FirebaseFirestore.getInstance().document("plans/plan_alex_1/aggregate/measurements").get()
            .also { AppRun.idle(300) }.result
        assertEquals(80.9, (measurements.get(today) as Map<*, *>)["weight"])
    }

    @Test
    fun a_j24_progressTabComparesFirstAndLastCheckIn() {
        val home = progressTab()
        val progress = find(home, HomeProgressionFragment::class.java).requireView()
        assertTrue(progress.findViewById<View>(R.id.cv_check_in).isShown)
        val weightTile = progress.findViewById<RecyclerView>(R.id.rv_measurements).getChildAt(0)
        assertEquals("Weight", text(weightTile, R.id.tv_title))
        assertEquals("81.1 kg", text(weightTile, R.id.tv_value))
        // 82.4 kg at the first check-in (30 Nov) to 81.1 kg at the last (14 Dec)
        assertTrue(text(weightTile, R.id.tv_change_value).startsWith("1.3"))
        assertEquals("14 days", text(weightTile, R.id.tv_duration))
    }

    @Test
    fun a_j25_trendsTabShowsTheWeeksTotals() {
        val home = progressTab()
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val stats = find(home, StatsPagerFragment::class.java).requireView()
        val pager = stats.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_stats)
        val week = pager.getChildAt(0) ?: error("no week page")
        assertTrue(text(stats, R.id.tvNavPageTitle).startsWith("Week"))
        assertTrue(text(week, R.id.tv_calories_value).contains("1,739"))
        assertTrue(text(week, R.id.tv_water_complete_count).contains("2,500"))
        assertTrue(text(week, R.id.tv_water_compliance).endsWith("%"))
    }
}
