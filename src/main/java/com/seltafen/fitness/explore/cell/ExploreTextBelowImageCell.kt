package com.seltafen.fitness.explore.cell

/**
 * An explore item with its title and subtitle under the image; altColor fills a missing image.
 */
class ExploreTextBelowImageCell(link: String, type: String) : ExploreItemCell(link, type) {
    var altColor: String? = null
    var textTitle: String? = null
    var textSubTitle: String? = null
    var textAlignment: String? = null
    var textTitleColor: String? = null
    var textSubTitleColor: String? = null
}
