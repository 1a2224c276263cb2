/*
 * Builds a list adapter delegate that draws CheckInHeaderCell items in the shared check-in detail
 * layout, showing only its header part. On each bind it hides the detail, edit and top-connector
 * views, fills week, date and title from the cell's header model, and shows at most one of the due
 * or overdue labels based on the card status. A tap on the card reaches the listener only if the
 * card is clickable at tap time.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isGone
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.CheckInHeaderCell
import com.seltafen.fitness.modules.checkin.utils.CheckInState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.progress.adapter.DetailCellListener
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_check_in_detail.view.*

fun checkInHeaderDelegate(
    listener: DetailCellListener
) = adapterDelegateLayoutContainer<CheckInHeaderCell, Cell>(
    layout = R.layout.item_check_in_detail,
    on = { checkInData, _, _ -> checkInData is CheckInHeaderCell }) {

    bind {
        // When off, the bottom connector is INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        if (item.checkInHeaderModel.showBottomConnector) {
            itemView.view_progress_bottom.visibility = View.VISIBLE
        } else {
            itemView.view_progress_bottom.visibility = View.INVISIBLE
        }
        itemView.edit_checkin_iv.visibility = View.GONE
        itemView.view_progress_top.visibility = View.GONE
        itemView.cl_check_in_header.visibility = View.VISIBLE
        itemView.cl_check_details.visibility = View.GONE
        itemView.tv_week.text = item.checkInHeaderModel.week
        itemView.tv_date.text = item.checkInHeaderModel.date
        if (item.checkInHeaderModel.checkInCard.title.isNotEmpty()) {
            itemView.tv_check_in.visibility = View.VISIBLE
            itemView.tv_check_in.text = item.checkInHeaderModel.checkInCard.title
        } else {
            itemView.tv_check_in.visibility = View.GONE

        }
        // The due label needs status NEXT_ENTRY_DUE and the overdue label needs CURRENT_OVERDUE,
        // each with a non-empty subtitle; any other status or an empty subtitle hides both labels.
        if (item.checkInHeaderModel.checkInCard.status == CheckInState.NEXT_ENTRY_DUE && item.checkInHeaderModel.checkInCard.subTitle.isNotEmpty()) {
            itemView.tv_due_in.visibility = View.VISIBLE
            itemView.tv_overdue.visibility = View.GONE
            itemView.tv_due_in.text = item.checkInHeaderModel.checkInCard.subTitle
        } else if (item.checkInHeaderModel.checkInCard.status == CheckInState.CURRENT_OVERDUE && item.checkInHeaderModel.checkInCard.subTitle.isNotEmpty()) {
            itemView.tv_overdue.visibility = View.VISIBLE
            itemView.tv_due_in.visibility = View.GONE
            itemView.tv_overdue.text = item.checkInHeaderModel.checkInCard.subTitle
        } else {
            itemView.tv_due_in.visibility = View.GONE
            itemView.tv_overdue.visibility = View.GONE
        }

        itemView.cv_check_ic.setOnClickListener {
            if (item.checkInHeaderModel.checkInCard.clickable)
                listener.onCheckIn(item.checkInHeaderModel)
        }

        // Without a due/overdue label, give the header vertical margins
        if (itemView.tv_due_in.isGone && itemView.tv_overdue.isGone) {
            // The cast requires the header's parent to be a FrameLayout; toPx converts 10 to
            // pixels, so the top and bottom margins scale with screen density.
            val params =
                itemView.cl_check_in_header.layoutParams as FrameLayout.LayoutParams;
            params.setMargins(0, 10.toPx(), 0, 10.toPx());
            itemView.cl_check_in_header.layoutParams = params;
        }
    }
}
