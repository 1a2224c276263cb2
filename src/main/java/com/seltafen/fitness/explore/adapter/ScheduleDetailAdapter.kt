/*
 * Renders the detail screen of a program or meal schedule as one cell list: banner, title, made-by
 * row, meta lines, description, headers and day rows. Each row's layout is chosen by its cell type
 * among eight delegates. Four of them use the layout-container builder with a binder, while the
 * made-by, workout-day and meal-day delegates share one ScheduleDetailInteractionListener. Rows
 * are set only through updateItems.
 */
package com.seltafen.fitness.explore.adapter

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.seltafen.fitness.explore.cell.DetailImageBannerCell
import com.seltafen.fitness.explore.cell.DetailImageMetaCell
import com.seltafen.fitness.explore.cell.ScheduleDetailHeaderCell
import com.seltafen.fitness.explore.cell.ScheduleDetailMadeByCell
import com.seltafen.fitness.explore.cell.ScheduleMealInfoCell
import com.seltafen.fitness.explore.cell.ScheduleWorkoutInfoCell
import com.seltafen.fitness.explore.delegate.DetailDescriptionBinder
import com.seltafen.fitness.explore.delegate.DetailImageBannerHolderBinder
import com.seltafen.fitness.explore.delegate.DetailImageMetaHolderBinder
import com.seltafen.fitness.explore.delegate.ScheduleHeaderBinder
import com.seltafen.fitness.explore.delegate.detailTitleDelegate
import com.seltafen.fitness.explore.delegate.scheduleMadeByDelegate
import com.seltafen.fitness.explore.delegate.scheduleMealInfoDelegate
import com.seltafen.fitness.explore.delegate.scheduleWorkoutInfoDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * Program and meal schedule details: banner, title, meta lines, description, then the weeks.
 */
class ScheduleDetailAdapter(listener: ScheduleDetailInteractionListener) :
    ListDelegationAdapter<List<Cell>>() {

    init {
        // Title rows use detailTitleDelegate(true), as the meal plan screen does, while the
        // explore grid calls it with no argument.
        delegatesManager.addDelegate(
            adapterDelegateLayoutContainer<DetailImageBannerCell, Cell>(
                R.layout.item_detail_image_banner, block = DetailImageBannerHolderBinder
            )
        )
            .addDelegate(detailTitleDelegate(true))
            .addDelegate(scheduleMadeByDelegate(listener))
            .addDelegate(
                adapterDelegateLayoutContainer<DetailImageMetaCell, Cell>(
                    R.layout.item_detail_image_meta, block = DetailImageMetaHolderBinder
                )
            )
            .addDelegate(
                adapterDelegateLayoutContainer<DetailDescriptionCell, Cell>(
                    R.layout.item_detail_description, block = DetailDescriptionBinder
                )
            )
            .addDelegate(
                adapterDelegateLayoutContainer<ScheduleDetailHeaderCell, Cell>(
                    R.layout.item_schedule_detail_header, block = ScheduleHeaderBinder
                )
            )
            .addDelegate(scheduleWorkoutInfoDelegate(listener))
            .addDelegate(scheduleMealInfoDelegate(listener))
        // Empty until updateItems is called.
        items = emptyList()
    }

    /**
     * Swaps in the caller's list as it is and redraws all rows; because there is no diff, single
     * changes get no per-row animation.
     */
    fun updateItems(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * onWorkoutClicked gets a day's ScheduleWorkoutInfoCell, whose scheduleWorkout also holds that
     * day's other workouts; onMealClicked gets a ScheduleMealInfoCell; onMadeByClicked gets the
     * cell wrapping the ExploreMadeBy.
     */
    interface ScheduleDetailInteractionListener {
        fun onWorkoutClicked(cell: ScheduleWorkoutInfoCell)
        fun onMealClicked(cell: ScheduleMealInfoCell)
        fun onMadeByClicked(cell: ScheduleDetailMadeByCell)
    }
}
