/*
 * Hosts a food list fragment and a search bar for browsing recipes. Setup runs only when the
 * launching intent has extras: it requests the day entry for the passed date, saves that entry
 * after each recipe addition that changed it, and sends submitted searches to the view model. A
 * returned food yields a toast naming the food and category, and destroying the screen clears
 * shared repository state.
 */
package com.seltafen.fitness.nutrition.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.fragments.FoodListFragment
import com.seltafen.fitness.nutrition.vms.NutritionCategoryViewModel
import com.seltafen.fitness.nutrition.vms.SECTION
import com.seltafen.fitness.support.extension.hideKeyboard
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.FoodRecipeRepository
import com.seltafen.repository.data.Food
import com.seltafen.repository.hubspot.HubSpotManager
import kotlinx.android.synthetic.main.activity_browse_recipe.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class BrowseRecipeActivity : BaseScopeActivity<NutritionCategoryViewModel>() {
    override val viewModel: NutritionCategoryViewModel by viewModel()

    override fun getLayoutRes(): Int {
        return R.layout.activity_browse_recipe
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showLoading(true)

        // Without extras nothing below runs, so the screen gets no fragment, observers or
        // listeners.
        intent.extras?.let {
            supportFragmentManager.beginTransaction().add(
                R.id.main_content,
                FoodListFragment.instance(SECTION.BROWSE_RECIPE.ordinal)
            )
                .commit()

            // The category is always empty here, and a missing date falls back to an empty string.
            val selectedCategory = "";
            val selectedDate = it.getString("selectedDate", "");

            viewModel.loading.observe(this, this::showLoading)
            // The empty observer keeps the returned LiveData active while this activity is
            // started; its values are not used.
            viewModel.dayWise(selectedDate, selectedCategory).observe(this, {})

            viewModel.addedBrowsedRecipeLiveData.observe(this, {
                // Only a changed day entry is logged and saved, so an addition that leaves the
                // entry unchanged triggers neither.
                if (viewModel.isDayWiseChanged()) {
                    HubSpotManager.logHubSpotEvent("client_logged_meal")
                    viewModel.saveDayWise()
                }
            });

            etSearch.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The clear button shows only while the search field has text.
                    Visibility(!s.isNullOrEmpty(), closeSearch)
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })
            etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the keyboard's search action submits the query; other actions return
                    // false so the default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        viewModel.requestRecipeSearch(v?.text.toString())
                        return true
                    }
                    return false
                }

            })
            closeSearch.setOnClickListener {
                hideKeyboard()
                // Emptying the text also hides the clear button through the watcher above.
                etSearch.setText("")
                etSearch.clearFocus()
            }
            ivBack.setOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results are handled; a missing category becomes an empty string before
        // its name is looked up.
        if (resultCode == Activity.RESULT_OK) {
            val newCategory = data?.getStringExtra("key_selected_category")
                ?: ""
            val selectedFood = data?.getParcelableExtra<Food>("key_food_item")
            showShortToast("${selectedFood?.getName()} added in ${viewModel.getCategoryName(newCategory)}")
            viewModel.setCategory("")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears static repository state so a later screen starts without this screen's category
        // mapping or local day copy.
        FoodRecipeRepository.clearCategoryMapping();
        DayWiseRepository.dayWiseLocalCopy = null
    }
}
