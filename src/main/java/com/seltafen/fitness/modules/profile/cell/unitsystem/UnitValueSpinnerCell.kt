package com.seltafen.fitness.modules.profile.cell.unitsystem

import com.seltafen.fitness.ui.cell.Cell

/**
 * The unit of one quantity (height, weight, ...): spinnerList holds (unit shown, option key) pairs
 * and firebaseUnitKey names the quantity.
 */
class UnitValueSpinnerCell(
    val key: String,
    val spinnerList: List<Pair<String, String>>,
    val firebaseUnitKey: String,
    val selectedItemPosition: Int
) : Cell
