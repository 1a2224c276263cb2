package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.OrderedCell

/**
 * The coach's card: title is the name, description the text below it and url the picture.
 */
data class IntroAboutMeCell(
    override val order: Int,
    val title: String?,
    val description: String?,
    val url: String?
) : OrderedCell {
    val name: String?
        get() = title

    val subTitle: String?
        get() = description

    val pic: String?
        get() = url
}
