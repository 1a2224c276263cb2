/*
 * Shows one nutrition day as two fragments, an overview and a list, each placed in its own
 * container of the activity layout. Both get the same week document reference, selected date and
 * day index from the launching intent; a missing string extra becomes an empty string and a
 * missing day index becomes 0. Leaving the screen clears the day copy shared through
 * DayWiseRepository.
 */
package com.seltafen.fitness.nutrition.activities

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.fragments.NutritionDayFragment
import com.seltafen.fitness.nutrition.fragments.NutritionOverviewFragment
import com.seltafen.fitness.nutrition.vms.NutritionDayViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.repository.core.DayWiseRepository
import org.koin.androidx.viewmodel.ext.android.viewModel

class NutritionDayActivity : BaseScopeActivity<NutritionDayViewModel>(), FragmentNavigation {

    override val viewModel: NutritionDayViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addFragments(
            NutritionOverviewFragment.newInstance(intent.getStringExtra("weekDocReference") ?: "", intent.getStringExtra("selectedDate") ?: "", intent.getIntExtra("dayIndex", 0)),
            R.id.nutrition_overview_container,
            false,
            false,
            true
        )

        addFragments(
                NutritionDayFragment.newInstance(intent.getStringExtra("weekDocReference") ?: "" ,intent.getStringExtra("selectedDate") ?: "",intent.getIntExtra("dayIndex", 0)),
            R.id.nutrition_list_container,
            false,
            false,
            true
        )
    }

    override fun getLayoutRes(): Int {
        return R.layout.activity_nutrition_day
    }

    override fun onDestroy() {
        super.onDestroy()
        // The copy is held on the repository type rather than on this activity, so unless it is
        // reset here it stays set after the activity is gone.
        DayWiseRepository.dayWiseLocalCopy = null
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.slide_in_from_left,
            R.anim.slide_out_to_right
        )
    }
}
