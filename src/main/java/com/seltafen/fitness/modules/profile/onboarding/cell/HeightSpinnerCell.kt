package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * Height in feet and inches, picked with two spinners. The first entry of each list (0) stands for
 * no choice.
 */
class HeightSpinnerCell(label: String, feet: Int = 0, inch: Int = 0) : Cell {
    val key: String = label
    val spinnerList1: List<Int> = (0..8).toList()
    val spinnerList2: List<Int> = (0..11).toList()
    var selectedValue1: Int = feet
    var selectedValue2: Int = inch
    var showError: Boolean = false
    var lastCell: Boolean = false
}
