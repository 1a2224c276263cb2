package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import com.seltafen.fitness.ui.core.BaseViewModel

/**
 * Shared by the pages of a photo comparison.
 */
class ComparisonPhotoViewModel(app: Application) : BaseViewModel(app)
