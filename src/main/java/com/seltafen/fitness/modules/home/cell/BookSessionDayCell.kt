package com.seltafen.fitness.modules.home.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * The bookable slots of one day; date is yyyyMMdd. size is the number of days in the list shown.
 */
data class BookSessionDayCell(
    val date: String,
    val timeList: List<BookSessionTimeCell>
) : Cell {
    var size: Int = 0
        private set

    fun setSize(size: Int) {
        this.size = size
    }
}
