/*
 * Builds the adapter delegate for one check-in detail row. The row hides its header and shows the
 * week and a reformatted date. It also shows a horizontal strip of the photos that have data and a
 * grid of the positive measurements. Each view holder creates its layout managers and child
 * adapters once and reuses them on every bind. Both child lists are sized from one image width,
 * which is the screen width minus fixed margins, split over SPAN_COUNT columns. Binding may also
 * scroll the photo strip to the child position stored in HomeActivity and tell the listener when
 * the final row is bound.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.CheckInDetailCell
import com.seltafen.fitness.modules.checkin.delegate.CheckInMeasurementCell
import com.seltafen.fitness.modules.checkin.delegate.CheckInPhotoCell
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.CheckInPhotosAdapter
import com.seltafen.fitness.ui.checkin.adapter.MeasurementGridAdapter
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.adapter.DetailCellListener
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_check_in_detail.view.*

fun checkInDetailDelegate(listener: DetailCellListener): AdapterDelegate<List<Cell>> {
    // Number of items in the list, used to detect when the last item is bound
    var count = 0
    // The type check runs before binding and refreshes count from the list it is given, so the
    // last-row test in bind uses the most recent list size.
    return adapterDelegateLayoutContainer<CheckInDetailCell, Cell>(
        R.layout.item_check_in_detail,
        { model, items, _ ->
            count = items.size
            model is CheckInDetailCell
        }
    ) {
        // This is computed once per view holder. If the fragment has no activity, the width falls
        // back to 200 pixels.
        val imageWidth = calculateImageWidth(listener.getFragment().activity)
        val photoAdapterManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        val photosAdapter =
            CheckInPhotosAdapter(CheckInImageSource.CHECK_IN_DETAILS, listener, imageWidth, 5)
        val measurementAdapterManager =
            GridLayoutManager(itemView.context, SPAN_COUNT)
        val measurementAdapter = MeasurementGridAdapter(imageWidth)
        bind {
            itemView.apply {
                cl_check_in_header.visibility = View.GONE
                cl_check_details.visibility = View.VISIBLE
                view_progress_top.toggleVisibility(item.checkInDetail.showTopConnector, View.INVISIBLE)
                view_progress_bottom.toggleVisibility(
                    item.checkInDetail.showBottomConnector,
                    View.INVISIBLE
                )
                tv_week.text = item.checkInDetail.week
                tv_date.text =
                    DateHelper.formatDate("dd MMM yyyy", "EEE, dd MMM yyyy", item.checkInDetail.date)
                rv_images.layoutManager = photoAdapterManager
                rv_images.adapter = photosAdapter
                // Photos without photoData are dropped, and each kept cell carries this row's
                // adapterPosition.
                val photos = mutableListOf<CheckInPhotoCell>()
                item.checkInDetail.photos.forEach { photoModel ->
                    if (photoModel.photoData != null) photos.add(
                        CheckInPhotoCell(
                            photoModel,
                            adapterPosition
                        )
                    )
                }
                // When no photo has data, the strip is hidden and setData is not called.
                if (photos.isEmpty()) {
                    rv_images.visibility = View.GONE
                } else {
                    rv_images.visibility = View.VISIBLE
                    photosAdapter.setData(photos)
                }

                // Only the row at the stored parent position schedules a scroll, and the scroll
                // waits for the strip's next layout.
                if (HomeActivity.currentParentPosition == adapterPosition) {
                    scrollToPosition(this)
                }

                rv_values.layoutManager = measurementAdapterManager
                rv_values.adapter = measurementAdapter
                val data = mutableListOf<CheckInMeasurementCell>()
                // A null value counts as 0.0, so null, zero and negative measurements are left out
                // of the grid.
                item.checkInDetail.measurementValues.forEach { measurement ->
                    if ((measurement.value ?: 0.0) > 0) {
                        data.add(CheckInMeasurementCell(measurement))
                    }
                }
                measurementAdapter.setData(data)

                // Editable check-ins show the edit icon and send taps to onEditCheckIn. All others
                // show an arrow and send taps to onCheckInDetailClick.
                if (item.checkInDetail.canEdit) {
                    edit_checkin_iv.setImageDrawable(context.resources.getDrawable(com.seltafen.fitness.ui.R.drawable.ic_edit_black_base))
                    viewEditCheckin.setSafeOnClickListener {
                        listener.onEditCheckIn(item)
                    }
                } else {
                    edit_checkin_iv.setImageDrawable(context.resources.getDrawable(com.seltafen.fitness.ui.R.drawable.arrow_right))
                    viewEditCheckin.setSafeOnClickListener {
                        listener.onCheckInDetailClick(item)
                    }
                }
                // This fires on every bind of the final row, including rebinds after the row
                // scrolls back into view.
                if (adapterPosition == count - 1) listener.onLastItemLoaded(item)
            }
        }

    }
}

const val RECYCLER_VIEW_SPACING = 32F
const val SPACING_BETWEEN_2_VIEWS = 16F
const val SPAN_COUNT = 3


/**
 * Example: with a 1080-pixel display where dipToPixels returns 96 for 32 and 48 for 16, the width
 * is (1080 - 192 - 96) / 3 = 264 pixels.
 */
private fun calculateImageWidth(context: Activity?):Int{
    var width = 200
    if (context != null) {
        val displayMetrics = DisplayMetrics()
        context.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        width =
            (displayMetrics.widthPixels - (context.dipToPixels(RECYCLER_VIEW_SPACING) * 2) - 2 * (
                    context.dipToPixels(SPACING_BETWEEN_2_VIEWS))) / SPAN_COUNT
    }
    return width
}



/**
 * Attaches a one-shot layout listener to the photo strip so that the scroll is decided only once
 * the strip has laid out its children.
 */
fun scrollToPosition(itemView: View) {
    itemView.rv_images.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // The listener removes itself first, so later layouts of the same strip don't trigger
            // another scroll.
            itemView.rv_images.removeOnLayoutChangeListener(this)
            val layoutManager = itemView.rv_images.layoutManager
            val viewAtPosition = layoutManager?.findViewByPosition(HomeActivity.currentChildPosition)

            // A scroll is requested when findViewByPosition finds no view for the stored child
            // position, or when isViewPartiallyVisible returns true with these flags.
            if (viewAtPosition == null || layoutManager?.isViewPartiallyVisible(
                    viewAtPosition, false, true
                ) == true
            ) {
                // The scroll is posted rather than called directly because this callback runs
                // during a layout pass.
                itemView.rv_images.post {
                    layoutManager?.scrollToPosition(HomeActivity.currentChildPosition)
                }
            }
        }
    })
}
