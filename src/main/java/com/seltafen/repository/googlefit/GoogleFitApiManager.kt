package com.seltafen.repository.googlefit

import androidx.fragment.app.Fragment
import com.seltafen.fitness.ui.googlefit.GoogleFitApi

object GoogleFitApiManager {

    /**
     * Asks for the Google Fit read permissions unless already granted; the answer reaches the
     * host activity with GoogleFitApi.GOOGLE_FIT_SETUP_REQUEST_CODE.
     */
    fun requestPermissions(fragment: Fragment) {
        GoogleFitApi.initializedGoogleFit(fragment.requireActivity())
    }
}
