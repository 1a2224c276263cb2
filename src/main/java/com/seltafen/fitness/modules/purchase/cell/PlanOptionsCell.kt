package com.seltafen.fitness.modules.purchase.cell

import com.android.billingclient.api.SkuDetails
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.data.PriceOptions

/**
 * skuDetail starts null and, being var, can be filled in after the cell exists.
 */
data class PlanOptionsCell(val packWrap: PackWrap, val planOption: PriceOptions, var skuDetail : SkuDetails? = null) : Cell
