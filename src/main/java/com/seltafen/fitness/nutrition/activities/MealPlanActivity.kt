/*
 * Opens the meal plan for a day. onCreate reads a week document reference, date, day index and
 * supplement/add flags from the intent, falling back to an empty string, 0 or false. It then adds
 * a MealPlanFragment built from these values. On destroy it clears FoodRecipeRepository's category
 * mapping and drops DayWiseRepository's local day-wise copy, both state held on those objects
 * beyond this screen.
 */
package com.seltafen.fitness.nutrition.activities

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.fragments.MealPlanFragment
import com.seltafen.fitness.nutrition.vms.MealPlanViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.FoodRecipeRepository
import org.koin.android.ext.android.inject

class MealPlanActivity : BaseScopeActivity<MealPlanViewModel>(), FragmentNavigation {
    override fun getLayoutRes(): Int = R.layout.activity_meal_plan
    override val viewModel: MealPlanViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val weekDocReference = intent.getStringExtra("weekDocReference") ?: ""
        val selectedDate = intent.getStringExtra("selectedDate") ?: ""
        // With no extra, the day index defaults to 0, the same as a real first day.
        val dayIndex = intent.getIntExtra("dayIndex", 0)
        val isSupplement = intent.getBooleanExtra("key_is_supplement", false)
        val canAddItem = intent.getBooleanExtra("key_can_add", false)
        val fragment =
            MealPlanFragment.newInstance(
                weekDocReference,
                selectedDate,
                dayIndex,
                isSupplement,
                canAddItem
            )
        addFragments(this, fragment, R.id.main_content, addFragment = true
        )
    }
    override fun onDestroy() {
        super.onDestroy()
        // Both resets run after super.onDestroy(). Any code that reads them afterwards sees an
        // empty category mapping and a null local copy.
        FoodRecipeRepository.clearCategoryMapping()
        DayWiseRepository.dayWiseLocalCopy = null
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }
}
