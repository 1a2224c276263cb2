/*
 * Row data for a titled list of points; isBullet defaults to true.
 */
package com.seltafen.fitness.modules.purchase.cell

import com.seltafen.fitness.ui.cell.Cell

data class PlanBulletInfoCell(
    var title: String,
    var pointsList: List<String>,
    val isBullet: Boolean = true
) : Cell
