package com.seltafen.fitness.ui.progress.adapter

import android.view.View
import com.seltafen.fitness.modules.checkin.delegate.CheckInDetailCell
import com.seltafen.fitness.modules.checkin.models.CheckInDetailModel
import com.seltafen.fitness.modules.checkin.models.CheckInHeaderModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment

/**
 * Events of the check-in timeline and photo strips.
 */
interface DetailCellListener {
    fun getFragment(): BaseFragment<*>
    fun onCellClicked(position: Int, parentPosition: Int, view: View)
    fun onImageLoadCompleted()
    fun onLastItemLoaded(cell: Cell)
    fun onCellEditClicked(checkInModel: CheckInDetailModel) {}
    fun onCheckIn(checkInModel: CheckInHeaderModel) {}

    /** Opens an editable check-in. */
    fun onEditCheckIn(cell: CheckInDetailCell) = onCellEditClicked(cell.checkInDetail)

    /** Opens a check-in that can only be viewed. */
    fun onCheckInDetailClick(cell: CheckInDetailCell) = onCellEditClicked(cell.checkInDetail)
}
