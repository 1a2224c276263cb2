/*
 * Lets the user pick a unit system and, inside a system's list, single unit values. The current
 * selection is read from UnitUtils when the fragment is created. Choosing a different system
 * stores it, posts a ReloadData event, refreshes the unit map, fetches the list for the new system
 * and passes the choice to setUserSelectedUnitOnFirebase. Choosing a single value writes it to
 * UserRepository and to the custom unit map. While the host is a HomeActivity its bottom
 * navigation is hidden, and onDetach clears UserRepository's local copy.
 */
package com.seltafen.fitness.ui.userprofile.unitsystem

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.cell.unitsystem.UnitValueSpinnerCell
import com.seltafen.fitness.modules.profile.enums.UnitSystemEnum
import com.seltafen.fitness.modules.profile.utils.UserProfileUtils
import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractUnitSystemFragment
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.ReloadData
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.userprofile.adapter.UnitSystemAdapter
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.util.ConfigUtils
import com.seltafen.repository.util.UnitUtils
import com.dgates.app.R

class UnitSystemFragment : AbstractUnitSystemFragment(), UnitSystemAdapter.CellListener {

    /**
     * Read once at construction. After that only onItemSelected changes it, and it keeps an update
     * from running again for the system already chosen.
     */
    var selectedItem: String = UnitUtils.getSelectedUnitMeasure()
    lateinit var rvAdapter: UnitSystemAdapter
    override fun getLayoutRes(): Int {
        return com.seltafen.fitness.R.layout.fragment_unit_system
    }

    /**
     * setupViews runs first because setClickListener uses the lateinit btBack assigned there.
     */
    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        setupViews()
        setClickListener()
    }

    private fun setupViews() {
        btBack =
            requireView().findViewById<View>(com.seltafen.fitness.R.id.headerLayout)
                .findViewById<AppCompatImageView>(R.id.iv_back)
        headerText =
            requireView().findViewById<View>(com.seltafen.fitness.R.id.headerLayout)
                .findViewById<AppCompatTextView>(R.id.tv_title)
        headerText.text = getString(com.seltafen.fitness.R.string.unitSystem)

        btBack.visibility = View.VISIBLE
        headerText.visibility = View.VISIBLE
    }

    private fun setClickListener() {
        btBack.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * The display text is first mapped to a unit value. Only the METRIC, IMPERIAL_US, IMPERIAL_UK
     * and CUSTOM values cause a change, and only when the value differs from selectedItem. For
     * example, with selectedItem at METRIC, picking the imperial UK text sets IMPERIAL_UK and runs
     * updateData once; picking the metric text again, or any text that maps to some other value,
     * does nothing.
     */
    override fun onItemSelected(selectedText: String) {
        val unitValue = UserProfileUtils.getUnitForSelectedDisplayText(selectedText)

        if (unitValue == UnitSystemEnum.METRIC.value && selectedItem != UnitSystemEnum.METRIC.value) {
            selectedItem = UnitSystemEnum.METRIC.value
            updateData(selectedItem)
        } else if (unitValue == UnitSystemEnum.IMPERIAL_US.value && selectedItem != UnitSystemEnum.IMPERIAL_US.value) {
            selectedItem = UnitSystemEnum.IMPERIAL_US.value
            updateData(selectedItem)
        } else if (unitValue == UnitSystemEnum.IMPERIAL_UK.value && selectedItem != UnitSystemEnum.IMPERIAL_UK.value) {
            selectedItem = UnitSystemEnum.IMPERIAL_UK.value
            updateData(selectedItem)
        } else if (unitValue == UnitSystemEnum.CUSTOM.value && selectedItem != UnitSystemEnum.CUSTOM.value) {
            selectedItem = UnitSystemEnum.CUSTOM.value
            updateData(selectedItem)
        }
    }

    override fun onValueSelected(
        selectedText: Pair<String, String>,
        valueCell: UnitValueSpinnerCell
    ) {
        // The second element of the pair is stored under the cell's firebaseUnitKey, and the whole
        // pair goes to the custom unit map under the same key.
        UserRepository.updateUserUnitDetails(
            valueCell.firebaseUnitKey,
            selectedText.second
        )
        ConfigUtils.updateCustomUnitMap(
            selectedText,
            valueCell.firebaseUnitKey
        )
    }

    /**
     * The parameter shadows the field of the same name; onItemSelected passes the field's new
     * value.
     */
    private fun updateData(selectedItem: String) {
        // The new measure is stored first, so the event, the unit map refresh and the fetch that
        // follow all run after it is saved.
        UnitUtils.setSelectedUnitMeasure(selectedItem)
        FitnessEventBus.postEvent(ReloadData())
        ConfigUtils.updateUnitMap()
        fetchUnitSystemData(selectedItem)
        setUserSelectedUnitOnFirebase(selectedItem)
    }

    override fun setListData(list: List<Cell>) {
        // A new adapter and layout manager are set on every call, so each list fully replaces the
        // one before it instead of updating rows in place.
        rvAdapter = UnitSystemAdapter(list, this)
        requireView().findViewById<RecyclerView>(com.seltafen.fitness.R.id.rvUnitSystem)?.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(com.seltafen.fitness.R.id.rvUnitSystem)?.adapter = rvAdapter
    }


    lateinit var headerText: AppCompatTextView
    lateinit var btBack: AppCompatImageView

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
        // Clears the user's local copy in UserRepository whenever this screen is detached.
        UserRepository.clearLocalCopy()
        (activity as? HomeActivity)?.showBottomNavigation()
    }

}
