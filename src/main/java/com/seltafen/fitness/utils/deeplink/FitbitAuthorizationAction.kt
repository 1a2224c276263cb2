/*
 * Builds the FitbitResultActivity intent with otherActivity as its context but starts it from
 * activity, and only then starts the Fitbit authorization flow in the browser from activity.
 */
package com.seltafen.fitness.utils.deeplink

import android.content.Intent

import com.seltafen.fitness.ui.FitbitResultActivity
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.repository.fitbit.FitBitApiManager

private class FitbitAuthorizationAction (private val activity: BaseActivity<*>, private val otherActivity: BaseActivity<*>): () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(otherActivity, FitbitResultActivity::class.java))
        FitBitApiManager.startAuthorizationFlowInBrowser(activity)
    }
}
