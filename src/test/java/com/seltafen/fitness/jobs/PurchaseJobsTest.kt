/*
 * Drives the plan-purchase screens end to end under the app's test runner. Each test loads the
 * backend stubs, signs a user in, opens a link or screen and clicks through real views, then
 * checks the activity started, its intent extras, the popup shown or the Firestore document
 * afterwards. The web checkout is never paid through a real page: a test either presses back or
 * reports a URL to the WebView's client. It then hands the checkout's result to its opener with
 * receiveResult so the opener's result handling runs. The helpers find shown text across the
 * window and open dialogs, climb to list rows, and call onNewIntent reflectively to deliver links
 * to a running HomeActivity.
 */
package com.seltafen.fitness.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.auth.ResendLinkFragment
import com.seltafen.fitness.ui.auth.UserLoginFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.planpurchase.CompletePurchaseWebViewActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.planpurchase.fragment.PlanDetailFragment
import com.seltafen.fitness.ui.planpurchase.fragment.PlanListFragment
import com.seltafen.fitness.ui.views.AppPopupFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub

@RunWith(AppTestRunner::class)
class PurchaseJobsTest {
    /**
     * Stops the global Koin context after each test so the next test's app start can create it
     * again; starting Koin while one is already running fails.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * A getter rather than a stored value, so each use fetches the instance current at that moment
     * instead of one captured when the test object was built.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Profile path of the expired user; the document id joins the company id and the user's uid
     * with a colon, the same form StartJobsTest reads.
     */
    private val erin = "user_profiles/demo_trainer:34c7b6a96c989e19a4e6392be0319ca1"

    /** The packs link lists the coach's plans, a plan's detail offers its options, buying one opens the web checkout; closed unpaid, Erin's plan stays expired. */
    @Test
    fun j41_buyPlanOpensWebCheckout() {
        AppRun.stubs()
        AppRun.signInByLink("erin.expired@example.com")
        // The packs URL is opened as a launch link and must land on PlanPurchaseActivity; the
        // screen's description serves as the failure message.
        val plans = AppRun.start("https://coach.fitness-app.example/packs")
        assertTrue(AppRun.describe(plans), plans is PlanPurchaseActivity)
        AppRun.shown(plans, PlanListFragment::class.java)
        // The plan list fills asynchronously, so the test waits for a known row to be visible
        // before clicking another.
        AppRun.waitFor { text(plans, "App membership") != null }
        // Clicks the whole list row that holds the plan name, not the text view inside it.
        item(plans, "1:1 Coaching").performClick()
        val detail = AppRun.shown(plans, PlanDetailFragment::class.java).requireView()
        val options = detail.findViewById<ViewGroup>(R.id.priceContainer)
        // Price options are added after the detail loads; exactly two are expected, and the first
        // must be marked best value and last 12 weeks.
        AppRun.waitFor { options.childCount == 2 }
        assertEquals("Best value", options.getChildAt(0).findViewById<TextView>(R.id.bestPriceTV).text.toString())
        val duration = options.getChildAt(0).findViewById<TextView>(R.id.tvTopLeft).text.toString()
        // The weeks word comes from string resources, so the check follows the test locale.
        assertTrue(duration, duration.startsWith("12 " + AppRun.app.getString(R.string.weeks)))
        options.getChildAt(0).performClick()
        val checkout = AppRun.follow(plans)
        assertTrue(AppRun.describe(checkout), checkout is CompletePurchaseWebViewActivity)
        val link = checkout.intent.getStringExtra("web_url")!!
        // The chosen option must open the checkout with its URL in web_url; the query names the
        // company, the pack and the option picked.
        assertTrue(link, link.endsWith("checkout?cid=demo_trainer&pack=pack_coaching&option=po_12w"))
        // Back in the checkout header must finish it without any payment.
        checkout.findViewById<View>(R.id.header_layout).findViewById<View>(R.id.iv_back).performClick()
        assertTrue(checkout.isFinishing)
        // Robolectric does not pass results between activities by itself, so the checkout's result
        // code and data are delivered to the plans screen explicitly.
        shadowOf(plans).receiveResult(checkout.intent, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        AppRun.idle(500)
        assertTrue(dialogs(plans).isEmpty())
        // After an unpaid close no dialog may be showing and the plan status in Firestore must
        // still read expired.
        assertEquals("expired", db.document(erin).get().result!!.get("current_plan_status"))
    }

    /** The restore link asks Play for past purchases; with no Play service here the app says so and restores nothing. */
    @Test
    fun j42_restoreLinkFindsNoPurchases() {
        AppRun.stubs()
        AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        val home = AppRun.start("https://coach.fitness-app.example/app/restore")
        // The restore path must open HomeActivity with restore_purchase set to true.
        assertTrue(AppRun.describe(home), home is HomeActivity && home.intent.getBooleanExtra("restore_purchase", false))
        // HomeActivity is singleTask: the running screen receives the restore intent.
        newIntent(home, home.intent)
        AppRun.idle(500)
        assertEquals("Service not available", ShadowToast.getTextOfLatestToast())
        // featureSet may be absent or not a list; the safe cast plus orEmpty treats either case as
        // empty, so the check fails only when restored is present.
        val features = db.document("user_profiles/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a").get().result!!.get("featureSet") as? List<*>
        assertFalse(features.orEmpty().contains("restored"))
    }

    /** The purchase link: when the gateway's page reports the payment done, Home confirms it and goes on to the program selector. */
    @Test
    fun purchaseLinkPaidCheckoutConfirms() {
        AppRun.stubs()
        val home = AppRun.signInByLink("erin.expired@example.com")
        assertTrue(AppRun.describe(home), home is HomeActivity)
        // Delivers the purchase URL as the deep_link extra to the Home already running.
        link(home, "https://coach.fitness-app.example/app/purchase?planId=pack_app&priceId=po_month")
        val checkout = AppRun.follow(home)
        assertTrue(AppRun.describe(checkout), checkout is CompletePurchaseWebViewActivity)
        // planId and priceId from the link become pack and option in the checkout URL.
        assertTrue(checkout.intent.getStringExtra("web_url")!!.endsWith("checkout?cid=demo_trainer&pack=pack_app&option=po_month"))
        val web = checkout.findViewById<WebView>(R.id.webview)
        // Reports a navigation to the gateway URL through the WebView's client; the success
        // parameter must make the checkout finish at once, and its decoded text, Welcome aboard,
        // becomes the popup message.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://payments.example/app?success=Welcome%20aboard", false)
        assertTrue(checkout.isFinishing)
        shadowOf(home).receiveResult(checkout.intent, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        val popup = popup(home)
        assertEquals("Welcome aboard", popup.requireArguments().getString("message"))
        // Confirming the popup must start HomeActivity again with program_selector set;
        // nextStartedActivity takes the oldest start not yet read from the application's record.
        popup.requireView().findViewById<View>(R.id.btnYes).performClick()
        val next = shadowOf(AppRun.app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("program_selector", false))
    }

    /** The pre-pay check stays in force: Alex's plan was set up by his coach, so the purchase link is refused and no checkout opens. */
    @Test
    fun purchaseLinkRefusedForCoachAssignedPlan() {
        AppRun.stubs()
        val home = AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        link(home, "https://coach.fitness-app.example/app/purchase?planId=pack_app&priceId=po_month")
        assertEquals("Your current plan was set up by your coach. Please contact them to change it.", popup(home).requireArguments().getString("message"))
        // A refused link shows only the popup: no activity at all may have been started.
        assertEquals(null, shadowOf(AppRun.app).nextStartedActivity)
    }

    // ---- helpers

    /** HomeActivity is singleTask: a link opened while it runs reaches it through onNewIntent. */
    private fun link(home: Activity, link: String) = newIntent(home, Intent(home, HomeActivity::class.java).putExtra("deep_link", link))

    /**
     * onNewIntent is protected on Activity, so it is looked up there and made accessible; the
     * reflective call is still virtual, so the subclass override runs.
     */
    private fun newIntent(activity: Activity, intent: Intent) {
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(activity, intent)
    }

    /**
     * Waits until the fragment tagged with the popup's class name is visible, then returns it; the
     * cast fails if that tag holds another fragment type.
     */
    private fun popup(activity: Activity): AppPopupFragment {
        AppRun.waitFor { (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(AppPopupFragment::class.java.name)?.isVisible == true }
        return (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(AppPopupFragment::class.java.name) as AppPopupFragment
    }



    /**
     * Dialog fragments whose dialog is showing right now; dismissed or not yet shown ones are left
     * out, and an empty list means no dialog is up.
     */
    private fun dialogs(activity: Activity) =
        (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>().filter { it.dialog?.isShowing == true }

    /** The shown text view reading [text], in any window of the app. */
    private fun text(activity: Activity, text: String): TextView? =
        (listOf(activity.window.decorView) + dialogs(activity).mapNotNull { it.dialog?.window?.decorView }).firstNotNullOfOrNull { find(it, text) }

    /**
     * Depth-first search for the first TextView whose text matches exactly and which is shown;
     * isShown also needs every ancestor visible, so a match inside a GONE layout is skipped and
     * the search goes on with the next sibling.
     */
    private fun find(v: View, text: String): TextView? = when {
        v is TextView && v.isShown && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** The list row (a RecyclerView child) holding the text [text]. */
    private fun item(activity: Activity, text: String): View {
        // Climbs parents until the direct child of a RecyclerView is reached; for text outside any
        // list the cast fails at the top of the view hierarchy.
        var v: View = text(activity, text) ?: throw AssertionError("no \"$text\" on " + AppRun.describe(activity))
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }
}
