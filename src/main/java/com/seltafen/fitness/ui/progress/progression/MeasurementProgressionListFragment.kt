/*
 * Lists measurement progression cells under a header whose add icon depends on the current user's
 * plan state. setupView works out that permission once and passes the same flag to the adapter,
 * which takes it for deciding whether rows offer an add action. The base class delivers cells
 * through onMeasurementValue. Tapping a tile opens a detail fragment given the view model's full
 * cell list and the tapped measurement's name. The header icon and a row's add action both open
 * AddMeasurementFragment, without a key and with that row's firestoreKey respectively.
 */
package com.seltafen.fitness.ui.progress.progression

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.adapter.MeasurementProgressionAdapter
import com.seltafen.fitness.modules.progress.cell.ProgressionMeasurementCell
import com.seltafen.fitness.modules.progress.model.ProgressionMeasurementModel
import com.seltafen.fitness.modules.progress.view.AbstractMeasurementProgressionListFragment
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.checkin.view.AddMeasurementFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PlanState

import java.io.Serializable

class MeasurementProgressionListFragment : AbstractMeasurementProgressionListFragment(),
    FragmentNavigation {

    /**
     * Created in setupMeasurementRecyclerView; onMeasurementValue skips setData while it is still
     * null.
     */
    var mMeasurementAdapter: MeasurementProgressionAdapter? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_measurement_progression
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.hideBottomNavigation()
        setupView()
        setupListener()
    }

    private fun setupListener() {
        // Header views are looked up inside header_layout, so these ids resolve within that
        // header.
        requireView().findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatImageView>(R.id.iv_back).setSafeOnClickListener {
                activity?.onBackPressed()
            }
        requireView().findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatImageView>(R.id.iv_end).setSafeOnClickListener {
                // No key is passed, so the add screen opens with a null key.
                openAddMeasurement()
            }
    }

    private fun setupView() {
        requireView().findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatTextView>(R.id.tv_title).isVisible = true
        requireView().findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatImageView>(R.id.iv_back).isVisible = true
        // This is overridden by the Visibility call below, so the plan check decides the final
        // state of the end icon.
        requireView().findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatImageView>(R.id.iv_end).isVisible = true
        // Only Activated or InGrace count. A null user gives null, which equals neither state, so
        // the flag is false.
        val isMenuAllow =
            UserRepository.getCurrentUser()?.planState() == PlanState.Activated ||
                    UserRepository.getCurrentUser()?.planState() == PlanState.InGrace
        Visibility(
            isMenuAllow,
            requireView().findViewById<View>(R.id.header_layout)
                .findViewById<AppCompatImageView>(R.id.iv_end)
        )
        requireView().findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatImageView>(R.id.iv_end).setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(), R.drawable.ic_progress_add
                )
            )
        requireView().findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatTextView>(R.id.tv_title)
            .text = getString(R.string.measurementsTitle)
        // The same flag goes to the adapter, so the header icon and the per-row add action follow
        // one plan check.
        setupMeasurementRecyclerView(isMenuAllow)
    }

    private fun setupMeasurementRecyclerView(addMeasurementAllow: Boolean) {
        requireView().findViewById<RecyclerView>(R.id.rv_measurements).apply {
            layoutManager =
                LinearLayoutManager(this.context)

            mMeasurementAdapter = MeasurementProgressionAdapter(object :
                MeasurementProgressionAdapter.MeasurementInteractionListener {
                override fun onTileClicked(value: ProgressionMeasurementCell) {
                    openMeasurementDetail(value)
                }

                override fun onAddClicked(value: ProgressionMeasurementCell) {
                    // Passes the row's firestoreKey, so the add screen opens for this specific
                    // measurement and not with a null key.
                    openAddMeasurement(value.measurement.firestoreKey)
                }
            }, addMeasurementAllow)
            adapter = mMeasurementAdapter
        }
    }

    /**
     * Only forwards the list. Unlike the exercise list, this fragment has no empty layout to
     * toggle.
     */
    override fun onMeasurementValue(measurements: List<ProgressionMeasurementCell>) {
        mMeasurementAdapter?.setData(
            measurements
        )
    }

    private fun openMeasurementDetail(measurement: ProgressionMeasurementCell) {
        activity?.let {
            // Passes the view model's whole mMeasurementCellList along with the tapped
            // measurement's name, so the detail screen gets every cell plus the name of the
            // selected one.
            addFragments(
                it as BaseActivity<*>,
                MeasurementProgressionDetailFragment.newInstance(
                    viewModel.mMeasurementCellList, measurement.measurement.name
                ),
                R.id.fl_content,
                addToBackStack = true,
                addFragment = true,
                animation = true
            )
        }
    }

    private fun openAddMeasurement(key: String? = null) {
        // Unlike openMeasurementDetail there is no null check on activity here; the fragment must
        // be attached to a BaseActivity, or the cast throws.
        addFragments(
            activity as BaseActivity<*>,
            AddMeasurementFragment.newInstance(key),
            R.id.fl_content,
            addToBackStack = true,
            addFragment = true,
            animation = true
        )
    }

    companion object {
        private const val MEASUREMENTS = "measurements"

        /**
         * The list is turned into an array and stored as Serializable under the literal
         * "measurements", the same string as MEASUREMENTS.
         */
        fun newInstance(measurementList: List<ProgressionMeasurementModel?>): MeasurementProgressionListFragment {
            val fragment = MeasurementProgressionListFragment()
            val bundle = Bundle()
            bundle.putSerializable(
                "measurements",
                measurementList.toTypedArray() as Serializable?
            )
            fragment.arguments = bundle
            return fragment
        }
    }
}
