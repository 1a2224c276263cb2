/*
 * Fills the inherited measurement list screen with a two-delegate adapter and hides the layout's
 * own save button and prompt, because SaveTracksDelegate calls onSave from inside the list.
 * onGetTrackMeasurementListResponse swaps in the rows and toggles the empty text. onSave asks the
 * view model to store the current items and goes back only when it accepts them.
 */
package com.seltafen.fitness.ui.userprofile.trackMeasurement

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.view.delegate.trackmeasurement.SaveListener
import com.seltafen.fitness.modules.profile.view.delegate.trackmeasurement.SaveTracksDelegate
import com.seltafen.fitness.modules.profile.view.delegate.trackmeasurement.TrackMeasurementItemDelegate
import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractTrackMeasurementFragment
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Picks the measurements the user tracks; the list ends with its own save button.
 */
class TrackMeasurementFragment : AbstractTrackMeasurementFragment(), SaveListener {

    /**
     * Created with the fragment, so it outlives any one view and is reattached each time the view
     * is rebuilt.
     */
    private val adapter = ListDelegationAdapter<List<Cell>>(TrackMeasurementItemDelegate(), SaveTracksDelegate(this))

    override fun getLayoutRes(): Int = R.layout.fragment_measurement_target

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Cleared on every view creation, so a rebuilt view shows no rows until the list arrives.
        adapter.items = emptyList()
        view.findViewById<RecyclerView>(R.id.rvMeasurementTarget).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            // Qualified because, inside apply, the bare name adapter refers to the RecyclerView's
            // own property.
            adapter = this@TrackMeasurementFragment.adapter
        }
        view.findViewById<AppCompatButton>(R.id.btnSave).visibility = View.GONE
        view.findViewById<AppCompatTextView>(R.id.tvSetMeasurement).visibility = View.GONE
        view.findViewById<View>(R.id.header_layout).apply {
            findViewById<AppCompatImageView>(R.id.iv_back).apply {
                visibility = View.VISIBLE
                setOnClickListener { activity?.onBackPressed() }
            }
            findViewById<AppCompatTextView>(R.id.tv_title).apply {
                visibility = View.VISIBLE
                // The title comes from the ui module's R, not the app R imported above.
                text = getString(com.seltafen.fitness.ui.R.string.measurementsTitle)
            }
        }
    }

    override fun onGetTrackMeasurementListResponse(list: List<Cell>) {
        adapter.items = list
        adapter.notifyDataSetChanged()
        // INVISIBLE keeps the empty text's space in the layout. requireView throws if the view is
        // gone when the list arrives.
        requireView().findViewById<AppCompatTextView>(R.id.tvNoMeasurement).visibility =
            if (list.isEmpty()) View.VISIBLE else View.INVISIBLE
    }

    override fun onSave() {
        if (viewModel.onSavePriorityClick(adapter.items)) activity?.onBackPressed()
        else showToast(getString(R.string.atleast_one_measurement_required))
    }

    companion object {
        fun getInstance(): TrackMeasurementFragment = TrackMeasurementFragment()
    }
}
