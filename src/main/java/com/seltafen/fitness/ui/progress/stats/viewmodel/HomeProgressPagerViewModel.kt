/*
 * Holds the progress screen's tab titles, read once from resources at construction.
 */
package com.seltafen.fitness.ui.progress.stats.viewmodel

import android.app.Application
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.repository.prefs.AppPreference

/**
 * The tabs of the progress screen.
 */
class HomeProgressPagerViewModel(val app: Application, val appPreference: AppPreference) : BaseViewModel(app) {
    /**
     * Order matters, because ProgressPagerAdapter shows progression at index 0.
     */
    val pagerTabList: List<String> = listOf(app.getString(R.string.progressTab), app.getString(R.string.trendsTab))
}
