package com.seltafen.fitness.modules.profile.onboarding.viewmodel

import android.app.Application
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.prefs.AppPreference

/**
 * The walk-through pages are static, so this view model holds no state of its own.
 */
class WalkThroughViewModel(app: Application, val appPreference: AppPreference) :
    BaseScopeViewModel(app)
