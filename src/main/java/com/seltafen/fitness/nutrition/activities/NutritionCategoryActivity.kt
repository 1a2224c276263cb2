/*
 * Shows a screen for picking food items for one meal category on a chosen day. The intent extras
 * select the day, week reference and category, and view model live data drives the header, the
 * selection badge, deletion mode and search. A single ViewPager2 switches between a category pager
 * and a food search pager, and TabLayoutMediator rebuilds the tabs each time. Whichever adapter is
 * currently on the pager decides what back does and whether the save button shows.
 */
package com.seltafen.fitness.nutrition.activities

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.seltafen.fitness.R
import com.seltafen.fitness.mlkit.BarcodeActivity
import com.seltafen.fitness.nutrition.adapters.CategoryPagerAdapter
import com.seltafen.fitness.nutrition.adapters.FoodQuerySearchPagerAdapter
import com.seltafen.fitness.nutrition.vms.NutritionCategoryViewModel
import com.seltafen.fitness.support.extension.hideKeyboard
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.FoodRecipeRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.Food
import com.seltafen.repository.hubspot.HubSpotManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.activity_nutrition_category.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class NutritionCategoryActivity : BaseScopeActivity<NutritionCategoryViewModel>(), FragmentNavigation {
  /**
   * Each adapter is created once and reused, so switching back and forth keeps the same instance.
   */
  private var categoryPagerAdapter: CategoryPagerAdapter? = null
  private var foodQuerySearchPagerAdapter: FoodQuerySearchPagerAdapter? = null
  /**
   * Kept so the old callback can be unregistered before a new one is registered, which stops
   * refreshSaveButton from running more than once per page change.
   */
  private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
  /**
   * Kept so the old mediator can be detached before the tabs are rebuilt for the other adapter.
   */
  private var tabLayoutMediator: TabLayoutMediator? = null
  override val viewModel: NutritionCategoryViewModel by viewModel()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Setup runs only when extras exist. With no extras, no observers or click listeners are
    // attached.
    intent.extras?.let { bundle ->
      val weekDocReference = bundle.getString("weekDocReference", "")
      val category = bundle.getString("tag", "")
      val dayIndex = bundle.getInt("dayIndex", 0)
      val selectedDate = bundle.getString("selectedDate", "")

      // The empty observer only keeps recipesMediator observed, so it stays active while this
      // activity is started.
      viewModel.recipesMediator.observe(this) {}

      viewModel.apply {
        // Cells, header and selection are observed inside the dayWise observer, so they are
        // requested only after day data has arrived.
        dayWise(selectedDate, category).observe(this@NutritionCategoryActivity) {
          cells(weekDocReference, dayIndex, category).observe(this@NutritionCategoryActivity) {
            // The category adapter is attached only on the first emission. Later cell updates
            // leave whatever pager is showing, including the search pager.
            if (pager.adapter == null) {
              attachCategoryPagerAdapter()
            }
          }

          headerLiveData.observe(this@NutritionCategoryActivity) {
            tvHeaderText.text = it
            // For example, a header of "Lunch" gives the button text "Add to Lunch".
            saveFoodItems.text = "Add to $it"

            // Save visibility depends on suggested meal and item state, so it is rechecked
            // whenever the header changes.
            refreshSaveButton(pager.currentItem)
          }

          selectedCells.observe(this@NutritionCategoryActivity) {
            if (it.isNotEmpty()) {
              Visibility(true, tvBadgeText)
            } else {
              // INVISIBLE keeps the badge's layout space, so nearby views do not shift when the
              // selection empties.
              tvBadgeText.visibility = View.INVISIBLE
            }
            tvBadgeText.text = "${it.size}"
          }
        }

        // A non-empty list means deletion mode. Add, scan and search controls are hidden and
        // delete is shown instead.
        deletionModeLiveData.observe(this@NutritionCategoryActivity) { selectedCells ->
          Visibility(selectedCells.isNotEmpty(), ivDelete)
          Visibility(selectedCells.isEmpty(), ivAdd, ivScan, etSearch, closeSearch)

          // Here this.selectedCells is the view model's selection, not the lambda parameter. The
          // badge shows only outside deletion mode and only while a selection exists.
          Visibility(
              selectedCells.isEmpty() && !this.selectedCells.value.isNullOrEmpty(), tvBadgeText)
        }

        // A server search result hides save and switches the pager into search mode.
        serverSearchLiveData.observe(this@NutritionCategoryActivity) {
          Visibility(false, saveFoodItems)
          hideKeyboard()
          attachFoodQuerySearchPagerAdapter()
        }

        selectedTabLiveData.observe(this@NutritionCategoryActivity) {
          // The search field is cleared before the page moves. A null tab keeps the current page.
          clearSearchField()
          it?.let {
            pager.setCurrentItem(it)
          }
        }

        loading.observe(this@NutritionCategoryActivity) {
          showLoading(it)
        }

      }

      etSearch.addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {
          // Every edit sends the whole text as the query. Clearing the field therefore sends an
          // empty query.
          viewModel.requestSearchQuery(s.toString())
          Visibility(!s.isNullOrEmpty(), closeSearch)
        }
      })

      etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
          // Only the search IME action starts a server search. Returning false lets the system
          // handle other actions.
          return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            viewModel.requestServerSearch(v?.text.toString())
            true
          } else
            false
        }

      })
      closeSearch.setOnClickListener {
        hideKeyboard()
        etSearch.setText("")
        etSearch.clearFocus()
      }
      ivAdd.setOnClickListener {
        // Request code 48813 is matched in onActivityResult to receive the new food path.
        startActivityForResult(
            Intent(this, CustomMealActivity::class.java)
                .apply {
                  putExtra("is_edit_mode", false)
                }, 48813
        )
      }
      ivDelete.setOnClickListener {
        viewModel.saveDeletion()
      }
      ivScan.setOnClickListener {
        // Request code 57005 is matched in onActivityResult. The selected day and category are
        // passed to the scanner.
        startActivityForResult(Intent(this, BarcodeActivity::class.java).apply {
          putExtra("key_selected_date", viewModel.selectedDay)
          putExtra("key_selected_category", viewModel.category())
        }, 57005)
      }
      saveFoodItems.setOnClickListener {
        // Saves only when the day data has changed. It logs the event, saves, then closes with the
        // slide animation from finish.
        if (viewModel.isDayWiseChanged()) {
          HubSpotManager.logHubSpotEvent("client_logged_meal")
          viewModel.saveDayWise()
          finish()

        } else {
          showShortToast("No Items added")
        }
      }

      ivBack.setOnClickListener {
        // Asks for confirmation before leaving while items are selected.
        if ((viewModel.selectedCells.value?.size ?: 0) > 0) {
          DialogPopup.setTitle(getString(R.string.confirmTitle))
              .setMessage(getString(R.string.foodItemToAdd))
              .isCancellable(true)
              .setNegativeButtonText(getString(R.string.no)) {}
              .setPositiveButtonText(getString(R.string.yes)) {
                onBackPressed()
              }
              .show(supportFragmentManager)
        } else {
          onBackPressed()
        }
      }

      // The layout transition is enabled 300 ms after creation, so the first layout changes are
      // not animated.
      container.postDelayed({
        container.layoutTransition = LayoutTransition()
      }, 300)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Leaves search mode first, then adds the food and jumps to the My Food tab. That tab is index
    // 2 when a suggested meal tab exists, otherwise index 1.
    if (requestCode == 48813 && resultCode == Activity.RESULT_OK) {
      data?.getStringExtra("updated_food_path")?.let {
        if (pager.adapter is FoodQuerySearchPagerAdapter) {
          onBackPressed()
        }
        clearSearchField()
        viewModel.addFoodItem(it)
        pager.setCurrentItem(if (viewModel.hasSuggestedMeal()) 2 else 1)
      }
    } else if (requestCode == 57005 && resultCode == Activity.RESULT_OK) {
      // The food may be null if the result carries no parcel. It is still passed to the view
      // model.
      val food = data?.getParcelableExtra<Food>("key_food_item")

      if (pager.adapter is FoodQuerySearchPagerAdapter) {
        onBackPressed()
      }

      // The add runs 500 ms later on this thread's looper. If the thread has no looper, nothing is
      // added.
      Looper.myLooper()?.let { looper ->
        Handler(looper).postDelayed({
          viewModel.onFoodAddedFromDetailScreen(food)
        }, 500)
      }

    }
  }

  /**
   * Clearing the text fires afterTextChanged, which sends an empty query to the view model.
   */
  private fun clearSearchField() {
    etSearch.text?.clear()
    etSearch.clearFocus()
    Visibility(false, closeSearch)
  }

  private fun attachCategoryPagerAdapter() {
    // Tabs are rebuilt from scratch: three with a suggested meal, two without.
    tabLayout.removeAllTabs()
    Visibility(true, tabLayout)
    if (viewModel.hasSuggestedMeal()) tabLayout.addTab(tabLayout.newTab())
    tabLayout.addTab(tabLayout.newTab())
    tabLayout.addTab(tabLayout.newTab())
    tabLayout.tabGravity = TabLayout.GRAVITY_FILL

    if (categoryPagerAdapter == null) {
      // The suggested meal flag is read only on first creation. Later calls reuse that adapter.
      categoryPagerAdapter = CategoryPagerAdapter(this, viewModel.hasSuggestedMeal())
    }

    pager.adapter = categoryPagerAdapter
    pageChangeCallback?.let { pager.unregisterOnPageChangeCallback(it) }
    pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        refreshSaveButton(position)
      }
    }.also { pager.registerOnPageChangeCallback(it) }

    tabLayoutMediator?.detach()
    tabLayoutMediator = TabLayoutMediator(tabLayout, pager) { tab, position ->
      when (position) {
        0 -> {
          tab.text = if (viewModel.hasSuggestedMeal()) getString(R.string.mealPlanTitle)
          else getString(R.string.recentFoodTitle)
        }
        1 -> {
          tab.text = when {
            viewModel.hasSuggestedMeal() -> getString(R.string.recentFoodTitle)
            else -> getString(R.string.myFoodTitle)
          }
        }
        2 -> {
          tab.text = getString(R.string.myFoodTitle)
        }
      }
    }.also { it.attach() }
  }

  private fun refreshSaveButton(position: Int) {
    // Save shows only on category pages that have content. For example, without a suggested meal,
    // position 1 is My Food and depends on hasMyFoodItems.
    if (pager.adapter is CategoryPagerAdapter) {
      val hasSuggestedMeal = viewModel.hasSuggestedMeal()

      Visibility(
          when (position) {
            // Position 0 always shows save when a suggested meal exists.
            0 -> (hasSuggestedMeal || viewModel.hasRecentItems())
            1 -> if (hasSuggestedMeal) viewModel.hasRecentItems() else viewModel.hasMyFoodItems()
            2 -> hasSuggestedMeal && viewModel.hasMyFoodItems()
            else -> false
          }, saveFoodItems)

    } else {
      Visibility(false, saveFoodItems)
    }
  }

  private fun attachFoodQuerySearchPagerAdapter() {
    // Returns early if search mode is already showing, so repeated server results do not rebuild
    // the tabs.
    if (pager.adapter is FoodQuerySearchPagerAdapter) return
    val foodSearchQuery = TrainerRepository.getTrainer()?.trainer?.features?.foodSearch
    // Two search tabs appear only when the trainer's foodSearch feature is non-empty. Otherwise
    // the tab bar is hidden.
    val showServerResult = !foodSearchQuery.isNullOrEmpty()

    tabLayoutMediator?.detach()
    tabLayoutMediator = null
    tabLayout.removeAllTabs()

    if (showServerResult) {
      Visibility(true, tabLayout)
      tabLayout.addTab(tabLayout.newTab())
      tabLayout.addTab(tabLayout.newTab())
      tabLayout.tabGravity = TabLayout.GRAVITY_FILL
    } else {
      Visibility(false, tabLayout)
    }

    // The adapter is reused, so its showServerResult value stays fixed from its first creation.
    foodQuerySearchPagerAdapter = foodQuerySearchPagerAdapter ?: FoodQuerySearchPagerAdapter(showServerResult, this)
    pager.adapter = foodQuerySearchPagerAdapter

    if (showServerResult) {
      tabLayoutMediator = TabLayoutMediator(tabLayout, pager) { tab, position ->
        when (position) {
          0 -> {
            tab.text = "Recommended"
          }
          1 -> {
            tab.text = "All Foods"
          }
        }
      }.also { it.attach() }
    }
  }

  override fun onBackPressed() {
    // Back first leaves deletion mode, then leaves search mode back to the category pager, and
    // only then closes the activity.
    if (viewModel.isInDeletionMode()) {
      viewModel.clearDeletionCells()
      return
    }

    if (pager.adapter is FoodQuerySearchPagerAdapter) {
      attachCategoryPagerAdapter()
      refreshSaveButton(pager.currentItem)
      return
    }
    super.onBackPressed()

  }

  override fun onDestroy() {
    // Clears repository state shared outside this screen, so the next category screen starts
    // fresh.
    super.onDestroy()
    FoodRecipeRepository.clearCategoryMapping()
    DayWiseRepository.dayWiseLocalCopy = null
  }

  override fun getLayoutRes(): Int = R.layout.activity_nutrition_category

  override fun finish() {
    super.finish()
    // Every finish, whether from save or from back, uses the left-to-right slide animation.
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
  }
}
