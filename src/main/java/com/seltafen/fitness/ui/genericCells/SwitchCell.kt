/*
 * A list row with a label key, an on/off state and an optional border.
 */
package com.seltafen.fitness.ui.genericCells

import com.seltafen.fitness.ui.cell.Cell

class SwitchCell(val key: String, var switchState: Boolean, val border: Boolean = true) : Cell
