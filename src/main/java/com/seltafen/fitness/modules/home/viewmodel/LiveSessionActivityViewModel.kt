package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application
import com.seltafen.fitness.ui.core.BaseViewModel

/**
 * View model of the live session host screen, shared with its fragments.
 */
class LiveSessionActivityViewModel(app: Application) : BaseViewModel(app)
