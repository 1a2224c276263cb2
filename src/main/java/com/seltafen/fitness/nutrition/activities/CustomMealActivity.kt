/*
 * Hosts one meal-editing screen. onCreate reads an edit-mode flag and an optional food item from
 * the launching intent, and passes both to AddNewMealFragment in the main content container. The
 * view model is injected with Koin. Closing the screen plays a slide-to-the-right animation.
 */
package com.seltafen.fitness.nutrition.activities

import android.os.Bundle
import android.os.Parcelable
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.fragments.AddNewMealFragment
import com.seltafen.fitness.nutrition.vms.CustomMealViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.repository.components.UserFoodItemWrap
import org.koin.android.ext.android.inject

class CustomMealActivity : BaseScopeActivity<CustomMealViewModel>(), FragmentNavigation {
    override fun getLayoutRes(): Int = R.layout.activity_custom_meal
    override val viewModel: CustomMealViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val isEditMode = intent.getBooleanExtra("is_edit_mode", false)
        // A missing extra, or one of another Parcelable type, becomes null through the safe cast
        // instead of throwing. The fragment then receives null.
        val userFoodItem = intent.getParcelableExtra<Parcelable>("user_meal_wrap")
                as? UserFoodItemWrap
        val fragment = AddNewMealFragment.newInstance(isEditMode, userFoodItem)
        addFragments(this, fragment, R.id.main_content, addFragment = true)
    }

    override fun finish() {
        super.finish()
        // This call comes right after super.finish(), so the custom animation replaces the default
        // closing transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }
}
