/*
 * Shows the user's measurement targets in a vertical list and saves them through the view model.
 * When the base class calls viewInitialization, a local copy of the user data is started in
 * UserRepository, then the header, the list adapter and the click handlers are set up in that
 * order; onDetach clears the copy again. Each list delivered to onGetMeasurementTargetListResponse
 * replaces the adapter's items and decides whether the save button or an empty-state text is
 * shown. Saving hands the adapter's current items to viewModel.onSaveTargetClick and leaves the
 * screen only when that returns true.
 */
package com.seltafen.fitness.ui.userprofile.trackmeasurements

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractMeasurementTargetFragment
import com.seltafen.fitness.support.extension.hideKeyboard
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.userprofile.adapter.MeasurementTargetAdapter
import com.seltafen.fitness.ui.userprofile.trackMeasurement.TrackMeasurementFragment
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.util.AnalyticsUtils
import com.dgates.app.R

/**
 * Serves as its own cell click listener, passed to MeasurementTargetAdapter when the adapter is
 * created.
 */
class MeasurementTargetFragment : AbstractMeasurementTargetFragment(), FragmentNavigation,
    MeasurementTargetAdapter.CellClickListener {


    /**
     * Created in setAdapter with an empty list; the save handler reads its items, so it has to
     * exist before any save click.
     */
    lateinit var rvAdapter: MeasurementTargetAdapter

    companion object {
        /**
         * Gives the fragment an empty arguments Bundle, so arguments is non-null even though it
         * holds no keys.
         */
        fun getInstance(): MeasurementTargetFragment {
            return MeasurementTargetFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Paired with UserRepository.clearLocalCopy in onDetach, which ends this copy when the
        // fragment leaves its activity.
        UserRepository.initLocalCopy()
        // setupViews must run before setClickListener, because the back handler reads the lateinit
        // backButton assigned there; in the other order the access would throw
        // UninitializedPropertyAccessException.
        setupViews()
        setAdapter()
        setClickListener()
    }

    private fun setClickListener() {
        requireView().findViewById<AppCompatButton>(com.seltafen.fitness.R.id.btnSave).setOnClickListener {
            // The keyboard is hidden before the save is judged; the cast expects the host activity
            // to be a BaseActivity.
            activity?.let { activity -> (activity as BaseActivity<*>).hideKeyboard() }
            // Judged on the items currently in the adapter: true logs the update event and goes
            // back, false keeps the user on this screen and shows a short toast saying at least
            // one target is needed.
            if (viewModel.onSaveTargetClick(rvAdapter.items)) {
                AnalyticsUtils.logEvent("me_updated_measurement_targets")
                activity?.onBackPressed()
            } else {
                Toast.makeText(
                    activity, com.seltafen.fitness.R.string.atleast_one_target_required,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<AppCompatTextView>(com.seltafen.fitness.R.id.tvSetMeasurement).setOnClickListener {
            openTrackMeasurementFragment()
        }
    }

    private fun openTrackMeasurementFragment() {
        AnalyticsUtils.logEvent("me_click_measurements_to_track")
        // Opens TrackMeasurementFragment in the host activity's fl_content container.
        addFragments(
            activity as BaseActivity<*>,
            TrackMeasurementFragment.getInstance(),
            com.seltafen.fitness.R.id.fl_content, true, false, true, true
        )
    }

    private fun setAdapter() {
        // Starts with no rows; the real rows arrive later through
        // onGetMeasurementTargetListResponse.
        rvAdapter = MeasurementTargetAdapter(listOf(), this)
        requireView().findViewById<RecyclerView>(com.seltafen.fitness.R.id.rvMeasurementTarget)?.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(com.seltafen.fitness.R.id.rvMeasurementTarget)?.adapter = rvAdapter
    }

    private fun setupViews() {
        backButton = requireView().findViewById<View>(com.seltafen.fitness.R.id.header_layout)
            .findViewById<AppCompatImageView>(R.id.iv_back)
        headerText = requireView().findViewById<View>(com.seltafen.fitness.R.id.header_layout)
            .findViewById<AppCompatTextView>(R.id.tv_title)
        headerText.text = getString(com.seltafen.fitness.ui.R.string.measurementsGoalsTitle)

        backButton.visibility = View.VISIBLE
        headerText.visibility = View.VISIBLE
    }

    /**
     * Replaces every row at once and redraws the whole list with notifyDataSetChanged. For an
     * empty list the save button is GONE and the empty-state text visible; otherwise the button is
     * visible and the text INVISIBLE, so the text still keeps its space in the layout.
     */
    override fun onGetMeasurementTargetListResponse(list: List<Cell>) {
        rvAdapter.items = list
        rvAdapter.notifyDataSetChanged()

        if (list.isEmpty()) {
            requireView().findViewById<AppCompatButton>(com.seltafen.fitness.R.id.btnSave).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(com.seltafen.fitness.R.id.tvNoMeasurement).visibility= View.VISIBLE
        } else {
            requireView().findViewById<AppCompatButton>(com.seltafen.fitness.R.id.btnSave).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(com.seltafen.fitness.R.id.tvNoMeasurement).visibility= View.INVISIBLE
        }

        // Logged on every list delivered, so one opening of the screen can log it more than once.
        AnalyticsUtils.logEvent(
            "screen_view", hashMapOf(
                "screen_name" to "measurement_targets"
            )
        )
    }

    override fun getLayoutRes(): Int {
        return com.seltafen.fitness.R.layout.fragment_measurement_target
    }

    override fun onItemClick(selectedText: String, cell: Cell, position: Int) {
    }

    /**
     * The bottom navigation is hidden only when the host is a HomeActivity; onDetach shows it
     * again under the same check.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? HomeActivity)?.hideBottomNavigation()
    }

    override fun onDetach() {
        super.onDetach()
        UserRepository.clearLocalCopy()
        (activity as? HomeActivity)?.showBottomNavigation()
    }

    /**
     * Both are assigned in setupViews from views inside the header layout, and both must be set
     * before setClickListener uses backButton.
     */
    lateinit var headerText: AppCompatTextView
    lateinit var backButton: AppCompatImageView
}
