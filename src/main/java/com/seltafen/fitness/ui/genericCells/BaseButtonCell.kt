/*
 * A list cell holding only the text shown on its button.
 */
package com.seltafen.fitness.ui.genericCells

import com.seltafen.fitness.ui.cell.Cell

class BaseButtonCell(label: String) : Cell {
    val buttonText: String = label
}
