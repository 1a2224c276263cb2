package com.seltafen.fitness.modules.profile.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * Height in feet and inches, picked with two spinners; the first entry of each list (0) stands for
 * no choice. fireStoreKey is the profile field it is saved under.
 */
class HeightSpinnerCell(
    val key: String,
    var selectedValue1: Int = 0,
    var selectedValue2: Int = 0,
    val fireStoreKey: String
) : Cell {
    val spinnerList1: List<Int> = (0..8).toList()
    val spinnerList2: List<Int> = (0..11).toList()
    var showError: Boolean = false
    var lastCell: Boolean = false
}
