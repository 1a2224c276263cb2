/*
 * Registers a bind callback on a schedule detail header view holder: each bind, including payload
 * rebinds, runs a ScheduleHeaderItemBinder for that holder.
 */
package com.seltafen.fitness.explore.delegate

import com.seltafen.fitness.explore.cell.ScheduleDetailHeaderCell
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

internal object ScheduleHeaderBinder : (AdapterDelegateLayoutContainerViewHolder<ScheduleDetailHeaderCell>) -> Unit {

    override fun invoke(holder: AdapterDelegateLayoutContainerViewHolder<ScheduleDetailHeaderCell>) {
        holder.bind(ScheduleHeaderItemBinder(holder))
    }

}
