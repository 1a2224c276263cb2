/*
 * A section title of the intro list; showSeeAll defaults to false.
 */
package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.OrderedCell

data class IntroTitleCell(
    override val order: Int,
    val title: String?,
    val showSeeAll: Boolean = false
) : OrderedCell
