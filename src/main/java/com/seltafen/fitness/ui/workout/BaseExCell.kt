package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.WOGroup

/**
 * A step of a live workout (an exercise set or a rest) within its exercise group.
 */
abstract class BaseExCell(val woGroup: WOGroup) : Cell
