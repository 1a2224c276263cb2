package com.seltafen.fitness.fitbit.vms

import android.app.Application
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.prefs.AppPreference

/**
 * View model of the Fitbit screens, built by FitBitViewModelDefinition.
 */
class FitBitViewModel(
    app: Application,
    appPreference: AppPreference
) : BaseScopeViewModel(app)
