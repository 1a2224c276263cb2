package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.OrderedCell

/**
 * A row that opens one intro section; without url the row shows the type's own icon.
 */
data class IntroItemCell(
    override val order: Int,
    val type: IntroType,
    val url: String?,
    val title: String?,
    val showArrow: Boolean = true
) : OrderedCell
