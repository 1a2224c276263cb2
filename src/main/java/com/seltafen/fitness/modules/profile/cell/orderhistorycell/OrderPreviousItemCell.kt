package com.seltafen.fitness.modules.profile.cell.orderhistorycell

import com.seltafen.fitness.ui.cell.Cell

/**
 * The heading above the previous orders.
 */
class OrderPreviousItemCell : Cell
