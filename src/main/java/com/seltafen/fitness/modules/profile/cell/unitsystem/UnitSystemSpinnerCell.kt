package com.seltafen.fitness.modules.profile.cell.unitsystem

import com.seltafen.fitness.ui.cell.Cell

/**
 * The unit system picker: its label, the systems' display names and the selected one.
 */
class UnitSystemSpinnerCell(val key: String, val spinnerList: List<String>, val selectedItemPoistion: Int) : Cell
