/*
 * Acts on a yes/no plan check: true starts the plan purchase activity with the plan path stored at
 * creation, and false shows the plan link error as a long toast.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.utils.startPlanPurchaseActivity

private class PlanDetailResultCallback (private val activity: BaseActivity<*>, private val planPath: String?): (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // planPath may be null and is passed on unchanged, because this callback does not check
        // it.
        if (success) {
            activity.startPlanPurchaseActivity(planPath)

        } else {
            activity.showLongToast(activity.getString(R.string.planLinkError))
        }
    }
}

fun planDetailOk(activity: BaseActivity<*>, planPath: String?): (Boolean) -> Unit = PlanDetailResultCallback(activity, planPath)
