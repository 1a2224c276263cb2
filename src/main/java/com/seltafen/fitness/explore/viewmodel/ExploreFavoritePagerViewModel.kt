/*
 * Builds the favorites pager's tabs from the current user's explore config map. Entries whose key
 * passes the bookmark check are stamped with that key, filtered by enabledWithPack against the
 * first explore API query, and sorted by position.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application

import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.shouldBookmarkExploreType
import com.seltafen.repository.prefs.AppPreference

class ExploreFavoritePagerViewModel(val app: Application, val appPreference: AppPreference) :
    BaseScopeViewModel(app) {

    /**
     * The list is recomputed on every read, so each access reflects the current user, and with no
     * user it is empty.
     */
    val pagerTabList: List<ExploreConfig>
        get() {
            val currentUser = UserRepository.getCurrentUser()
            val mCurrentExploreConfig = mutableListOf<ExploreConfig>()
            val mTypeSet = currentUser?.getExploreConfig()?.keys?.filter { it.shouldBookmarkExploreType() }
                ?: setOf()

            mTypeSet.forEach { key ->
                currentUser?.getExploreConfig()?.get(key)?.apply {
                    this.key = key
                    mCurrentExploreConfig.add(this)
                }
            }

            // Keep only tabs enabled for the current pack, ordered by position
            return mCurrentExploreConfig.filter {
                // Null positions sort as 0, and sortedBy is stable, so configs with equal
                // positions keep the map's key order.
                it.enabledWithPack(UserRepository.getCurrentUser()?.getExploreApiQueries()?.first)
            }.sortedBy { it.position ?: 0 }
        }
}
