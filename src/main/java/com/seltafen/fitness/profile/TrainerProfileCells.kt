package com.seltafen.fitness.profile

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.PageSettings

/**
 * Rows of the trainer profile screen.
 */
class TrainerNameCell(val name: String?) : Cell

class TrainerHeaderCell(val designation: String?, val description: String?) : Cell

class TrainerCategoryCell(val name: String?, val description: String?) : Cell

class TrainerSocialLinksCell(val list: List<PageSettings.Link>?) : Cell

/**
 * A link row; the last one of the list has no bottom line.
 */
class TrainerOtherLinkCell(val name: String?, val link: String?) : Cell {
    var lastItem: Boolean = false
    val isLastItem: Boolean get() = lastItem
}
