package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

/**
 * Empty top row standing in for the media when a food has neither image nor video.
 */
class DummyCell : Cell
