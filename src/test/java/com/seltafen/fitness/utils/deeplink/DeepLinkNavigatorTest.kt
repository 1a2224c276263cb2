/*
 * Feeds links to DeepLinkNavigator.navigateToDeepLinkDestination from a started activity. It reads
 * the intent each link starts from Robolectric's record of started activities.
 */
package com.seltafen.fitness.utils.deeplink

import android.content.Intent
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.explore.ProgramScheduleDetailsActivity
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** The link rules: the page a link names picks its screen; a page the app doesn't know opens in a custom tab. */
@RunWith(AppTestRunner::class)
class DeepLinkNavigatorTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun linksOpenTheScreenOfTheirPage() {
        AppRun.stubs()
        val screen = AppRun.start() as BaseActivity<*>
        // Each call takes the next recorded start, so every link must start exactly one activity
        // for the following checks to line up.
        fun open(link: String): Intent {
            DeepLinkNavigator.navigateToDeepLinkDestination(link, screen)
            return shadowOf(AppRun.app).nextStartedActivity
        }

        // A link on another host opens as a view intent for the same address.
        val tab = open("https://www.example.org/blog/post?id=3")
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://www.example.org/blog/post?id=3", tab.dataString)
        // The restore page reaches its screen with restore_purchase set.
        assertEquals(true, open("https://coach.fitness-app.example/app/restore").getBooleanExtra("restore_purchase", false))
        // An unknown page on the app's host falls back to the home screen.
        assertEquals(HomeActivity::class.java.name, open("https://coach.fitness-app.example/app/no-such-page").component!!.className)
        // The ids query is split at commas into planIdList, keeping their order.
        val packs = open("https://coach.fitness-app.example/packs?ids=pack_coaching,pack_app")
        assertEquals(PlanPurchaseActivity::class.java.name, packs.component!!.className)
        assertEquals(listOf("pack_coaching", "pack_app"), packs.getStringArrayListExtra("planIdList"))
        // The last path segment becomes the exploreId of the serialized cell that the schedule
        // screen receives.
        val program = open("https://coach.fitness-app.example/explore/workout/program/sch_strength_start")
        assertEquals(ProgramScheduleDetailsActivity::class.java.name, program.component!!.className)
        assertEquals("sch_strength_start", (program.getSerializableExtra("explore_item_cell") as ExploreItemCell).exploreId)
    }
}
