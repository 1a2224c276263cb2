/*
 * A detail title row; isSubTitle, false by default, marks a subtitle.
 */
package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

data class DetailTitleCell(val text: CharSequence?, val isSubTitle: Boolean = false) : Cell
