package com.seltafen.fitness.explore.cell

/**
 * An explore item whose title and subtitle are drawn over its image.
 */
class ExploreTextOverImageCell(link: String, type: String) : ExploreItemCell(link, type) {
    var showOverlay: Boolean? = null
    var textTitle: String? = null
    var textSubTitle: String? = null
    var textAlignment: String? = null
    var textTitleColor: String? = null
    var textSubTitleColor: String? = null
}
