package com.seltafen.fitness.vms

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.PhotoDataWrap

/**
 * One photo slot of a check-in being viewed or edited.
 */
class PhotoDataWrapCell(val wrap: PhotoDataWrap) : Cell
