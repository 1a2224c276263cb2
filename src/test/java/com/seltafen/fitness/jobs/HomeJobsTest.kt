/*
 * Robolectric tests that drive the signed-in home screen through AppRun: closing the interstitial,
 * switching bottom tabs, moving between plan days with the calendar, opening the intro pages,
 * showing the expired-plan banner and connecting Fitbit from the profile. Each test sets up the
 * stubs and signs in, then clicks real views and waits until the UI or a Firestore document
 * reaches the expected state. The private helpers find rows in ListDelegationAdapter lists, force
 * layout so a row's view holder exists, and read Firestore documents by idling the looper. Koin is
 * stopped after every test.
 */
package com.seltafen.fitness.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.HomeExplorePagerFragment
import com.seltafen.fitness.home.InterstitialFragment
import com.seltafen.fitness.intro.FAQItemCell
import com.seltafen.fitness.intro.IntroItemCell
import com.seltafen.fitness.intro.IntroType
import com.seltafen.fitness.intro.TestimonialItemCell
import com.seltafen.fitness.intro.TestimonialRailCell
import com.seltafen.fitness.intro.TransformationItemCell
import com.seltafen.fitness.intro.TransformationRailCell
import com.seltafen.fitness.intro.fragments.FAQFragment
import com.seltafen.fitness.intro.fragments.IntroFragment
import com.seltafen.fitness.intro.fragments.TestimonialFragment
import com.seltafen.fitness.intro.fragments.TransformationsFragment
import com.seltafen.fitness.modules.home.calendar.CalendarDateCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.profile.cell.ConnectedAppCell
import com.seltafen.fitness.modules.profile.cell.UserProfileItem
import com.seltafen.fitness.modules.profile.enums.ProfileSection
import com.seltafen.fitness.ui.FitbitResultActivity
import com.seltafen.fitness.ui.auth.ResendLinkFragment
import com.seltafen.fitness.ui.auth.UserLoginFragment
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.chat.ChatPagedFragment
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.home.cardView.HomeFragment
import com.seltafen.fitness.ui.home.cardView.HomePagerFragment
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.progress.stats.HomeProgressPagerFragment
import com.seltafen.fitness.ui.userprofile.UserProfileFragment
import com.seltafen.fitness.ui.userprofile.connectedapp.ConnectedAppFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.backend.BackendStub
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** FCM stand-in: the token Google's servers would hand out (no Play services here). */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    /**
     * Robolectric sends FirebaseMessaging.getToken calls here and gets back an already completed
     * Task, so the app's token-saving code receives this fixed value, which j7 then looks for
     * under gcms in the profile document.
     */
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult("fcm-token-home-test")
}

/**
 * Shadows only apply to instrumented classes, so instrumentedPackages adds the Firebase messaging
 * package and lets ShadowFirebaseMessaging take effect.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
class HomeJobsTest {
    /**
     * Clears the global Koin context after each test, so the next test's app run starts with a
     * fresh one.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * Firestore path of the profile document that j7 and j10 read back after the app writes to it;
     * the id after demo_trainer: is used exactly as it stands.
     */
    private val alexDoc = "user_profiles/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a"

    /** Alex's home opens with the interstitial; "Later" closes it, each tab shows its page, the FCM token is kept with the profile. */
    @Test
    fun j7_tabsSwitchPagesAndTokenIsSaved() {
        // AppRun.stubs() is called before signIn in every test here, so the sign-in already runs
        // with the stubs in place.
        AppRun.stubs()
        val home = AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        // describe supplies the failure message, so a failure shows where sign-in actually landed.
        assertTrue(AppRun.describe(home), home is HomeActivity)
        // After sign-in the interstitial covers home, and its view is read only once it is shown.
        val sheet = AppRun.shown(home, InterstitialFragment::class.java).requireView()
        assertEquals("Holiday challenge", sheet.findViewById<TextView>(R.id.titleText).text.toString())
        sheet.findViewById<View>(R.id.cta2).performClick()
        // The home pager is expected only after the interstitial has been dismissed with cta2.
        AppRun.shown(home, HomePagerFragment::class.java)
        // Home is the last tab, so the loop also checks that returning to home shows
        // HomePagerFragment again after the other four pages.
        listOf(
            R.id.launcher_explore to HomeExplorePagerFragment::class.java,
            R.id.launcher_progress to HomeProgressPagerFragment::class.java,
            R.id.launcher_chat to ChatPagedFragment::class.java,
            R.id.launcher_profile to UserProfileFragment::class.java,
            R.id.launcher_home to HomePagerFragment::class.java,
        ).forEach { (tab, page) ->
            home.findViewById<View>(tab).performClick()
            // Each page is looked up right after its own tap, so a tab that opens the wrong page
            // fails at that tab.
            AppRun.shown(home, page)
        }
        // Polls until the gcms map holds the fixed token as a key; doc() gives an empty map for a
        // missing document, and the safe casts then simply keep the wait going.
        AppRun.waitFor { (doc(alexDoc)["gcms"] as? Map<*, *>)?.containsKey("fcm-token-home-test") == true }
    }

    /** Home opens on today's plan day with its workouts; a date picked in the calendar shows that day. */
    @Test
    fun j8_todayAndACalendarDayShowTheirWorkouts() {
        val home = alexHome()
        // Plan-day index of today is the number of days from the plan start, which AppRun.dataDate
        // derives from the fixed base date, to now; a start ten days ago gives 10.
        val today = ChronoUnit.DAYS.between(AppRun.dataDate(LocalDate.of(2026, 11, 30)), LocalDate.now()).toInt()
        val pager = home.findViewById<ViewPager>(R.id.viewpager)
        // The pager holds one page per plan day, so waiting for more than today pages makes sure
        // today's page exists before currentItem is compared.
        AppRun.waitFor { (pager.adapter?.count ?: 0) > today }
        assertEquals(today, pager.currentItem)
        // Workout ids on the shown day page must equal the first alternative of each slot in the
        // plan document for that day, without rest entries.
        assertEquals(plannedWorkouts(today), dayWorkouts(home))
        assertFalse(home.findViewById<View>(R.id.layout_error).isShown)
        assertFalse(home.findViewById<View>(R.id.layout_sticky_notification).isShown)
        val calendar = home.findViewById<View>(R.id.calendar_view)
        // The calendar may start open or closed, so ivCalendar is checked to toggle it, then
        // tapped again if it started open; either way the calendar ends visible for the date tap.
        val wasShown = calendar.isShown
        home.findViewById<View>(R.id.ivCalendar).performClick()
        assertEquals(!wasShown, calendar.isShown)
        if (wasShown) home.findViewById<View>(R.id.ivCalendar).performClick()
        // Picks another day in the same plan week: the first day of the week, or the day after it
        // when today already is that first day. For example, today 10 gives 7, today 14 gives 15
        // and today 0 gives 1.
        val day = if (today % 7 == 0) today + 1 else today - today % 7
        val date = AppRun.dataDate(LocalDate.of(2026, 11, 30)).plusDays(day.toLong())
        // Calendar cells are matched by their yyyyMMdd string, which BASIC_ISO_DATE produces.
        calendarDate(home, date.format(DateTimeFormatter.BASIC_ISO_DATE)).performClick()
        AppRun.waitFor { pager.currentItem == day }
        assertEquals(plannedWorkouts(day), dayWorkouts(home))
        // The week label must show the picked date as a short weekday, day and month in the
        // default locale.
        assertEquals(date.format(DateTimeFormatter.ofPattern("EEE, dd MMM", Locale.getDefault())),
            home.findViewById<TextView>(R.id.tv_week).text.toString())
    }

    /** Uma (no plan yet, upsell) gets the intro page instead of a plan; a tapped testimonial or transformation opens its page listed once, and the FAQ lists the coach's questions and opens an answer. */
    @Test
    fun j9_introPageFaq() {
        AppRun.stubs()
        val home = AppRun.signIn("uma.upsell@example.com", "Upse11Now!")
        // Here too the interstitial must be dismissed with cta2 before the intro page is
        // reachable.
        AppRun.shown(home, InterstitialFragment::class.java).requireView().findViewById<View>(R.id.cta2).performClick()
        val intro = AppRun.shown(home, IntroFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        AppRun.waitFor { intro.childCount > 0 } // the page draws its rows below the header
        // Testimonials sit in a rail row with its own RecyclerView, so the search runs twice:
        // first for the rail in the intro list, then for the item inside the rail.
        val said = row(intro) { it is TestimonialRailCell }.findViewById<RecyclerView>(R.id.recyclerView)
        row(said) { (it as? TestimonialItemCell)?.name == "Sam" }.performClick()
        // The testimonial page must list only the tapped story, exactly once.
        assertEquals(listOf("Sam"), stories(AppRun.shown(home, TestimonialFragment::class.java)).map { (it as TestimonialItemCell).name })
        // Back returns to the intro page, whose list is searched again for the transformation
        // rail.
        home.onBackPressed()
        val results = row(intro) { it is TransformationRailCell }.findViewById<RecyclerView>(R.id.recyclerView)
        row(results) { (it as? TransformationItemCell)?.title == "Sam, 12 weeks" }.performClick()
        assertEquals(listOf("Sam, 12 weeks"), stories(AppRun.shown(home, TransformationsFragment::class.java)).map { (it as TransformationItemCell).title })
        home.onBackPressed()
        // The FAQ entry is an IntroItemCell row, told apart from the other intro rows by its type.
        row(intro) { (it as? IntroItemCell)?.type == IntroType.FAQ }.performClick()
        val faq = AppRun.shown(home, FAQFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val gym: (Cell) -> Boolean = { (it as? FAQItemCell)?.question == "Do I need a gym?" }
        // Answers start collapsed; the tap below must expand this question's answer.
        assertEquals(View.GONE, row(faq, gym).findViewById<View>(R.id.tvAnswer).visibility)
        row(faq, gym).performClick()
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("Do I need a gym?", "Can I cancel?"),
            (faq.adapter as ListDelegationAdapter<List<Cell>>).items.map { (it as FAQItemCell).question })
        // row() is fetched again on each poll, so the check reads whichever view currently holds
        // the question.
        AppRun.waitFor { row(faq, gym).findViewById<TextView>(R.id.tvAnswer).let { it.visibility == View.VISIBLE && it.text.toString() == "No, every program has a home option." } }
    }

    /** Plan state: Erin's plan has expired, so home shows the expiry banner and "Explore plans", which leads to the plans on sale. */
    @Test
    fun expiredPlanOffersExplorePlans() {
        AppRun.stubs()
        // This user signs in with an email link instead of a password.
        val home = AppRun.signInByLink("erin.expired@example.com")
        AppRun.shown(home, InterstitialFragment::class.java).requireView().findViewById<View>(R.id.cta2).performClick()
        AppRun.shown(home, HomePagerFragment::class.java)
        // The sticky banner appears later, so its visibility is awaited before its title is read.
        AppRun.waitFor { home.findViewById<View>(R.id.layout_sticky_notification).isShown }
        assertEquals("Your plan has expired", home.findViewById<TextView>(R.id.tv_sticky_title).text.toString())
        // text() also searches dialog windows, so the button is found even when it is drawn in a
        // dialog.
        AppRun.waitFor { text(home, "Explore plans") != null }
        text(home, "Explore plans")!!.performClick()
        val plans = AppRun.follow(home)
        assertTrue(AppRun.describe(plans), plans is PlanPurchaseActivity)
    }

    /** Fitbit from the profile's connected apps: its sign-in page opens in the browser, and the code it returns is traded for tokens kept with Alex. */
    @Test
    fun j10_connectFitbitFromConnectedApps() {
        val home = alexHome()
        home.findViewById<View>(R.id.launcher_profile).performClick()
        val profile = AppRun.shown(home, UserProfileFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rvUserDetails)
        // Profile rows carry the section's ordinal as their type, so CONNECTED_APPS is matched by
        // ordinal, and the tap goes to the row's inner userProfileLayout.
        row(profile) { (it as? UserProfileItem)?.type == ProfileSection.CONNECTED_APPS.ordinal }.findViewById<View>(R.id.userProfileLayout).performClick()
        val page = AppRun.shown(home, ConnectedAppFragment::class.java).requireView()
        val apps = page.findViewById<RecyclerView>(R.id.rvConnectedApp)
        // A height above zero means the list has been laid out, and the header position check
        // below depends on that.
        AppRun.waitFor { apps.height > 0 }
        assertTrue(page.findViewById<View>(R.id.header_layout).bottom <= apps.top) // the title bar above the list
        val fitbit = row(apps) { (it as? ConnectedAppCell)?.type == FitnessTracker.FITBIT } as ViewGroup
        // The tap goes to the name view inside the Fitbit row through AppRun.tap rather than
        // performClick on the row.
        AppRun.tap(fitbit, fitbit.findViewById(R.id.tv_name))
        assertTrue(AppRun.follow(home, 1500) is FitbitResultActivity)
        // The authorize link leaves the app as an ACTION_VIEW intent recorded in AppRun.outside;
        // single() fails if none or several were sent.
        val authorize = AppRun.outside.single { it.action == Intent.ACTION_VIEW }.data!!
        // The redirect_uri has to be the app's own scheme so that the reply can come back into the
        // app.
        assertEquals("fitbud://fitbit", authorize.getQueryParameter("redirect_uri"))
        // The browser signs in at Fitbit, which sends it back to the app with a code.
        val browser = URL(authorize.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the reply's Location header holds the redirect back to
        // the app, with the code in it.
        browser.instanceFollowRedirects = false
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE)
        // The returned URI must resolve through the manifest to HomeActivity as a browsable VIEW
        // intent.
        assertEquals(HomeActivity::class.java.name, AppRun.app.packageManager.resolveActivity(back, 0)!!.activityInfo.name)
        // Delivers the redirect to the running home activity as a new intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, back)
        // The code exchange is done once fitbit_info holds the user id; a non-empty access token
        // must then be stored next to it.
        AppRun.waitFor { (doc(alexDoc)["fitbit_info"] as? Map<*, *>)?.get("user_id") == "FB7QK2" }
        assertTrue(((doc(alexDoc)["fitbit_info"] as Map<*, *>)["access_token"] as String).isNotEmpty())
    }

    // ---- helpers


    /** Alex signed in, the interstitial closed. */
    private fun alexHome(): Activity {
        AppRun.stubs()
        val home = AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        AppRun.shown(home, InterstitialFragment::class.java).requireView().findViewById<View>(R.id.cta2).performClick()
        AppRun.shown(home, HomePagerFragment::class.java)
        return home
    }

    /** The workouts plan_alex_1 schedules on plan day [day] (the first of each set of alternatives). */
    private fun plannedWorkouts(day: Int): List<String> {
        // Plan day d falls in week d / 7, an entry of the weeks reference array, and is stored
        // under key d{d % 7 + 1} in that week's data; for example, day 10 reads week 1, key d4.
        val week = ((doc("plans/plan_alex_1")["weeks"] as List<*>)[day / 7] as com.google.firebase.firestore.DocumentReference).path
        val data = (doc(week)["data"] as Map<*, *>)["d${day % 7 + 1}"] as Map<*, *>
        // Each wa entry is cut at the first '/' to keep the first alternative, and rest entries
        // are dropped.
        return (data["wa"] as List<*>).map { it.toString().substringBefore('/') }.filter { it != "rest" }
    }

    /** The workout cards of the shown day page. */
    @Suppress("UNCHECKED_CAST")
    private fun dayWorkouts(home: Activity): List<String?> {
        var ids: List<String?> = emptyList()
        // Polls every 100 for up to ten seconds because the day page and its list load later; if
        // no workout cards appear in time an empty list is returned.
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            AppRun.idle(100)
            // continue moves on to the next poll while the shown HomeFragment, its list or its
            // adapter items are still missing.
            val list = shownIn(home, HomeFragment::class.java)?.view?.findViewById<RecyclerView>(R.id.rv_home) ?: continue
            val cells = (list.adapter as? ListDelegationAdapter<List<Cell>>)?.items ?: continue
            // Only WorkoutCell rows count; an id is null when a card has no workout attached.
            ids = cells.filterIsInstance<WorkoutCell>().map { it.workout.workout?.id }
            if (ids.isNotEmpty()) break
        }
        return ids
    }

    /** The shown fragment of [type] anywhere in [activity] (the current page of a pager). */
    private fun <T : Fragment> shownIn(activity: Activity, type: Class<T>): T? {
        // Depth-first through child fragment managers; isMenuVisible tells the ViewPager's current
        // page apart from the neighbouring pages it keeps attached with their menus turned off.
        fun search(fm: FragmentManager): T? = fm.fragments.firstNotNullOfOrNull {
            if (type.isInstance(it) && it.isVisible && it.isMenuVisible) type.cast(it) else search(it.childFragmentManager)
        }
        // The cast fails for an activity that is not a FragmentActivity.
        return search((activity as FragmentActivity).supportFragmentManager)
    }

    /** The shown calendar strip cell of [date] (yyyyMMdd). */
    @Suppress("UNCHECKED_CAST")
    private fun calendarDate(home: Activity, date: String): View {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            AppRun.idle(100)
            // Checks every shown RecyclerView anywhere under calendar_view, since the date strip
            // may sit nested inside other views.
            for (list in views(home.findViewById(R.id.calendar_view)).filterIsInstance<RecyclerView>().filter { it.isShown }) {
                val cells = (list.adapter as? ListDelegationAdapter<List<Cell>>)?.items ?: continue
                val pos = cells.indexOfFirst { (it as? CalendarDateCell)?.calendarDate?.date == date }
                if (pos < 0) continue
                // A null view holder means the cell is not laid out yet, so polling goes on.
                list.findViewHolderForAdapterPosition(pos)?.let { return it.itemView.findViewById(R.id.cl_date) }
            }
        }
        // After ten seconds without the cell, the test fails and names the date.
        throw AssertionError("no calendar date $date")
    }

    /** The cells listed by a testimonial or transformation page, once they have come. */
    @Suppress("UNCHECKED_CAST")
    private fun stories(page: Fragment): List<Cell> {
        val list = page.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the adapter has rows before its items are read.
        AppRun.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        return (list.adapter as ListDelegationAdapter<List<Cell>>).items
    }

    /** The laid-out row of [list] whose cell matches [which]. */
    @Suppress("UNCHECKED_CAST")
    private fun row(list: RecyclerView, which: (Cell) -> Boolean): View {
        fun cells() = (list.adapter as? ListDelegationAdapter<List<Cell>>)?.items ?: emptyList()
        var pos = -1
        val end = System.currentTimeMillis() + 10000
        // Polls every 100 for up to ten seconds for a matching cell; if none matches, check then
        // fails and lists the class names of the cells present.
        while (pos < 0 && System.currentTimeMillis() < end) {
            AppRun.idle(100)
            pos = cells().indexOfFirst(which)
        }
        check(pos >= 0) { "no such row in " + cells().map { it.javaClass.simpleName } }
        // Scrolling and then forcing measure and layout at 1080 by 1920 pixels lets the row have a
        // view holder at once, without waiting for a layout pass; the !! fails if it still has
        // none.
        list.scrollToPosition(pos)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Flattens a view tree depth-first, with each view placed before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun doc(path: String): Map<String, Any?> {
        // Starts a get, idles the looper 100 so it can complete, then reads the result; a missing
        // document has null data and yields an empty map, so callers poll instead of failing.
        val task = FirebaseFirestore.getInstance().document(path).get()
        AppRun.idle(100)
        return task.result?.data ?: emptyMap()
    }


    /** The shown text view reading [text], in any window of the app. */
    private fun text(activity: Activity, text: String): TextView? = roots(activity).firstNotNullOfOrNull { find(it, text) }

    /**
     * Dialogs draw in their own windows outside the activity's decorView, so the decor view of
     * each top-level DialogFragment's dialog is searched too.
     */
    private fun roots(activity: Activity): List<View> =
        listOf(activity.window.decorView) + (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            .orEmpty().mapNotNull { (it as? DialogFragment)?.dialog?.window?.decorView }

    /**
     * Returns the first shown TextView whose text matches exactly; Buttons are TextViews, so
     * button labels match as well.
     */
    private fun find(v: View, text: String): TextView? = when {
        v is TextView && v.isShown && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
}
