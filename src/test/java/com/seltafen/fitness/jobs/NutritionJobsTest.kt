/*
 * Runs nutrition and water journeys end to end under Robolectric. Each test stubs the backends,
 * signs the main user in, taps from Home into the food log, the food search and detail screens or
 * the water screen, and then reads the Firestore documents the app wrote to compare them with what
 * the screen showed. The helpers above the tests poll rather than sleep once: find, row and
 * openedForResult loop on AppRun.idle until a fragment, a list cell or a started activity appears
 * or a deadline passes. Screens opened for a result are built by hand from the recorded intent,
 * and returnResult carries their result back, so those two calls come in pairs. Koin is stopped
 * after every test so the next sign-in starts from an empty global context.
 */
package com.seltafen.fitness.jobs

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.internal.zzj
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.R
import com.seltafen.fitness.home.InterstitialFragment
import com.seltafen.fitness.mlkit.BarcodeActivity
import com.seltafen.fitness.modules.home.cell.homeActivity.AddWaterCell
import com.seltafen.fitness.modules.home.cell.homeActivity.NutritionCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WaterCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WaterHomeListCell
import com.seltafen.fitness.modules.nutrition.FoodDetailHeaderCell
import com.seltafen.fitness.nutrition.AddServingCell
import com.seltafen.fitness.nutrition.DocumentCell
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.IngredientsContentCell
import com.seltafen.fitness.nutrition.NutritionInfoCell
import com.seltafen.fitness.nutrition.TitleCell
import com.seltafen.fitness.nutrition.fragments.FoodListFragment
import com.seltafen.fitness.nutrition.fragments.MealPlanFragment
import com.seltafen.fitness.nutrition.fragments.NutritionDayFragment
import com.seltafen.fitness.nutrition.fragments.NutritionOverviewFragment
import com.seltafen.fitness.nutrition.vms.SECTION
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.layoutCells.TitleCell as HeadingCell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.home.cardView.HomeFragment
import com.seltafen.fitness.ui.waterdetail.addwater.AddWaterFragment
import com.seltafen.fitness.ui.waterdetail.waterdetailhome.WaterDetailHomeFragment
import com.seltafen.repository.data.DayFoodItem
import com.seltafen.repository.data.DayGroup
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.NutritionDayWise
import com.seltafen.repository.model.search.SearchFoodItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

/** Today is the device's date: in the data set Alex's plan gives it the "Balanced day" meal plan (1,739 cal) and no logs yet. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NutritionJobsTest {
    /**
     * Firestore path of the signed-in user's profile document; the day logs, custom foods and
     * water logs all live below it.
     */
    private val alex = "user_profiles/demo_trainer:903b8054e187ab6dfbc2f0705663fd1a"
    /**
     * Read once per test instance in yyyyMMdd form; it names the day log documents and keys the
     * water aggregate map.
     */
    private val today = DateHelper.getCurrentDate("yyyyMMdd")
    /**
     * A getter, rebuilt on each read; the day log id joins the date, the nutrition kind and the
     * plan id with colons, so the path ends in daywise/<today>:nutrition:plan_alex_1.
     */
    private val dayLogPath get() = "$alex/daywise/$today:nutrition:plan_alex_1"

    /**
     * stopKoin clears the global Koin context, which has to be empty before the next test's app
     * starts Koin again.
     */
    @After
    fun tearDown() = stopKoin()

    /** Alex signed in on Home, the interstitial sheet closed. */
    private fun home(): FragmentActivity {
        // The stubs must be in place before sign-in, so the app reaches the local fakes from its
        // first call.
        AppRun.stubs()
        val home = AppRun.signIn("alex.active@example.com", "Str0ngPass!") as FragmentActivity
        // The interstitial sheet may not appear: find gives up after 5 s and returns null, and the
        // ?. chain then skips the close tap without failing.
        find(home, InterstitialFragment::class.java, 5000)?.requireView()?.findViewById<View>(R.id.closeBtn)?.performClick()
        return home
    }

    /** The shown fragment of [type] anywhere in [activity] (the current page of a pager), waiting up to [millis]. */
    private fun <T : Fragment> find(activity: Activity, type: Class<T>, millis: Long = 10000): T? {
        // Searches the fragment tree depth-first. A fragment of the right type counts only if it
        // is visible and its menu is visible, which a pager's off-screen pages are not. Otherwise
        // its child fragments are searched, and the first match in list order wins.
        fun search(fm: FragmentManager): T? = fm.fragments.firstNotNullOfOrNull {
            if (type.isInstance(it) && it.isVisible && it.isMenuVisible) type.cast(it) else search(it.childFragmentManager)
        }
        // Polls every 100 ms until the deadline. On a match it idles another 500 ms so the
        // fragment's view and data settle before the caller reads them; null means the deadline
        // passed.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            AppRun.idle(100)
            search((activity as FragmentActivity).supportFragmentManager)?.let { AppRun.idle(500); return it }
        }
        return null
    }

    /**
     * Like find with its 10 s default, except that a missing fragment fails the test with AppRun's
     * description of what the activity shows.
     */
    private fun <T : Fragment> shown(activity: Activity, type: Class<T>) =
        find(activity, type) ?: throw AssertionError("${type.simpleName} not shown; at " + AppRun.describe(activity))

    /**
     * Reads the cells from the adapter's model rather than from bound views, so rows off screen
     * count too; a null item list reads as empty.
     */
    @Suppress("UNCHECKED_CAST")
    private fun cells(list: RecyclerView) = (list.adapter as ListDelegationAdapter<List<Cell>>).items ?: emptyList()

    /** The row of the first cell of [list] matching [which], scrolled into view. */
    private fun row(list: RecyclerView, which: (Cell) -> Boolean): View {
        var pos = -1
        // Waits up to 10 s for a matching cell, because the lists fill after asynchronous loads;
        // each pass idles 100 ms before it looks.
        val end = System.currentTimeMillis() + 10000
        while (pos < 0 && System.currentTimeMillis() < end) {
            AppRun.idle(100)
            pos = cells(list).indexOfFirst(which)
        }
        // On timeout, fails with the class names of the cells that were present, to show what the
        // list held instead.
        check(pos >= 0) { "no such row in " + cells(list).map { it.javaClass.simpleName } }
        list.scrollToPosition(pos)
        // After the scroll, the list is measured and laid out at a fixed 1080×1920 so the holder
        // for the position gets bound without waiting for a frame. Without this,
        // findViewHolderForAdapterPosition may return null, and the !! below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Collects TextView texts depth-first in child order, hidden views included; any leaf that is
     * not a TextView adds nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Reads a document through the app's Firestore instance and idles 300 ms so the get completes
     * before its result is read; a missing document gives null.
     */
    private fun doc(path: String): Map<String, Any>? =
        FirebaseFirestore.getInstance().document(path).get().also { AppRun.idle(300) }.result?.data

    /** The card of today's page on Home whose cell is of [type]. */
    private fun card(home: Activity, type: Class<out Cell>): View =
        row(shown(home, HomeFragment::class.java).requireView().findViewById(R.id.rv_home)) { type.isInstance(it) }

    /** The day's food log, opened from the Home nutrition card. */
    private fun dayLog(): Activity {
        val home = home()
        card(home, NutritionCell::class.java).performClick()
        return AppRun.follow(home)
    }

    /** The "add" of meal category [tag] in the day log: the find-or-add food screen. */
    private fun category(day: Activity, tag: String): Activity {
        val list = shown(day, NutritionDayFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // A meal's TitleCell carries its category in tagKey, and its addText view opens the
        // find-or-add screen for that category.
        row(list) { it is TitleCell && it.tagKey == tag }.findViewById<View>(R.id.addText).performClick()
        return AppRun.follow(day)
    }

    /** The activity [from] started for a result, opened; with its request. */
    private fun openedForResult(from: Activity): Pair<Intent, Activity> {
        var next: Intent? = null
        val end = System.currentTimeMillis() + 10000
        // Polls the application's queue of started activities every 50 ms for up to 10 s.
        // nextStartedActivity removes the intent it returns, so each started screen is taken only
        // once.
        while (next == null && System.currentTimeMillis() < end) { AppRun.idle(50); next = shadowOf(AppRun.app).nextStartedActivity }
        // The class is loaded from the intent's component name; a timeout leaves next null, and
        // the !! throws.
        val cls = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        // Robolectric builds the activity with the recorded intent, so it sees the extras the app
        // sent, and runs it through setup. The intent is returned as well, as the request for
        // returnResult.
        return next to Robolectric.buildActivity(cls, next).setup().get()
    }

    private fun returnResult(to: Activity, request: Intent, from: Activity) {
        val end = System.currentTimeMillis() + 5000
        // Gives the opened screen up to 5 s to finish after its add or save tap; its result is
        // delivered even if it has not finished.
        while (!from.isFinishing && System.currentTimeMillis() < end) AppRun.idle(100)
        // Hands the opened screen's result code and data to the starting activity for the original
        // request, then idles 1.5 s for the list or log update that follows.
        shadowOf(to).receiveResult(request, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        AppRun.idle(1500)
    }

    /** The list of the category screen's shown food tab in [section]. */
    private fun foodList(cat: Activity, section: SECTION): RecyclerView {
        // Flattens every fragment, nested ones included, in parent-before-child order.
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        // Of the FoodListFragments, takes the resumed one whose key_mode argument equals the
        // section's ordinal; first throws when no tab of that section is the resumed one.
        return all((cat as FragmentActivity).supportFragmentManager).filterIsInstance<FoodListFragment>()
            .first { it.isResumed && it.arguments?.getInt("key_mode") == section.ordinal }.requireView().findViewById(R.id.recyclerView)
    }

    /** Types [text] into the custom-meal field [key]. */
    private fun fill(form: RecyclerView, key: String, text: String) =
        row(form) { it is UserInputCell && it.key == key }.findViewById<EditText>(R.id.etValueText).setText(text)

    /**
     * The day log's groups as raw maps; a missing log or a missing field gives an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun groups(log: Map<String, Any>?) = (log?.get("groups") as? List<Map<String, Any>>).orEmpty()

    /** The food of the log's group [type], as stored. */
    @Suppress("UNCHECKED_CAST")
    private fun loggedFood(type: String) = groups(doc(dayLogPath)).first { it["type"] == type }["food_items"].let { it as List<Map<String, Any>> }.single()

    /** Serving size and calories stored for a logged [food]. */
    private fun sizeAndCalories(food: Map<String, Any>) =
        listOf((food["serving_size"] as Number).toDouble(), ((food["macro"] as Map<*, *>)["calories"] as Number).toDouble())

    /**
     * Writes the day log directly before opening it. Then checks the plan's calorie target and the
     * four meal headings in order, and checks that editing a logged item stores the scaled values
     * the screen showed.
     */
    @Test
    fun j17_dayLogShowsThePlanTargetsAndStoresAnEditedItemAsShown() {
        // Home is opened first because home() starts the stubs, and Firestore has to be stubbed
        // before the day log is written.
        val home = home()
        // Two cups of Greek yogurt (170 g and 100 cal a cup) logged for dinner
        val yogurt = DayFoodItem(Macros(200.0), 2.0, FirebaseFirestore.getInstance().document("companies/demo_trainer/foodRecipes/fr_greek_yogurt"), "cup", "cup", 340.0, "g", "serving", "g")
        // Replaces the whole day log with one dinner group that holds the yogurt item, for the
        // nutrition plan plan_alex_1.
        FirebaseFirestore.getInstance().document(dayLogPath).set(NutritionDayWise(today, listOf(DayGroup(200.0, mutableListOf(yogurt), "dinner")), Macros(200.0), "plan_alex_1", "nutrition"))
        card(home, NutritionCell::class.java).performClick()
        val day = AppRun.follow(home)
        val overview = shown(day, NutritionOverviewFragment::class.java).requireView()
        val list = shown(day, NutritionDayFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the meal headings are in the list, so the overview's target has loaded
        // before it is read.
        row(list) { it is TitleCell }
        assertEquals("/ 1,739", overview.findViewById<TextView>(R.id.tvMaxCalories).text.toString())
        // All four headings appear in this order even though only the dinner group is stored.
        assertEquals(listOf("breakfast", "lunch", "snack", "dinner"), cells(list).filterIsInstance<TitleCell>().map { it.tagKey })

        // Edited to three cups: the screen and the log give 510 g and 300 cal
        row(list) { it is FoodItemCell && it.food?.getName() == "Greek yogurt" }.performClick()
        // The item detail opens as a new activity, whose list holds the serving form and the
        // nutrition cell.
        val detail = AppRun.follow(day).findViewById<RecyclerView>(R.id.recyclerView)
        // Quantity 3 scales the stored 2-cup item: 340 g / 2 × 3 = 510 g and 200 cal / 2 × 3 = 300
        // cal.
        row(detail) { it is AddServingCell }.findViewById<EditText>(R.id.etServingQty).setText("3")
        // The nutrition cell is taken after the quantity is typed and before saving; its fields
        // are what the screen computed, and they are compared with the stored values below.
        val shown = cells(detail).filterIsInstance<NutritionInfoCell>().single()
        row(detail) { it is AddServingCell }.findViewById<View>(R.id.saveBtn).performClick()
        // Idles 1.5 s so the Firestore write completes before the log is read.
        AppRun.idle(1500)
        assertEquals(listOf(510.0, 300.0), listOf(shown.servingSize, shown.macros.calories))
        // loggedFood needs exactly one item in the dinner group, so the edit must replace the
        // yogurt rather than add a second entry.
        assertEquals(listOf(510.0, 300.0), sizeAndCalories(loggedFood("dinner")))
    }

    @Test
    fun j18_foodFoundBySearchIsLoggedToTheDay() {
        val day = dayLog()
        val cat = category(day, "lunch")
        // The barcode screen stops at the camera check (there is none here); a code handed to its scan result is looked up.
        cat.findViewById<View>(R.id.ivScan).performClick()
        // The barcode activity is built from the intent that the scan icon put on the
        // application's queue.
        val scan = Robolectric.buildActivity(BarcodeActivity::class.java, shadowOf(AppRun.app).nextStartedActivity)
        // setup fails at the camera check with exactly this message; runCatching keeps the test
        // running.
        assertEquals("Back and front camera are unavailable", runCatching { scan.setup() }.exceptionOrNull()?.message)
        // The later lifecycle steps are driven one by one so the activity reaches resumed despite
        // the failed setup.
        scan.start().postCreate(null).resume()
        // A dynamic proxy implements zzj: its method named zzc returns the code, any method
        // returning Int returns 0, and every other method returns null. That is enough to build a
        // Barcode from it.
        val code = Proxy.newProxyInstance(zzj::class.java.classLoader, arrayOf(zzj::class.java)) { _, m, _ -> if (m.name == "zzc") "0041000000011" else if (m.returnType == Int::class.java) 0 else null }
        // onBarcodesFound is private, so it is made accessible and called by reflection with a
        // one-barcode list.
        BarcodeActivity::class.java.getDeclaredMethod("onBarcodesFound", List::class.java).apply { isAccessible = true }.invoke(scan.get(), listOf(Barcode(code as zzj)))
        // Looking up the code opens a screen for a result. Its intent carries the found food, and
        // the screen itself is not used further.
        val (found, _) = openedForResult(scan.get())
        assertEquals("Apple", found.getParcelableExtra<SearchFoodItem>("key_food_item")!!.getName())
        // The query is submitted through the IME search action, which the field's editor-action
        // listener receives.
        cat.findViewById<EditText>(R.id.etSearch).run { setText("apple"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        AppRun.idle(1000)
        // Selects tab index 1; foodList below needs that tab's fragment to be the resumed one for
        // SECTION.SEARCH.
        cat.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.select()
        AppRun.idle(1000)
        // Waits until some FoodListFragment is shown before looking for the resumed one.
        shown(cat, FoodListFragment::class.java)
        val results = foodList(cat, SECTION.SEARCH)
        row(results) { it is FoodItemCell && it.food?.getName() == "Apple" }.performClick()
        // The request intent is kept so the detail screen's result can be handed back later.
        val (request, detail) = openedForResult(cat)
        AppRun.idle(1500)
        // The first serving option by label, "100 g", of an apple of 95 cal per 182 g serving, 1.5 times
        val form = detail.findViewById<RecyclerView>(R.id.recyclerView)
        val serving = row(form) { it is AddServingCell }
        // The serving spinner's selected row must read 100 g; the stored serving_id is checked
        // against it below.
        assertEquals("100 g", (serving.findViewById<Spinner>(R.id.spinnerServing).selectedView as TextView).text.toString())
        // 1.5 × 100 g = 150 g, and 95 cal × 150 / 182 ≈ 78.3 cal, which the two deltas below allow
        // for.
        serving.findViewById<EditText>(R.id.etServingQty).setText("1.5")
        val shown = cells(form).filterIsInstance<NutritionInfoCell>().single()
        // Add returns the item to the category screen. returnResult delivers it, and saveFoodItems
        // then writes the chosen items to the day.
        serving.findViewById<View>(R.id.addMealBtn).performClick()
        returnResult(cat, request, detail)
        cat.findViewById<View>(R.id.saveFoodItems).performClick()
        AppRun.idle(1500)

        // loggedFood requires exactly one item in the lunch group.
        val apple = loggedFood("lunch")
        assertEquals("g100", apple["serving_id"])
        assertEquals(150.0, shown.servingSize, 0.001)
        assertEquals(78.3, shown.macros.calories, 0.05)
        // The stored serving size and calories must equal the shown ones exactly.
        assertEquals(listOf(shown.servingSize, shown.macros.calories), sizeAndCalories(apple))
        assertEquals("Apple", doc((apple["ref"] as DocumentReference).path)?.get("title")) // named as found, not by its lower-case search name
    }

    @Test
    fun j19_customMealIsSavedToMyFoods() {
        val cat = category(dayLog(), "snack")
        // The add icon opens the custom-meal form for a result, and that result is never handed
        // back here.
        cat.findViewById<View>(R.id.ivAdd).performClick()
        val (_, custom) = openedForResult(cat)
        AppRun.idle(1000)
        val form = custom.findViewById<RecyclerView>(R.id.rvItems)
        // Fills five fields, matched by the UserInputCell keys; no calorie value is typed, so the
        // stored calories come from the macros.
        mapOf("Name" to "Rice cake", "Size" to "30", "Protein" to "2", "Fat" to "1", "Carb" to "20").forEach { (k, v) -> fill(form, k, v) }
        custom.findViewById<View>(R.id.btn_add_new_item).performClick()
        AppRun.idle(1500)
        // Reads every document in the user's foodItems collection, idling 300 ms so the query
        // finishes.
        val saved = FirebaseFirestore.getInstance().collection("$alex/foodItems").get().also { AppRun.idle(300) }.result!!.documents
        // single fails if the name is missing or stored twice.
        val riceCake = saved.map { it.data!! }.single { it["title"] == "Rice cake" }
        assertEquals(30.0, (riceCake["serving_size"] as Number).toDouble(), 0.001)
        assertEquals(97.0, ((riceCake["macros"] as Map<*, *>)["calories"] as Number).toDouble(), 0.001) // (2 + 20) * 4 + 1 * 9

        // Listed on the My Food tab with the stored one
        cat.findViewById<TabLayout>(R.id.tabLayout).run { getTabAt(tabCount - 1)!!.select() }
        AppRun.idle(1000)
        val mine = foodList(cat, SECTION.MY_FOOD)
        // Both the new food and a food that the data set already held must be listed; row fails
        // after 10 s otherwise.
        row(mine) { it is FoodItemCell && it.food?.getName() == "Rice cake" }
        row(mine) { it is FoodItemCell && it.food?.getName() == "Protein bar (homemade)" }
    }

    @Test
    fun j20_mealFromThePlanIsLoggedToTheDay() {
        val day = dayLog()
        // The incMeals view on the overview opens the meal plan screen.
        shown(day, NutritionOverviewFragment::class.java).requireView().findViewById<View>(R.id.incMeals).performClick()
        val plan = AppRun.follow(day)
        val list = shown(plan, MealPlanFragment::class.java).requireView().findViewById<RecyclerView>(R.id.listSuggestedMeal)
        // The oats row view is kept, because its add icon is tapped after the recipe screen has
        // opened.
        val oats = row(list) { it is FoodItemCell && it.food?.getName() == "Overnight oats" }
        // The plan's name must appear somewhere in the list, hidden text included.
        assertTrue(texts(list).contains("Balanced day"))
        // The meal's recipe opens with its ingredients and its time.
        oats.performClick()
        // The recipe screen opens for a result that is never returned; it is only inspected.
        val (_, recipe) = openedForResult(plan)
        assertTrue(texts(row(recipe.findViewById(R.id.recyclerView)) { it is IngredientsContentCell }).contains("Rolled oats"))
        assertEquals("10 mins", row(recipe.findViewById(R.id.recyclerView)) { it is FoodDetailHeaderCell }.findViewById<TextView>(R.id.tvDuration).text.toString())
        // Marks the oats on the plan list; addMealBtn then logs the marked meals to the day.
        oats.findViewById<View>(R.id.ivAdd).performClick()
        AppRun.idle(500)
        plan.findViewById<View>(R.id.addMealBtn).performClick()
        AppRun.idle(1500)

        val log = doc(dayLogPath)
        val breakfast = groups(log).single { it["type"] == "breakfast" }
        val logged = (breakfast["food_items"] as List<*>).map { ((it as Map<*, *>)["ref"] as DocumentReference).path }
        // The breakfast group must hold only the oats, referenced under the company's recipes.
        assertEquals(listOf("companies/demo_trainer/foodRecipes/fr_overnight_oats"), logged)

        // A coach's recipe found by browsing, its guide, ingredients and steps listed once, is added
        // to the day (its ingredients with their amounts), two bowls of 400 g and 560 cal, as one of the user's foods, as the screen showed it.
        shown(day, NutritionOverviewFragment::class.java).requireView().findViewById<View>(R.id.incBrowseRecipe).performClick()
        val browse = AppRun.follow(day)
        // The query is submitted through the IME search action on the browse screen.
        browse.findViewById<EditText>(R.id.etSearch).run { setText("chicken rice"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // row waits up to 10 s for the recipe in the resumed browse-recipe list.
        row(foodList(browse, SECTION.BROWSE_RECIPE)) { it is FoodItemCell && it.food?.getName() == "Chicken rice bowl" }.performClick()
        val (request, detail) = openedForResult(browse)
        AppRun.idle(1500)
        val form = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Headings come from two kinds of cells, layout TitleCells imported here as HeadingCell
        // and DocumentCells. Exactly these three are expected, in this order, so any repeated
        // section fails.
        val headings = cells(form).mapNotNull { (it as? HeadingCell)?.titleModel?.title ?: (it as? DocumentCell)?.documentTitle }
        assertEquals(listOf("Meal prep guide", "Ingredients", "How to prepare"), headings)
        // Some line of the ingredients cell must show the amount 150.
        assertTrue(texts(row(form) { it is IngredientsContentCell }).any { "150" in it })
        // Quantity 2 doubles one bowl: 2 × 400 g = 800 g and 2 × 560 cal = 1120 cal.
        row(form) { it is AddServingCell }.findViewById<EditText>(R.id.etServingQty).setText("2")
        val shown = cells(form).filterIsInstance<NutritionInfoCell>().single()
        row(form) { it is AddServingCell }.findViewById<View>(R.id.addMealBtn).performClick()
        returnResult(browse, request, detail)
        // Searches every group's items; single also fails if the bowl is logged twice.
        @Suppress("UNCHECKED_CAST") val bowl = groups(doc(dayLogPath)).flatMap { it["food_items"] as List<*> }.map { it as Map<String, Any> }
            .single { (it["ref"] as DocumentReference).path == "$alex/foodItems/fr_chicken_bowl" }
        assertEquals(listOf(800.0, 1120.0), listOf(shown.servingSize, shown.macros.calories))
        // The stored serving size and calories must equal what the screen showed.
        assertEquals(listOf(shown.servingSize, shown.macros.calories), sizeAndCalories(bowl))
    }

    /** The water screen, opened from the Home water card. */
    private fun waterDetail(): Activity {
        val home = home()
        // The tap goes to the cv_water view inside the card, not to the row itself.
        card(home, WaterCell::class.java).findViewById<View>(R.id.cv_water).performClick()
        return AppRun.follow(home)
    }

    /**
     * Values of the day's water log entries as doubles, in stored order; empty when the document
     * or its list is missing.
     */
    private fun waterLogs() = (doc("$alex/daywise/$today:water:plan_alex_1")?.get("logs") as? List<*>).orEmpty()
        .map { ((it as Map<*, *>)["value"] as Number).toDouble() }

    @Test
    fun j21_waterAddedFromTheHomeCardIsStoredAndEdited() {
        val water = waterDetail()
        val page = shown(water, WaterDetailHomeFragment::class.java).requireView()
        // The plan's daily water target must show on the detail page.
        assertEquals(" / 2,500 ml", page.findViewById<TextView>(R.id.tvMaxWater).text.toString())
        page.findViewById<View>(R.id.btnAddWater).performClick()
        val form = shown(water, AddWaterFragment::class.java).requireView()
        // Of the AddWaterCells, the one with an editable field takes the amount.
        row(form.findViewById(R.id.rv_add_water)) { it is AddWaterCell && it.hasEdit }.findViewById<EditText>(R.id.etValueText).setText("300")
        form.findViewById<View>(R.id.button_save).performClick()
        AppRun.idle(1500)

        assertEquals(listOf(300.0), waterLogs())
        // The plan's water aggregate holds a map per day, keyed by today's yyyyMMdd id, and that
        // day's total must be 300.
        assertEquals(300.0, (((doc("plans/plan_alex_1/aggregate/water")!![today]) as Map<*, *>)["total"] as Number).toDouble(), 0.001)

        // The logged glass, tapped where its amount reads, opens for editing; the new amount replaces it
        val logs = shown(water, WaterDetailHomeFragment::class.java).requireView().findViewById<RecyclerView>(R.id.water_detail_recyclerview)
        val glass = row(logs) { it is WaterHomeListCell } as ViewGroup
        AppRun.tap(glass, glass.findViewById(R.id.tvWaterQty))
        val edit = shown(water, AddWaterFragment::class.java).requireView()
        row(edit.findViewById(R.id.rv_add_water)) { it is AddWaterCell && it.hasEdit }.findViewById<EditText>(R.id.etValueText).setText("250")
        edit.findViewById<View>(R.id.button_save).performClick()
        AppRun.idle(1500)
        // A single 250 entry shows that the edit replaced the 300 rather than adding a new glass.
        assertEquals(listOf(250.0), waterLogs())
    }

    /** On a device whose decimal mark is a comma, a glass opened for editing and saved as it is keeps its amount. */
    @Test
    @Config(qualifiers = "de-rDE")
    fun water_editedOnADecimalCommaDeviceKeepsItsAmount() {
        val water = waterDetail()
        shown(water, WaterDetailHomeFragment::class.java).requireView().findViewById<View>(R.id.btnAddWater).performClick()
        val form = shown(water, AddWaterFragment::class.java).requireView()
        row(form.findViewById(R.id.rv_add_water)) { it is AddWaterCell && it.hasEdit }.findViewById<EditText>(R.id.etValueText).setText("300")
        form.findViewById<View>(R.id.button_save).performClick()
        AppRun.idle(1500)
        val logs = shown(water, WaterDetailHomeFragment::class.java).requireView().findViewById<RecyclerView>(R.id.water_detail_recyclerview)
        val glass = row(logs) { it is WaterHomeListCell } as ViewGroup
        AppRun.tap(glass, glass.findViewById(R.id.tvWaterQty))
        // The edit form is saved without touching its field, so the value it shows for 300 under
        // the de-DE locale must read back as 300.
        shown(water, AddWaterFragment::class.java).requireView().findViewById<View>(R.id.button_save).performClick()
        AppRun.idle(1500)
        // Exactly one entry, still 300, must be stored after the untouched save.
        assertEquals(listOf(300.0), waterLogs())
    }

    @Test
    fun water_addedAtHalfPastTwelveIsLoggedAtNoonToday() {
        val water = waterDetail()
        shown(water, WaterDetailHomeFragment::class.java).requireView().findViewById<View>(R.id.btnAddWater).performClick()
        val form = shown(water, AddWaterFragment::class.java).requireView()
        // Picks the Time cell by key; a click on its tvValueText opens a TimePickerDialog.
        val time = row(form.findViewById(R.id.rv_add_water)) { it is AddWaterCell && it.key == "Time" }.findViewById<TextView>(R.id.tvValueText)
        time.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(12, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 12:30 in 24-hour time shows as 12:30 pm.
        assertEquals("12:30 pm", time.text.toString())
        row(form.findViewById(R.id.rv_add_water)) { it is AddWaterCell && it.hasEdit }.findViewById<EditText>(R.id.etValueText).setText("300")
        form.findViewById<View>(R.id.button_save).performClick()
        AppRun.idle(1500)

        // Exactly one log entry is stored, and its time is a Firestore Timestamp.
        val logged = ((doc("$alex/daywise/$today:water:plan_alex_1")!!["logs"] as List<*>).single() as Map<*, *>)["time"] as Timestamp
        // Formatted in 24-hour form, the stored moment must be 12:30 on today's date, not 00:30 or
        // another day.
        assertEquals("$today 12:30", DateHelper.format("yyyyMMdd HH:mm", logged.toDate()))
    }

    @Test
    fun water_tapOnTheWaveLogsOneDefaultGlass() {
        val water = waterDetail()
        val page = shown(water, WaterDetailHomeFragment::class.java).requireView()
        // A tap on the wave view, with no form involved, logs one glass of the default 250 ml.
        page.findViewById<View>(R.id.waveLoadingView).performClick()
        AppRun.idle(1500)

        assertEquals(listOf(250.0), waterLogs())
        // The amount drunk so far, shown on the page, must match the single glass.
        assertEquals("250", page.findViewById<TextView>(R.id.tvAvailableWater).text.toString())
    }

    @Test
    fun customMeal_withABlankFieldIsNotSaved() {
        val cat = category(dayLog(), "snack")
        cat.findViewById<View>(R.id.ivAdd).performClick()
        val (_, custom) = openedForResult(cat)
        val form = custom.findViewById<RecyclerView>(R.id.rvItems)
        // Fat is left out, so one required field stays blank.
        mapOf("Name" to "Rice cake", "Size" to "30", "Protein" to "2", "Carb" to "20").forEach { (k, v) -> fill(form, k, v) }
        custom.findViewById<View>(R.id.btn_add_new_item).performClick()
        AppRun.idle(1500)

        // The form must show the all-fields toast and stay open.
        assertEquals(custom.getString(R.string.all_fields_text), ShadowToast.getTextOfLatestToast())
        assertTrue(!custom.isFinishing)
        // Reads every title in the user's foodItems collection after a 300 ms idle.
        val names = FirebaseFirestore.getInstance().collection("$alex/foodItems").get().also { AppRun.idle(300) }.result!!.documents.map { it.data!!["title"] }
        assertTrue(names.none { it == "Rice cake" })
    }

    @Test
    fun search_findsTheUsersFoodWhateverTheLetterCase() {
        val cat = category(dayLog(), "lunch")
        // The query is typed without a search action, so the My Food list has to pick it up from
        // the text change alone.
        cat.findViewById<EditText>(R.id.etSearch).setText("Protein")
        AppRun.idle(1000)
        cat.findViewById<TabLayout>(R.id.tabLayout).run { getTabAt(tabCount - 1)!!.select() }
        AppRun.idle(1000)
        row(foodList(cat, SECTION.MY_FOOD)) { it is FoodItemCell && it.food?.getName() == "Protein bar (homemade)" }
    }
}
