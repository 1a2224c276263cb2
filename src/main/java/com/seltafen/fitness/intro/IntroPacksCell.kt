/*
 * The plan packs rail of the intro list, placed by order.
 */
package com.seltafen.fitness.intro

import com.seltafen.fitness.modules.purchase.cell.PlanPurchaseCell
import com.seltafen.fitness.ui.cell.OrderedCell

data class IntroPacksCell(override val order: Int, val packs: List<PlanPurchaseCell>) : OrderedCell
