/*
 * Wraps a no-argument action that initializes Google Fit for the given activity through
 * GoogleFitApi.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.googlefit.GoogleFitApi

private class InitGoogleFitAction (private val activity: BaseActivity<*>): () -> Unit {
    override fun invoke() {
        GoogleFitApi.initializedGoogleFit(activity)
    }
}
