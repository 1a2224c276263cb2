package com.seltafen.fitness.explore.cell

/**
 * A row of the favorites and search lists.
 */
class ExploreFavoriteCell(mId: String, mType: String) : ExploreItemCell(mId, mType) {
    var title: String? = null
    var subTitle: String? = null
}
