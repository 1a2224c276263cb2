package com.seltafen.fitness.ui.planpurchase.adapter

import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.ui.cell.Cell

/**
 * Bound reference to [PlanDetailAdapter.PackDetailInteractionListener.onPackOptionSelected].
 */
internal fun packOptionSelectedReference(receiver: PlanDetailAdapter.PackDetailInteractionListener): (Cell, PlanOptionsCell) -> Unit =
    receiver::onPackOptionSelected
