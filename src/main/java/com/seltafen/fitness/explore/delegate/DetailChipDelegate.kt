/*
 * Creates an adapter delegate that shows a DetailChipCell as a wrapping row of chips. Each bind
 * clears the FlexboxLayout with id flex, then for every string in item.chips inflates a chip
 * layout without attaching it, sets its text and horizontal margins, tints it for meal plans, and
 * adds it to the container in list order.
 */
package com.seltafen.fitness.explore.delegate

import android.content.res.ColorStateList
import android.view.LayoutInflater
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailChipCell
import com.seltafen.fitness.support.utils.adjustAlpha
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.util.ConfigUtils
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

fun detailChipDelegate(): AdapterDelegate<List<Cell>> {
    var itemCount = 0
    return adapterDelegateLayoutContainer<DetailChipCell, Cell>(
        R.layout.item_detail_chip_title,
        on = { item, items, _ ->
            itemCount = items.size
            item is DetailChipCell
        }
    ) {

        bind {

            // Holders are recycled, so without clearing first the chips from the previously bound
            // cell would stay and the new ones would be appended after them.
            itemView.findViewById<FlexboxLayout>(R.id.flex).removeAllViews()
            item.chips.forEachIndexed { index, s ->

                val child = LayoutInflater.from(itemView.context).inflate(
                    R.layout.item_detail_chip,
                    itemView.findViewById<FlexboxLayout>(R.id.flex),
                    false
                )

                child.findViewById<Chip>(R.id.chip).text = s

                // The first chip gets only an end margin and later chips get dimen_5 on both
                // sides, so the row starts flush and neighbours sit two dimen_5 apart.
                if (index == 0) {
                    (child.findViewById<Chip>(R.id.chip).layoutParams
                            as FlexboxLayout.LayoutParams).setMargins(
                        0, 0, itemView.resources.getDimensionPixelSize(R.dimen.dimen_5), 0
                    )
                } else {
                    (child.findViewById<Chip>(R.id.chip).layoutParams
                            as FlexboxLayout.LayoutParams).setMargins(
                        itemView.resources.getDimensionPixelSize(R.dimen.dimen_5), 0,
                        itemView.resources.getDimensionPixelSize(R.dimen.dimen_5), 0
                    )
                }

                // Only meal-plan entries are tinted, with the meal colour at 10% alpha; other
                // types keep the background of the freshly inflated chip.
                if (item.exploreType == ExploreEntryType.MEAL_PLANS.value) {
                    child.findViewById<Chip>(R.id.chip).apply {
                        chipBackgroundColor =
                            ColorStateList.valueOf(ConfigUtils.getMealColor().adjustAlpha(0.1f))
                    }
                }

                itemView.findViewById<FlexboxLayout>(R.id.flex).addView(child)
            }
        }
    }
}
