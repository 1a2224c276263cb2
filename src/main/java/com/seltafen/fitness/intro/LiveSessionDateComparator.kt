/*
 * Sorts cells by date.seconds in ascending order; every compared item must be a SessionHomeCell,
 * or the cast throws ClassCastException.
 */
package com.seltafen.fitness.intro

import com.seltafen.fitness.modules.home.cell.homeActivity.SessionHomeCell
import com.seltafen.fitness.ui.cell.OrderedCell

class LiveSessionDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        ((o1 as OrderedCell) as SessionHomeCell).date.seconds,
        ((o2 as OrderedCell) as SessionHomeCell).date.seconds
    )
}
