/*
 * Image-only media row with an optional url and a low-resolution flag.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

class MediaImageCell(val imageUrl: String?, val isLowRes: Boolean = false) : Cell
