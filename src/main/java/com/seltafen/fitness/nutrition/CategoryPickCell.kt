/*
 * A meal category choice: its key, its shown tag value and whether it is enabled.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

class CategoryPickCell(val key: String, val tagValue: String, val appEnabled: Boolean = true) : Cell
