package com.seltafen.fitness.explore.cell

import com.seltafen.repository.data.ExploreGridDirection
import com.seltafen.repository.data.ExploreImageShapeType
import com.seltafen.repository.data.MediaModel
import java.io.Serializable

/**
 * One explore entry (workout, recipe, schedule, meal plan or resource). It travels to the detail
 * screens as a Serializable extra; media, which is not serializable, stays behind.
 */
open class ExploreItemCell(
    programId: String,
    val type: String,
    exploreType: String? = null
) : ExploreCell, Serializable {
    val exploreId: String = programId
    var subType: String? = exploreType
    var imageUrl: String? = null
    var imageAspect: Float? = null
    var imageType: ExploreImageShapeType? = null
    var stroke: Boolean? = null
    var gridDirection: ExploreGridDirection? = null
    var gridColumns: Float? = null
    @Transient
    var media: MediaModel? = null
    var tag: String? = null
    var schTag: String? = null
    var lockable: Boolean = false
    var locked: Boolean = false
    var bookmarkAllowed: Boolean = false
    var bookmarked: Boolean = false

    val isLockable: Boolean get() = lockable
    val isLocked: Boolean get() = locked
    val isBookmarkAllowed: Boolean get() = bookmarkAllowed
    var isBookmarked: Boolean
        get() = bookmarked
        @JvmName("toggleBookmarked") set(value) {
            bookmarked = value
        }
}
