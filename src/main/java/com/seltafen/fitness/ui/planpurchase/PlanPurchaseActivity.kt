/*
 * Opens the plan purchase flow, reading intent extras to decide its first screen. A plan id leads
 * to that plan's detail screen; otherwise a plan list is shown, limited to the given ids when a
 * list is passed. The deep-link flag is stored on the view model before the first fragment is
 * started.
 */
package com.seltafen.fitness.ui.planpurchase

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.planpurchase.fragment.PlanDetailFragment
import com.seltafen.fitness.ui.planpurchase.fragment.PlanListFragment

class PlanPurchaseActivity : BasePurchaseActivity(), FragmentNavigation {

    override fun getLayoutRes(): Int = R.layout.activity_pack_purchase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkPlanIdAndNavigate()
    }

    private fun checkPlanIdAndNavigate() {
        val planId: String? = intent.getStringExtra("planId")
        val fromDeepLink: Boolean = intent.getBooleanExtra("viaDeeplink", false)
        val planList = intent.getStringArrayListExtra("planIdList")
        viewModel.isFromDeepLink = fromDeepLink
        // A planId extra takes precedence, so any planIdList sent with it is ignored.
        if (planId != null) {
            startWithClearBackStack(this, com.seltafen.fitness.ui.R.id.container, PlanDetailFragment.newInstance(planId))
        } else {
            val backPress = intent.getBooleanExtra("planFromExplore", false)
            // Without a planIdList extra, the list fragment is created through its no-argument
            // factory.
            startWithClearBackStack(this, com.seltafen.fitness.ui.R.id.container, if (planList == null) PlanListFragment.newInstance() else PlanListFragment.newInstance(planList))
        }

    }

}
