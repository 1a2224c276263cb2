package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.OrderedCell

/**
 * The programs rail; trailTitle and trailLink make the free workouts button.
 */
data class IntroProgramsCell(
    override val order: Int,
    val programs: List<IntroProgramsItemCell>,
    val trailLink: String?,
    val trailTitle: String?
) : OrderedCell
