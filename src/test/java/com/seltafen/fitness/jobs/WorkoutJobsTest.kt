package com.seltafen.fitness.jobs

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.framework.CastContext
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.fitness.ui.workout.workoutdetailhome.WorkoutDetailHomeFragment
import org.junit.After
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.ui.workout.exercisedetail.ExerciseDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/** Cast stand-in: no Google Play services here, so no cast context (as CastContext.getSharedInstance() before one exists). */
@Implements(CastContext::class)
class ShadowCastContext {
    companion object {
        @JvmStatic @Implementation
        fun getSharedInstance(context: Context): CastContext? = null
    }
}

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowCastContext::class], instrumentedPackages = ["com.google.android.gms.cast.framework"])
class WorkoutJobsTest {
    @After
    fun tearDown() = stopKoin()

    private fun openDetail(dayId: String, date: String, workoutId: String): WorkoutDetailActivity {
        AppRun.stubs()
        AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        val intent = Intent(AppRun.app, WorkoutDetailActivity::class.java)
            .putExtra("selectedDate", date).putExtra("dayId", dayId)
            .putExtra("workoutId", workoutId).putExtra("workout_type", "workout")
            .putExtra("workoutLaunchSource", "schedule")
        return Robolectric.buildActivity(WorkoutDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun exerciseOpensItsDetail() {
        val detail = openDetail("plan_alex_1w3d1", "20261214", "wo_full_body")
        val home = AppRun.shown(detail, WorkoutDetailHomeFragment::class.java)
        AppRun.idle(2000)
        val cell = home.rvAdapter.items.filterIsInstance<WorkoutDetailCardExerciseCell>().first()
        home.onCellClick(cell)
        val exercise = AppRun.shown(detail, ExerciseDetailFragment::class.java)
        AppRun.idle(2000)
        println("Exercise: " + AppRun.describe(detail))
        AppRun.screenshot(detail, File("target/workout-exercise.png").absoluteFile)
        val title = exercise.requireView().findViewById<android.widget.TextView>(R.id.titleText).text.toString()
        println("Exercise title: $title")
        assertEquals("Bodyweight squat", title)
    }

    @Test
    fun detailShowsThePlanWorkout() {
        AppRun.stubs()
        val home = AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        println("Reached: " + AppRun.describe(home))
        val intent = Intent(AppRun.app, WorkoutDetailActivity::class.java)
            .putExtra("selectedDate", "20261214").putExtra("dayId", "plan_alex_1w3d1")
            .putExtra("workoutId", "wo_full_body").putExtra("workout_type", "workout")
            .putExtra("workoutLaunchSource", "schedule")
        val detail = Robolectric.buildActivity(WorkoutDetailActivity::class.java, intent).setup().get()
        val fragment = AppRun.shown(detail, WorkoutDetailHomeFragment::class.java)
        AppRun.idle(3000)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rvWorkoutDetail)
        println("Detail: " + AppRun.describe(detail) + " cells=" + fragment.rvAdapter.items.map { it.javaClass.simpleName })
        AppRun.screenshot(detail, File("target/workout-detail.png").absoluteFile)
        assertTrue(list.adapter!!.itemCount > 3)
    }
}
