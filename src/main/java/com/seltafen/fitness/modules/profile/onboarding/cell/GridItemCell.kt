/*
 * Cell wrapping one OnBoardingResponse.Items; as a data class, equality compares those items.
 */
package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.modules.profile.onboarding.model.OnBoardingResponse
import com.seltafen.fitness.ui.cell.Cell

data class GridItemCell(val items: OnBoardingResponse.Items) : Cell
