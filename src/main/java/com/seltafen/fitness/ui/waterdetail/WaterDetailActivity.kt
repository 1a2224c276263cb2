/*
 * Hosts the water detail screen. It reads the selected date and week id from the launching intent
 * and shows WaterDetailHomeFragment in addWaterFrame with a cleared back stack. Closing the screen
 * plays a slide-to-right animation.
 */
package com.seltafen.fitness.ui.waterdetail

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.view.AbstractWaterActivity
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.waterdetail.waterdetailhome.WaterDetailHomeFragment

class WaterDetailActivity : AbstractWaterActivity(), FragmentNavigation {
    override fun getLayoutRes() = R.layout.activity_water_details

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val selectedDate = intent.getStringExtra("selectedDate")
        val weekId = intent.getStringExtra("weekId")
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the old one. Missing extras are passed on as empty strings.
        if (savedInstanceState == null) startWithClearBackStack(
            this,
            R.id.addWaterFrame,
            WaterDetailHomeFragment.newInstance(
                selectedDate ?: "",
                weekId ?: ""
            )
        )

    }

    override fun finish() {
        super.finish()
        // This runs after super.finish() so that the exit animation replaces the default
        // transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
