/*
 * Drives the app's explore flows end to end under Robolectric. Each test seeds the backend through
 * AppRun.stubs(), signs a user in and clicks its way to a screen. It then checks one of three
 * things: the activity AppRun.follow returns, the intents recorded on the application shadow, or
 * Firestore documents the app wrote. All lookups go through the private helpers at the bottom,
 * which search every window of an activity for a shown TextView with exact text and climb to its
 * RecyclerView row. Checks that depend on loading are wrapped in AppRun.waitFor, because the
 * screens fill in after the click returns.
 */
package com.seltafen.fitness.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.ExploreActivity
import com.seltafen.fitness.explore.ExploreFavoriteActivity
import com.seltafen.fitness.explore.ExploreListActivity
import com.seltafen.fitness.explore.ExploreSearchActivity
import com.seltafen.fitness.explore.ExploreSelectProgramActivity
import com.seltafen.fitness.explore.HomeExplorePagerFragment
import com.seltafen.fitness.explore.ProgramScheduleDetailsActivity
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.dialog.ProgramDateDialogFragment
import com.seltafen.fitness.ui.auth.UserLoginFragment
import com.seltafen.fitness.ui.auth.ResendLinkFragment
import com.seltafen.fitness.ui.chat.VideoPlayerActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The tall screen qualifier lets more list rows be laid out at once, which matters because the
 * lookup helpers only see views that exist and are shown.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ExploreJobsTest {
    /**
     * Stops the global Koin context after every test, since a context left running would clash
     * with the one started for the next test.
     */
    @After
    fun tearDown() = stopKoin()

    private val alex = "alex.active@example.com"
    private val password = "Str0ngPass!"
    /**
     * A getter rather than a stored value, so the instance is fetched only when a test body runs,
     * after the runner has set up the app.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * The explore tab from home; Erin's plan expired, so a locked workout opens the purchase screen. Profile -> Resources
     * (a free section): each guide opens, the document and the link outside, the Vimeo video in the app's player.
     */
    @Test
    fun j26_lockedItemLeadsToPurchaseAndGuidesOpen() {
        AppRun.stubs()
        val home = exploreTab(AppRun.signInByLink("erin.expired@example.com"))
        val locked = item(home, "Full body strength")
        // The lock icon is shown on the row because this user's plan has expired.
        assertTrue(locked.findViewById<View>(R.id.ivLock).isShown)
        locked.performClick()
        val purchase = AppRun.follow(home)
        assertTrue(AppRun.describe(purchase), purchase is PlanPurchaseActivity)
        // The default false makes the check fail if the purchase screen was opened without the
        // explore flag.
        assertTrue(purchase.intent.getBooleanExtra("planFromExplore", false))

        home.findViewById<BottomNavigationView>(R.id.bnv_navigation).selectedItemId = R.id.launcher_profile
        // The lookup is null-safe because the profile list may not be inflated yet when polling
        // starts.
        AppRun.waitFor { home.findViewById<RecyclerView?>(R.id.rvUserDetails)?.let { find(it, "Resources") } != null }
        item(home.findViewById<RecyclerView>(R.id.rvUserDetails), "Resources").findViewById<View>(R.id.userProfileLayout).performClick()
        val resources = AppRun.follow(home)
        assertTrue(AppRun.describe(resources), resources is ExploreActivity)
        AppRun.waitFor { guides(resources)?.adapter?.itemCount == 3 }
        // For each of positions 0, 1 and 2, earlier recorded starts are drained first, so
        // started() returns the intent caused by that click; the destructuring order follows the
        // adapter order.
        val (document, video, link) = (0..2).map { i -> drainStarted(); guide(resources, i).performClick(); started()!!.also { AppRun.idle(1000) } }
        assertEquals("https://www.fitness-app.example/guides/meal-prep.pdf", document.dataString)
        assertEquals(VideoPlayerActivity::class.java.name, video.component?.className)
        assertTrue(video.getStringExtra("video_url")!!.contains("vimeo-760001"))
        assertEquals("https://www.fitness-app.example/blog/sleep", link.dataString)
    }

    /** A spacer section without an accent colour gets the default one, and the explore tab shows. */
    @Test
    fun j26_spacerWithoutAccentShows() {
        AppRun.stubs()
        val page = db.document("companies/demo_trainer/explore/workout")
        // The result is read without waiting, so the task must already hold its result when get()
        // returns, or getResult throws.
        val data = page.get().result!!.data!!
        ((data["page_data"] as Map<*, *>)["1"] as MutableMap<*, *>).remove("accent_color")
        page.set(data)
        assertNotNull(item(exploreTab(AppRun.signIn(alex, password)), "Full body strength"))
    }

    /** Alex (unlocked) bookmarks a workout: stored in his favorites and listed on the favorites screen. */
    @Test
    fun j31_favoriteIsStoredAndListed() {
        AppRun.stubs()
        val home = exploreTab(AppRun.signIn(alex, password))
        val row = item(home, "Full body strength")
        assertFalse(row.findViewById<View>(R.id.ivLock).isShown)
        row.findViewById<View>(R.id.iv_bookmark).performClick()
        // Polls the stored favorites until the app's write lands; favorites() yields an empty list
        // until then instead of throwing.
        AppRun.waitFor { "wo_full_body" in favorites("workouts") }
        // This is the header bookmark icon (ivBookmark), not the row's iv_bookmark clicked above.
        home.findViewById<View>(R.id.ivBookmark).performClick()
        val favorites = AppRun.follow(home)
        assertTrue(AppRun.describe(favorites), favorites is ExploreFavoriteActivity)
        AppRun.waitFor { text(favorites, "Full body strength") != null }
    }

    /** "see more" of a section opens its collection list. */
    @Test
    fun j27_sectionOpensCollectionList() {
        AppRun.stubs()
        val home = exploreTab(AppRun.signIn(alex, password))
        val section = item(home, "Strength")
        section.findViewById<View>(R.id.tv_see_more).performClick()
        val list = AppRun.follow(home)
        assertTrue(AppRun.describe(list), list is ExploreListActivity)
        AppRun.waitFor { text(list, "Lower body burn") != null }
        assertNotNull(text(list, "Full body strength"))
    }

    /** A program's schedule details open and adding it from today writes it into Alex's plan. */
    @Test
    fun j28_programDetailsAndStartingItSchedulesIt() {
        AppRun.stubs()
        val home = exploreTab(AppRun.signIn(alex, password))
        item(home, "Strength starter").performClick()
        val details = AppRun.follow(home)
        assertTrue(AppRun.describe(details), details is ProgramScheduleDetailsActivity)
        AppRun.waitFor { text(details, "Full body strength") != null }
        // Workouts of 20-40 minutes; the min is below the coach's main workout length (30 minutes), so only the max shows.
        assertNotNull(text(details, "40 ${AppRun.app.getString(R.string.mins)} / ${AppRun.app.getString(R.string.workout)}"))
        val bar = details.findViewById<View>(R.id.layoutPurchase)
        // The bar shows either the purchase button or the action text; first throws
        // NoSuchElementException if neither is shown.
        listOf(R.id.btnPurchase, R.id.tvAction).map { bar.findViewById<View>(it) }.first { it.isShown }.performClick()
        val dialog = AppRun.shown(details, ProgramDateDialogFragment::class.java)
        dialog.requireView().findViewById<View>(R.id.btnPurchase).performClick()
        // Day offset of now from whatever AppRun.dataDate returns; if today is 3 days after it,
        // the new schedule range must start at 3.
        val today = ChronoUnit.DAYS.between(AppRun.dataDate(LocalDate.of(2026, 11, 30)), LocalDate.now()).toInt()
        AppRun.waitFor { wom()["sch_strength_start"] != null }
        // Takes the last range stored under the schedule id; its "s" entry must equal the offset
        // computed above.
        val range = (wom()["sch_strength_start"] as List<*>).last() as Map<*, *>
        assertEquals(today, (range["s"] as Number).toInt())

        // A meal plan's details, from the nutrition tab, show its diet as a chip.
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        AppRun.waitFor { text(home, "Balanced day") != null }
        item(home, "Balanced day").performClick()
        val mealPlan = AppRun.follow(home)
        AppRun.waitFor { text(mealPlan, "Non vegetarian") != null }
    }

    /** Workouts of exactly 20 minutes, below the coach's main workout length, still show their length. */
    @Test
    fun j28_fixedShortWorkoutLengthShows() {
        AppRun.stubs()
        // A merge keeps the schedule's other fields; 1200 read as seconds gives the 20 minutes
        // asserted below.
        db.document("companies/demo_trainer/schedules/sch_strength_start").set(mapOf("max_wo_duration" to 1200), SetOptions.merge())
        val home = exploreTab(AppRun.signIn(alex, password))
        item(home, "Strength starter").performClick()
        val details = AppRun.follow(home)
        AppRun.waitFor { text(details, "Full body strength") != null }
        assertNotNull(text(details, "20 ${AppRun.app.getString(R.string.mins)} / ${AppRun.app.getString(R.string.workout)}"))
    }

    /** Sam (quick scheduling, nothing scheduled) is offered the program selector; a program opens its details. */
    @Test
    fun j29_selectAProgram() {
        AppRun.stubs()
        val selector = AppRun.signIn("sam.quick@example.com", "Qu1ckStart!")
        assertTrue(AppRun.describe(selector), selector is ExploreSelectProgramActivity)
        AppRun.waitFor { text(selector, "Cardio kickstart") != null }
        assertNotNull(text(selector, "Strength starter"))
        // Clears intents recorded during sign-in so started() returns the one caused by the click.
        drainStarted()
        item(selector, "Cardio kickstart").performClick()
        val next = started()!!
        assertEquals(ProgramScheduleDetailsActivity::class.java.name, next.component?.className)
        // The details screen receives the whole cell as a serializable extra, and its exploreId is
        // the schedule id.
        assertEquals("sch_cardio_kick", (next.getSerializableExtra("explore_item_cell") as ExploreItemCell).exploreId)
    }

    /** Search on the workouts tab finds a workout, on the nutrition tab a recipe. */
    @Test
    fun j30_searchFindsWorkoutAndRecipe() {
        AppRun.stubs()
        val home = exploreTab(AppRun.signIn(alex, password))
        assertNotNull(search(home, "interval", "Interval run"))
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        // Waits for the nutrition tab's content, so the search opens from that tab.
        AppRun.waitFor { text(home, "Recipes") != null }
        assertNotNull(search(home, "oats", "Overnight oats"))
    }

    // ---- helpers


    private fun exploreTab(home: Activity): Activity {
        // Selects the explore tab, then waits for the pager fragment and for the "Programs" text
        // as a sign that the page has loaded.
        home.findViewById<BottomNavigationView>(R.id.bnv_navigation).selectedItemId = R.id.launcher_explore
        AppRun.shown(home, HomeExplorePagerFragment::class.java)
        AppRun.waitFor { text(home, "Programs") != null }
        return home
    }

    /** Opens search from the explore header, searches [query]; the result row titled [expected]. */
    private fun search(home: Activity, query: String, expected: String): View? {
        home.findViewById<View>(R.id.ivSearch).performClick()
        val screen = AppRun.follow(home, 1500)
        assertTrue(AppRun.describe(screen), screen is ExploreSearchActivity)
        AppRun.waitFor { screen.findViewById<EditText>(R.id.etSearch) != null }
        val field = screen.findViewById<EditText>(R.id.etSearch)
        field.setText(query)
        // Fires the keyboard's search action directly, which is how the query is submitted.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppRun.waitFor { text(screen, expected) != null }
        // Finishing the search screen lets the next step act on the home activity again; the found
        // view is still returned.
        return text(screen, expected).also { screen.finish() }
    }

    /**
     * Yields an empty map when the plan has no wom field or it is not a map, so polling can call
     * this before the app writes.
     */
    private fun wom(): Map<*, *> = db.document("plans/plan_alex_1").get().result!!.get("wom") as? Map<*, *> ?: emptyMap<Any, Any>()

    /**
     * Same fallback as wom(), keyed by item type; the path segment is used verbatim.
     */
    private fun favorites(type: String): List<*> =
        db.document("user_profiles/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a/app_info/favorites").get().result!!.get(type) as? List<*> ?: emptyList<Any>()

    /** The next activity the app starts (within 5 s). */
    private fun started(): Intent? {
        // Polls in 50 ms idle steps for up to 5000 ms; nextStartedActivity removes the intent it
        // returns, so repeated calls give successive starts. Returns null on timeout, and callers
        // apply !!.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            AppRun.idle(50)
            shadowOf(AppRun.app).nextStartedActivity?.let { return it }
        }
        return null
    }

    /** The horizontal list of an explore page's first section. */
    private fun guides(activity: Activity): RecyclerView? = lists(activity.window.decorView)
        .firstOrNull { (it.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL }

    private fun guide(activity: Activity, position: Int): View {
        // Scrolling and idling lets the row be bound; findViewHolderForAdapterPosition returns
        // null for positions that are not laid out.
        guides(activity)!!.scrollToPosition(position)
        AppRun.idle(300)
        return guides(activity)!!.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Depth-first, a list before its descendants, so nested RecyclerViews are included too.
     */
    private fun lists(v: View): List<RecyclerView> = listOfNotNull(v as? RecyclerView) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } } ?: emptyList())

    private fun drainStarted() {
        // Each call removes one recorded intent; the loop ends when none remain.
        while (shadowOf(AppRun.app).nextStartedActivity != null) Unit
    }


    /** The shown text view reading [text], in any window of the app. */
    private fun text(activity: Activity, text: String): TextView? = roots(activity).firstNotNullOfOrNull { find(it, text) }

    /**
     * The activity's decor view comes first, then the decor views of dialogs shown by top-level
     * support fragments; child fragments are not searched, and an activity that is not a
     * FragmentActivity yields only its decor view.
     */
    private fun roots(activity: Activity): List<View> =
        listOf(activity.window.decorView) + (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.fragments
            .orEmpty().mapNotNull { (it as? androidx.fragment.app.DialogFragment)?.dialog?.window?.decorView }

    /**
     * Exact text match on shown views only, returning the first match depth-first; a hidden group
     * hides its children too, since isShown checks ancestors.
     */
    private fun find(v: View, text: String): TextView? = when {
        v is TextView && v.isShown && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** The list row (a RecyclerView child) holding the text [text]. */
    private fun item(activity: Activity, text: String): View =
        row(text(activity, text) ?: throw AssertionError("no \"$text\" on " + AppRun.describe(activity)))

    /**
     * The !! throws if the text is not inside the given list.
     */
    private fun item(list: RecyclerView, text: String): View = row(find(list, text)!!)

    private fun row(view: View): View {
        var v = view
        // Climbs parents until the direct parent is a RecyclerView; a view outside any list
        // reaches the window root, where the cast to View fails.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }
}
