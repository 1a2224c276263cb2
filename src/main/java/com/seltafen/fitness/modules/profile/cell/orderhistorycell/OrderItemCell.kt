/*
 * Cell for one order, held as an OrderWrap from the repository.
 */
package com.seltafen.fitness.modules.profile.cell.orderhistorycell

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.OrderWrap

class OrderItemCell(val order: OrderWrap) : Cell
