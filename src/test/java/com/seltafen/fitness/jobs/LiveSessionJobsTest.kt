/*
 * Robolectric tests for booking, rescheduling, cancelling and joining live coaching calls. Each
 * test sets up the stubs and rewrites documents in the companies/demo_trainer/bookings collection.
 * It then opens the live session screen from home's call icon and drives it through time chips and
 * popup buttons. Results are checked both on screen and by reading the booking documents back. The
 * home activity from a test's first sign-in is kept and reused by any later liveSession call in
 * that test.
 */
package com.seltafen.fitness.jobs

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.chip.Chip
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.home.cardView.HomePagerFragment
import com.seltafen.fitness.ui.livesession.VideoCallActivity
import com.seltafen.fitness.ui.livesession.fragment.BookSessionFragment
import com.seltafen.fitness.ui.livesession.fragment.LiveSessionHistoryFragment
import com.seltafen.fitness.ui.livesession.fragment.SessionAvailabilityPagerFragment
import com.seltafen.fitness.ui.livesession.fragment.LiveSessionUpcomingFragment
import com.seltafen.fitness.ui.livesession.viewmodel.CallState
import com.seltafen.fitness.ui.views.AppPopupFragment
import com.seltafen.repository.core.BookingRepository
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import com.seltafen.fitness.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * NATIVE mode has Robolectric use real native graphics for Canvas and Bitmap instead of no-op
 * shadows.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveSessionJobsTest {
    /**
     * Profile id of the signed-in user; it is written as the uid of bookings and queried by it.
     */
    private val alexUid = "903b8054e187ab6dfbc2f0705663fd1a"
    /**
     * Declared as a getter, so the collection is looked up again on every use.
     */
    private val bookings get() = FirebaseFirestore.getInstance().collection("companies/demo_trainer/bookings")

    @After
    fun tearDown() = stopKoin()

    /** A booked call of [uid] starting [minutes] from now. */
    private fun booking(id: String, minutes: Int, uid: String = alexUid) {
        // Writes a booked 30-minute call starting minutes from now; the L keeps the millisecond
        // product a Long, because an Int product would overflow past about 35791 minutes.
        bookings.document(id).set(mapOf("uid" to uid, "userProfileId" to "demo_trainer:$uid", "duration" to 30, "status" to "booked",
            "time" to Timestamp(Date(System.currentTimeMillis() + minutes * 60000L))))
    }

    /**
     * Set by the first liveSession call in a test and reused by the later ones.
     */
    private lateinit var home: Activity

    /** Alex signed in (once); the live session screen a tap on the home screen's call icon opens. */
    private fun liveSession(): FragmentActivity {
        // Signing in only on the first call lets a second call go back to the same home and open
        // the live screen again.
        if (!::home.isInitialized) home = AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        AppRun.shown(home, HomePagerFragment::class.java).requireView().findViewById<View>(R.id.ivLiveSession).performClick()
        return AppRun.follow(home) as FragmentActivity
    }

    private fun popup(activity: FragmentActivity): View {
        // Finds a showing AppPopupFragment anywhere in the fragment tree; a popup whose dialog is
        // not showing is skipped, so one that is closing is not returned.
        fun search(fm: FragmentManager): AppPopupFragment? = fm.fragments.firstNotNullOfOrNull {
            (it as? AppPopupFragment)?.takeIf { p -> p.dialog?.isShowing == true } ?: search(it.childFragmentManager)
        }
        // Polls for up to ten seconds; callers ask twice in a row and each time get whichever
        // popup is showing at that moment.
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            AppRun.idle(100)
            search(activity.supportFragmentManager)?.let { return it.requireView() }
        }
        throw AssertionError("no popup; at " + AppRun.describe(activity))
    }

    /** 11:00 London time two weekdays from now: a slot well past the booking notice, whenever the test runs. */
    private fun laterSlot(): Date {
        val zone = java.time.ZoneId.of("Europe/London")
        var date = java.time.LocalDate.now(zone).plusDays(2)
        // Saturday and Sunday (values 6 and 7) are skipped; for example, a run on Thursday lands
        // on Saturday and moves on to Monday.
        while (date.dayOfWeek.value > 5) date = date.plusDays(1)
        return Date.from(date.atTime(11, 0).atZone(zone).toInstant())
    }

    /**
     * Uses the same pattern as the day titles, so the result can be compared with tvWeekTitle
     * text.
     */
    private fun dayOf(at: Date) = SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(at)

    /** The day rows of the week page shown. */
    private fun days(activity: FragmentActivity): RecyclerView {
        val pager = activity.findViewById<ViewPager2>(R.id.vpSessions)
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which by default
        // equals the position, inside the fragment that hosts the pager.
        return FragmentManager.findFragment<Fragment>(pager).childFragmentManager.findFragmentByTag("f" + pager.currentItem)!!.requireView().findViewById(R.id.rvSessions)
    }

    /** Turns the weeks until one shows [day] (as "EEE, dd MMM yyyy", or any day with slots when null); that day's time chips. */
    private fun slots(activity: FragmentActivity, day: String? = null): List<Chip> {
        // Tries up to four week pages, idling a second for each one to load; when no row matches,
        // it taps btnNext and tries the next week.
        repeat(4) {
            AppRun.idle(1000)
            val rv = days(activity)
            for (position in 0 until (rv.adapter?.itemCount ?: 0)) {
                // Each row is scrolled to and given time to bind, so its view holder exists before
                // the !!.
                rv.scrollToPosition(position)
                AppRun.idle(200)
                val row = rv.findViewHolderForAdapterPosition(position)!!.itemView
                if (day == null || row.findViewById<TextView>(R.id.tvWeekTitle).text.toString() == day) {
                    val group = row.findViewById<ViewGroup>(R.id.grpTime)
                    // The chips in grpTime are that day's offered times; with day null, the first
                    // row is returned.
                    return (0 until group.childCount).map { group.getChildAt(it) as Chip }
                }
            }
            activity.findViewById<View>(R.id.btnNext).performClick()
        }
        // Fails after four weeks have been checked without a match.
        throw AssertionError("no slots for $day")
    }

    @Test
    fun booksACallAndSeesItAsUpcoming() {
        AppRun.stubs()
        // With bk_upcoming deleted, the screen is expected to open on BookSessionFragment.
        bookings.document("bk_upcoming").delete()
        val live = liveSession()
        AppRun.shown(live, BookSessionFragment::class.java)
        val chip = slots(live, dayOf(laterSlot())).first()
        // The chip's parent is grpTime and the next parent up is the day row, whose title gives
        // the day.
        val day = (chip.parent.parent as View).findViewById<TextView>(R.id.tvWeekTitle).text.toString()
        val time = chip.text.toString()
        chip.performClick()
        // The first popup confirms the slot; the second one, checked by its title, reports the
        // call as booked.
        popup(live).findViewById<View>(R.id.btnYes).performClick()
        val booked = popup(live)
        assertEquals(live.getString(com.seltafen.fitness.ui.R.string.callBooked), booked.findViewById<TextView>(R.id.title).text.toString())
        booked.findViewById<View>(R.id.btnYes).performClick()
        AppRun.idle(500)
        assertTrue(live.isFinishing)

        // Exactly one booked document must exist for this user, and its time must equal the day
        // title plus the chip time in the same default-locale patterns.
        val mine = bookings.whereEqualTo("uid", alexUid).get().result.documents.filter { it.get("status") == "booked" }
        assertEquals(1, mine.size)
        val at = (mine.single().get("time") as Timestamp).toDate()
        assertEquals(day + " " + time, SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.getDefault()).format(at))

        // Opening the live screen again now shows the new call as upcoming, with its actions
        // visible.
        val upcoming = AppRun.shown(liveSession(), LiveSessionUpcomingFragment::class.java).requireView()
        assertEquals(time, upcoming.findViewById<TextView>(R.id.tvSessionTime).text.toString())
        assertEquals(View.VISIBLE, upcoming.findViewById<View>(R.id.layoutActions).visibility)
    }

    /** Back from the call history, the booking screen's weeks show their slots again and leave no page in the activity. */
    @Test
    fun slotsShowAgainAfterTheCallHistory() {
        AppRun.stubs()
        bookings.document("bk_upcoming").delete()
        val live = liveSession()
        AppRun.shown(live, BookSessionFragment::class.java).requireView().findViewById<View>(R.id.ivHistory).performClick()
        AppRun.shown(live, LiveSessionHistoryFragment::class.java)
        live.onBackPressedDispatcher.onBackPressed()
        AppRun.shown(live, BookSessionFragment::class.java)
        // No SessionAvailabilityPagerFragment may remain directly in the activity's fragment
        // manager after coming back.
        assertTrue(live.supportFragmentManager.fragments.none { it is SessionAvailabilityPagerFragment })
        assertTrue(slots(live).isNotEmpty())
    }

    @Test
    fun aSlotAnotherClientBookedIsNotOffered() {
        AppRun.stubs()
        bookings.document("bk_upcoming").delete()
        // Erin's call two weekdays from now at 11:00 London time
        val start = laterSlot()
        // A booked 30-minute call by another uid, at exactly the slot laterSlot gives.
        bookings.document("bk_erin").set(mapOf("uid" to "34c7b6a96c989e19a4e6392be0319ca1", "duration" to 30, "status" to "booked", "time" to Timestamp(start)))

        val live = liveSession()
        AppRun.shown(live, BookSessionFragment::class.java)
        val times = slots(live, dayOf(start)).map { it.text.toString() }
        val clock = SimpleDateFormat("hh:mm a", Locale.getDefault())
        // The half-hour slots on either side are still offered and the booked one is not;
        // times.toString() prints the offered times when an assert fails.
        assertTrue(times.toString(), clock.format(Date(start.time - 30 * 60000)) in times)
        assertTrue(times.toString(), clock.format(Date(start.time + 30 * 60000)) in times)
        assertFalse(times.toString(), clock.format(start) in times)
    }

    @Test
    fun cancelsAnUpcomingCall() {
        AppRun.stubs()
        bookings.document("bk_upcoming").delete()
        // 2 * 24 * 60 minutes puts the call two days ahead.
        booking("bk_later", 2 * 24 * 60)
        val live = liveSession()
        val upcoming = AppRun.shown(live, LiveSessionUpcomingFragment::class.java).requireView()
        upcoming.findViewById<View>(R.id.btnCancel).performClick()
        // The tap leads to two popups in turn, and each is accepted with btnYes.
        popup(live).findViewById<View>(R.id.btnYes).performClick()
        popup(live).findViewById<View>(R.id.btnYes).performClick()
        AppRun.idle(500)
        // The booking document is kept and marked cancelled rather than deleted.
        assertEquals("cancelled", bookings.document("bk_later").get().result.get("status"))
        assertTrue(live.isFinishing)
    }

    @Test
    fun reschedulesAnUpcomingCall() {
        AppRun.stubs()
        bookings.document("bk_upcoming").delete()
        booking("bk_later", 2 * 24 * 60)
        val live = liveSession()
        AppRun.shown(live, LiveSessionUpcomingFragment::class.java).requireView().findViewById<View>(R.id.btnReschedule).performClick()
        AppRun.shown(live, BookSessionFragment::class.java)
        val chip = slots(live, dayOf(laterSlot())).first()
        val slot = (chip.parent.parent as View).findViewById<TextView>(R.id.tvWeekTitle).text.toString() + " " + chip.text
        chip.performClick()
        popup(live).findViewById<View>(R.id.btnYes).performClick()
        popup(live).findViewById<View>(R.id.btnYes).performClick()
        AppRun.idle(500)
        // The same document bk_later is moved: it is still booked, and its time is now the picked
        // slot.
        val moved = bookings.document("bk_later").get().result
        assertEquals("booked", moved.get("status"))
        assertEquals(slot, SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.getDefault()).format((moved.get("time") as Timestamp).toDate()))
        assertTrue(live.isFinishing)
    }

    @Test
    fun aStartedCallShowsEndedWhenItsTimeIsOver() {
        AppRun.stubs()
        bookings.document("bk_upcoming").delete()
        // 30 minutes and the 10-minute end buffer are over a minute from now.
        bookings.document("bk_started").set(mapOf("uid" to alexUid, "userProfileId" to "demo_trainer:$alexUid", "duration" to 30, "status" to "booked",
            "time" to Timestamp(Date(System.currentTimeMillis() - 39 * 60000L))))
        val live = liveSession()
        val upcoming = AppRun.shown(live, LiveSessionUpcomingFragment::class.java).requireView()
        // While the call's time is running, the join button shows together with the started text.
        assertEquals(View.VISIBLE, upcoming.findViewById<View>(R.id.btnJoinSession).visibility)
        assertEquals(live.getString(com.seltafen.fitness.ui.R.string.callHasStarted), upcoming.findViewById<TextView>(R.id.tvJoinSessionInfo).text.toString())
        // The call's end, 30 minutes plus the 10-minute buffer, comes about a minute into the
        // test, hence the long wait.
        AppRun.waitFor(90000) { upcoming.findViewById<View>(R.id.btnJoinSession).visibility != View.VISIBLE }
        assertEquals(live.getString(com.seltafen.fitness.ui.R.string.callHasEnded), upcoming.findViewById<TextView>(R.id.tvJoinSessionInfo).text.toString())
    }

    @Test
    fun joinsAVideoCallWithTheCoach() {
        AppRun.stubs()
        // With a call five minutes ahead, the join layout shows and the actions layout is gone.
        booking("bk_now", 5)
        // Camera and microphone are granted beforehand so that joining does not stop at a
        // permission request.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val live = liveSession()
        val upcoming = AppRun.shown(live, LiveSessionUpcomingFragment::class.java).requireView()
        assertEquals(View.VISIBLE, upcoming.findViewById<View>(R.id.layoutJoinSession).visibility)
        assertEquals(View.GONE, upcoming.findViewById<View>(R.id.layoutActions).visibility)
        upcoming.findViewById<View>(R.id.btnJoinSession).performClick()
        val call = AppRun.follow(live) as VideoCallActivity
        AppRun.idle(1000)

        val room = call.viewModel.roomLD.value
        assertEquals(Room.State.CONNECTED, room?.state)
        val coach = call.findViewById<View>(R.id.secondaryBlock)
        assertEquals(View.VISIBLE, coach.findViewById<View>(R.id.tvWaiting).visibility)

        // Adding the coach as a remote participant on the room must mark the remote member as
        // connected, hide the waiting label and show the coach's name.
        room!!.addRemoteParticipant(RemoteParticipant("PA-coach", "demo_trainer"))
        AppRun.idle(500)
        assertEquals(CallState.CONNECTED, call.viewModel.remoteMemberLD.value?.callState)
        assertEquals(View.GONE, coach.findViewById<View>(R.id.tvWaiting).visibility)
        assertEquals("Coach Dana", coach.findViewById<TextView>(R.id.tvUserName).text.toString())

        call.findViewById<View>(R.id.ivMute).performClick()
        AppRun.idle(300)
        // Mute disables the local audio track, which stays in place.
        assertFalse(call.viewModel.localMemberLD.value!!.audioTrack!!.isEnabled)

        // Hang up must finish the activity, disconnect the room and set clientCallEndTs on the
        // booking.
        call.findViewById<View>(R.id.ivHangUp).performClick()
        AppRun.idle(500)
        assertTrue(call.isFinishing)
        assertEquals(Room.State.DISCONNECTED, room.state)
        assertNotNull(bookings.document("bk_now").get().result.get("clientCallEndTs"))
    }

    /** Bookings asked for before the coach company has loaded (nobody signed in yet) still show once it has. */
    @Test
    fun upcomingCallShowsWhenBookingsWereAskedBeforeTheCoachLoaded() {
        AppRun.stubs()
        bookings.document("bk_upcoming").delete()
        booking("bk_later", 2 * 24 * 60)
        // The bookings are requested here before anyone is signed in, and the upcoming page must
        // still show the later call afterwards.
        BookingRepository.getCurrentUserBookings()
        val upcoming = AppRun.shown(liveSession(), LiveSessionUpcomingFragment::class.java).requireView()
        assertEquals(View.VISIBLE, upcoming.findViewById<View>(R.id.layoutActions).visibility)
    }
}
