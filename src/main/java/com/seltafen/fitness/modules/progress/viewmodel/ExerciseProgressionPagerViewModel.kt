package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import com.seltafen.fitness.ui.core.BaseViewModel

/**
 * View model of the all/favourite exercise progression pager.
 */
class ExerciseProgressionPagerViewModel(app: Application) : BaseViewModel(app)
