/*
 * Shows the details of one Food passed in the launching intent. onCreate builds a
 * FoodDetailFragment from intent extras and adds it to the main container. The companion's
 * constants are the extra keys that callers set. Every extra has a default except the food;
 * without it no fragment is added and the screen stays empty. In landscape, back first switches to
 * portrait rather than leaving. Closing plays a slide-to-the-right animation.
 */
package com.seltafen.fitness.nutrition.activities

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.fragments.FoodDetailFragment
import com.seltafen.fitness.nutrition.vms.NutritionCategoryViewModel
import com.seltafen.fitness.nutrition.vms.SECTION
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.repository.data.Food
import org.koin.androidx.viewmodel.ext.android.viewModel

class FoodDetailActivity : BaseScopeActivity<NutritionCategoryViewModel>(), FragmentNavigation {
    override fun getLayoutRes(): Int = R.layout.activity_nutrition_food_detail
    override val viewModel: NutritionCategoryViewModel by viewModel()

    companion object {
        const val KEY_SELECTED_DATE = "key_selected_date"
        const val KEY_SELECTED_CATEGORY = "key_selected_category"
        const val KEY_IS_UPDATE = "key_is_update"
        const val KEY_SAVE_DAYWISE = "key_save_daywise"
        const val KEY_DAY_WISE_INDEX = "key_day_wise_index"
        const val KEY_FOOD_ITEM = "key_food_item"
        const val KEY_FOOD_REMOVED = "key_food_removed"
        const val KEY_IS_MEAL_PLAN = "key_is_meal_plan"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val selectedDate = intent.getStringExtra(KEY_SELECTED_DATE) ?: ""
        val selectedCategory = intent.getStringExtra(KEY_SELECTED_CATEGORY) ?: ""
        val isUpdate = intent.getBooleanExtra(KEY_IS_UPDATE, false)
        val saveDaywise = intent.getBooleanExtra(KEY_SAVE_DAYWISE, false)
        // Falls back to -1 when the caller supplies no day index.
        val dayWiseIndex = intent.getIntExtra(KEY_DAY_WISE_INDEX, -1)
        val foodItem = intent.getParcelableExtra<Food>(KEY_FOOD_ITEM)
        val isMealPlan = intent.getBooleanExtra(KEY_IS_MEAL_PLAN, false)
        // The mode travels as an Int ordinal, by default that of SECTION.MY_FOOD, rather than as
        // the enum. Reordering the SECTION constants therefore changes what a passed value means.
        val mode = intent.getIntExtra("key_mode", SECTION.MY_FOOD.ordinal)
        val source = intent.getStringExtra("source") ?: ""

        // If the food extra is absent, nothing is added and the other extras are ignored.
        if (foodItem != null) {
            val fragment =
                FoodDetailFragment.instance(
                    foodItem,
                    selectedDate,
                    selectedCategory,
                    isUpdate,
                    saveDaywise,
                    dayWiseIndex,
                    mode,
                    source,
                    isMealPlan
                )

            addFragments(this, fragment, R.id.mainContent, addFragment = true
            )
        }
    }

    override fun onBackPressed() {
        // In landscape the back press only requests portrait and is consumed, so the activity
        // stays open. Leaving takes a second press once the screen is portrait.
        val needOrientationReset =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (needOrientationReset) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else super.onBackPressed()
    }
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }
}
