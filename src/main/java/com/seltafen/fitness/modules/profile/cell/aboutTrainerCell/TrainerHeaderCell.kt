/*
 * Cell carrying a TrainerProfileHeader: the trainer's name, title, description and image.
 */
package com.seltafen.fitness.modules.profile.cell.aboutTrainerCell

import com.seltafen.fitness.modules.profile.models.TrainerProfileHeader
import com.seltafen.fitness.ui.cell.Cell

class TrainerHeaderCell(val trainerHeader: TrainerProfileHeader) : Cell
