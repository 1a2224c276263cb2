package com.seltafen.fitness.modules.home.cell.homeActivity

import com.seltafen.fitness.modules.home.model.WaterModel
import com.seltafen.fitness.ui.cell.Cell

data class WaterCell(
    val modelResponse: WaterModel,
    val width: Int = 0,
    val showsHomeCardPattern: Boolean = true
) : Cell
