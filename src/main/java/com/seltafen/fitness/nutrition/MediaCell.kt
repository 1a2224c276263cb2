/*
 * Top media of a food: optional image and video urls and a low-resolution flag.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

class MediaCell(var imageUrl: String?, var videoUrl: String?, val isLowRes: Boolean = false) : Cell
