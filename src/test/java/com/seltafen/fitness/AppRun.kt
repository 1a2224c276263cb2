package com.seltafen.fitness

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.seltafen.fitness.ui.auth.ResendLinkFragment
import com.seltafen.fitness.ui.auth.UserLoginFragment
import com.seltafen.fitness.ui.auth.UserPasswordFragment
import com.seltafen.fitness.ui.onboarding.GetStartedActivity
import com.seltafen.fitness.ui.onboarding.SplashActivity
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.backend.BackendStub
import java.io.File
import java.time.Duration
import java.time.LocalDate

/**
 * Runs the app as this host does: the stand-ins with the data set (surefire passes stub.firestore.data),
 * App, then the launcher (SplashActivity) with an optional link, following each screen the app starts.
 */
object AppRun {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh data set, the backend stand-in up, nobody signed in. */
    fun stubs() {
        // The server of an earlier test's class loader (sandbox) may still hold the port: it is stopped through the JVM-wide properties.
        (System.getProperties()["stub.backend.stop"] as? Runnable)?.run()
        BackendStub.start()
        System.getProperties()["stub.backend.stop"] = Runnable { BackendStub.stop() }
        FirebaseFirestore.reset()
        FirebaseAuth.getInstance().signOut()
        outside.clear()
        services.clear()
        serviceStarts.clear()
    }

    /** Runs the main looper, its clock keeping pace with the real one, while background work (the backend) goes on. */
    fun idle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            runServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** The app's services that are running, by class name, and each start the app asked for. */
    val services = mutableMapOf<String, ServiceController<out Service>>()
    val serviceStarts = mutableListOf<Intent>()

    /** Runs the services the app started, as Android does: created once, then each start handed to onStartCommand. */
    private fun runServices() {
        services.values.removeAll { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            serviceStarts += intent
            val name = intent.component!!.className
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                .withIntent(intent).startCommand(0, 1)
        }
    }

    /** Starts the launcher with [link] as its data and follows the screens it opens, past the splash; the last one. */
    fun start(link: String? = null): Activity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!
        val intent = Intent(Intent.ACTION_MAIN).setComponent(launcher)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        var screen = follow(Robolectric.buildActivity(Class.forName(launcher.className).asSubclass(Activity::class.java), intent).setup().get())
        val end = System.currentTimeMillis() + 20000  // a slow machine: the splash may take longer than follow's quiet time
        while (screen is SplashActivity && System.currentTimeMillis() < end) screen = follow(screen)
        return screen
    }

    /** Intents for other apps (browser, custom tab, store, settings) that [follow] met, in order. */
    val outside = mutableListOf<Intent>()

    /** Opens every activity of the app started from [first] on, until none is started for a while (others go to [outside]). */
    fun follow(first: Activity, quietMillis: Long = 3000): Activity {
        var current = first
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            idle(50)
            val next = shadowOf(app).nextStartedActivity ?: continue
            if (next.component?.packageName != app.packageName) {
                outside += next
                continue
            }
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            current = Robolectric.buildActivity(cls, next).setup().get()
            quietSince = System.currentTimeMillis()
        }
        return current
    }

    /**
     * The password sign-in through the UI from the start: Get started, the email (terms accepted when asked), Next, the password, Next;
     * the screen reached (HomeActivity for an onboarded user of one company).
     */
    fun signIn(email: String, password: String): Activity {
        var screen = start()
        if (screen is GetStartedActivity) {
            screen.findViewById<View>(R.id.btnGetStarted).performClick()
            screen = follow(screen)
        }
        val emailForm = shown(screen, UserLoginFragment::class.java).requireView()
        emailForm.findViewById<EditText>(R.id.edt_usr_email).setText(email)
        emailForm.findViewById<CheckBox>(R.id.cb_term_condition).run { if (isShown && !isChecked) performClick() }
        emailForm.findViewById<View>(R.id.btnNext).performClick()
        val passwordForm = shown(screen, UserPasswordFragment::class.java).requireView()
        passwordForm.findViewById<EditText>(R.id.etPassword).setText(password)
        passwordForm.findViewById<View>(R.id.btnNext).performClick()
        return follow(screen)
    }

    /** [date] of the data set as the Firestore stand-in moved it (its dates follow today). */
    fun dataDate(date: LocalDate): LocalDate = date.plusDays(FirebaseFirestore.dataShiftDays())

    /** The email-link sign-in from the start: Get started, the email (terms accepted), Next, then the mailed link. */
    fun signInByLink(email: String): Activity {
        val start = start()
        start.findViewById<View>(R.id.btnGetStarted).performClick()
        val login = follow(start)
        val form = shown(login, UserLoginFragment::class.java).requireView()
        form.findViewById<EditText>(R.id.edt_usr_email).setText(email)
        form.findViewById<View>(R.id.cb_term_condition).performClick()
        form.findViewById<View>(R.id.btnNext).performClick()
        shown(login, ResendLinkFragment::class.java)
        return start(BackendStub.mailbox(email).last())
    }

    /** Runs the app until [condition] holds; fails after [millis]. */
    fun waitFor(millis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() >= end) throw AssertionError("timed out")
            idle(50)
        }
    }

    /** A finger's tap on the middle of [target], given to [row] as the touch screen would: the view there that takes taps gets it. */
    fun tap(row: ViewGroup, target: View) {
        val at = Rect(0, 0, target.width, target.height).also { row.offsetDescendantRectToMyCoords(target, it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            MotionEvent.obtain(time, time, action, at.exactCenterX(), at.exactCenterY(), 0).run { row.dispatchTouchEvent(this); recycle() }
        idle(100)
    }

    /** Waits (up to [millis]) until [activity] shows a fragment of [type]; that fragment. */
    fun <T : Fragment> shown(activity: Activity, type: Class<T>, millis: Long = 10000): T {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle(50)
            (activity as FragmentActivity).supportFragmentManager.fragments.firstOrNull { type.isInstance(it) && it.isVisible }
                ?.let { return type.cast(it)!! }
        }
        throw AssertionError("${type.simpleName} not shown; at " + describe(activity))
    }

    /** The activity and its shown fragments, e.g. "HomeActivity [HomeFragment]". */
    fun describe(activity: Activity): String {
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filter { it.isVisible }?.joinToString { it.javaClass.simpleName }
        return activity.javaClass.simpleName + (if (fragments.isNullOrEmpty()) "" else " [$fragments]")
    }

    fun screenshot(activity: Activity, file: File) {
        val root: View = activity.window.decorView
        val w = if (root.width > 0) root.width else 1080
        val h = if (root.height > 0) root.height else 1920
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
