package com.seltafen.fitness.modules.checkin.delegate

import com.seltafen.fitness.modules.checkin.models. ShareOverlayModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * ShareOverlayModel:A selectable overlay or date row.
 */
class ShareOverlayCell(val shareOverlayModel: ShareOverlayModel) : Cell
