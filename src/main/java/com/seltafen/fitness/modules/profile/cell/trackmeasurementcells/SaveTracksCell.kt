package com.seltafen.fitness.modules.profile.cell.trackmeasurementcells

import com.seltafen.fitness.ui.cell.Cell

/**
 * The save button under a list; stateDisabled greys it out.
 */
class SaveTracksCell(val stateDisabled: Boolean = false) : Cell
