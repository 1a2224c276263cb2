/*
 * Shows the options of one onboarding step as BMR tiles in a vertical RecyclerView, lets the user
 * press one, and saves the pressed options through the view model before telling the host activity
 * to advance. The cell list is shared with the adapter, so handlers change a cell's buttonClicked
 * in place and then notify the adapter. After each change the host activity, cast to
 * OnDataSelected, is told whether any tile is pressed. viewInitialization must run before any
 * other member, because it assigns tileData, which setData and saveDataToFirestore read.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.cell.BmrTileCell
import com.seltafen.fitness.modules.profile.onboarding.cell.TileAddCell
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataUpdated
import com.seltafen.fitness.modules.profile.onboarding.model.layoutModels.BmrModel
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractBmrTileFragment
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.helper.KeyboardVisibilityDetector
import com.seltafen.fitness.ui.helper.KeyboardVisibilityListener
import com.seltafen.fitness.ui.onboarding.adapter.BmrTileAdapter
import com.seltafen.repository.data.BmrOptions

class BmrTileFragment : AbstractBmrTileFragment(), BmrTileAdapter.ItemButtonClick,
    KeyboardVisibilityListener {

    lateinit var rvAdapter: BmrTileAdapter
    private var currentTilePos = 0
    lateinit var tileData: OnBoardingViewModel.BmrDataModel
    private var currentFragmentIndex: Int? = 0
    /**
     * Kept across view recreation, since setData only fills it while it is empty, so pressed
     * states survive the view being rebuilt.
     */
    val list = mutableListOf<Cell>()
    /**
     * Reused buffer that saveDataToFirestore clears before each save.
     */
    private var value: MutableList<BmrOptions> = mutableListOf()

    companion object {
        // The argument keys written here must match those read in viewInitialization and
        // finalizeKeyboardState.
        fun newInstance(
            currentFragmentIndex: Int,
            isSkipping: Boolean = false
        ): BmrTileFragment {

            val fragment = BmrTileFragment()
            val args = Bundle()
            args.putInt("currentFragmentIndex", currentFragmentIndex)
            args.putBoolean("is_skipping", isSkipping)
            fragment.arguments = args

            return fragment
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.bmr_tile_fragment
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Lets onKeyboardVisibilityChanged reset the trailing add cell when the keyboard closes.
        activity?.let { KeyboardVisibilityDetector.setKeyboardVisibilityListener(it, this) }
        currentFragmentIndex = arguments?.getInt("currentFragmentIndex", 0)
        // tileData must be set here, before setData runs, because it is lateinit.
        if (currentFragmentIndex != null) tileData = getData(currentFragmentIndex!!)
        (activity as OnDataSelected).onDataSelected(false)
        setData()
        checkIsDataSelected()

        finalizeKeyboardState()
    }

    private fun finalizeKeyboardState() {
        // Hide the keyboard unless this step was reached by skipping; the flag is consumed once.
        val isSkipping = arguments?.getBoolean("is_skipping", false) ?: false
        arguments?.remove("is_skipping")

        if (!isSkipping) {
            KeyboardUtil.alwaysHideKeyboard(activity)
        }
    }

    private fun setData() {
        if (list.isEmpty()) {
            tileData.optionsList?.let { list ->
                for (index in list.indices) {
                    // An option starts pressed only if its id equals the id of the first saved
                    // value; later saved values are never compared.
                    list.getOrNull(index)?.let { model ->
                        this.list.add(
                            BmrTileCell(
                                model = BmrModel(
                                    model.text,
                                    isSelected = tileData.valueList?.getOrNull(
                                        0
                                    )?.id == (model).id,
                                    option = model
                                ),
                                buttonClicked = tileData.valueList?.getOrNull(0)?.id == (model).id,
                                true
                            )
                        )
                    }
                }
            }
        }
        rvAdapter = BmrTileAdapter(
            list,
            this
        )
        requireView().findViewById<RecyclerView>(R.id.rvTile).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvTile).adapter = rvAdapter

        requireView().findViewById<AppCompatTextView>(R.id.tvHeader).text = (tileData.title)
    }

    private fun checkIsDataSelected() {
        // Reports true at the first pressed tile and stops. Each unpressed cell before it reports
        // false, so [unpressed, pressed] sends false then true.
        list.forEachIndexed { _, cell ->
            if (cell is BmrTileCell && cell.buttonClicked) {
                (activity as OnDataSelected).onDataSelected(true)
                // Non-local return, allowed because forEachIndexed is inline, which ends
                // checkIsDataSelected itself.
                return
            } else (activity as OnDataSelected).onDataSelected(false)
        }
    }

    override fun onItemClick(position: Int, isUserAdded: Boolean) {
        list.forEachIndexed { index, cell ->
            if (cell is BmrTileCell) {
                // Single choice: pressing position 2 sets only cell 2 and clears every other tile.
                cell.buttonClicked = index == position
            }
        }
        rvAdapter.updateArray(list)
        checkIsDataSelected()
    }

    override fun onCurrentTileSelected(pos: Int) {
        currentTilePos = pos
        (list[currentTilePos] as BmrTileCell).buttonClicked =
            !(list[currentTilePos] as BmrTileCell).buttonClicked
        rvAdapter.notifyItemChanged(currentTilePos)
    }

    override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean) {
        // When the keyboard hides, a trailing TileAddCell is unselected and its row is redrawn.
        if (!keyboardVisible && list.isNotEmpty() && list.last() is TileAddCell) {
            ((list.last() as TileAddCell).isSelected) = false
            rvAdapter.notifyItemChanged(list.size.minus(1))
        }
    }

    fun saveDataToFirestore() {
        // save data to firestore with corresponding id
        value.clear()
        for (index in list.indices) {
            // Cell index i is mapped to option i, which assumes setData added exactly one cell per
            // option in order. For example, a pressed cell at index 1 saves optionsList[1].
            if (list[index] is BmrTileCell && (list[index] as BmrTileCell).buttonClicked) {
                tileData.optionsList?.get(index)?.let {
                    value.add(
                        it
                    )
                }
            }
        }

        // An empty selection only shows a toast; the save and startNext below still run.
        if (value.isEmpty()) {
            val string = getString(R.string.please_enter_something)
            showToast(string)
        }
        // The ArrayList copy keeps the next clear of value from changing the list passed to the
        // view model.
        viewModel.saveOnboardingBMRValuesToFirestore(
            tileData.id,
            ArrayList(value)
        )
        // Tells the host, cast to OnDataUpdated, that this step's data was saved.
        startNext()
    }

    private fun startNext() {
        (activity as OnDataUpdated).setOnDataUpdated()
    }

}
