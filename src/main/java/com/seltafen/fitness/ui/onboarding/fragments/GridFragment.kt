/*
 * Shows one onboarding step as a grid of tiles where at most one tile is selected at a time.
 * viewInitialization builds the adapter and layout manager first, then reads the step index from
 * the arguments and passes it to getData. The overridden sendData keeps the step, sets the header,
 * column count and cells. Clicks move the selected flag between items of that stored step and
 * redraw the changed rows, and onDestroy clears every flag.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.cell.GridItemCell
import com.seltafen.fitness.modules.profile.onboarding.model.OnBoardingResponse
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractGridFragment
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.onboarding.adapter.RecyclerGridAdapter

@Deprecated(message = "Not in use")
class GridFragment : AbstractGridFragment(),
    RecyclerGridAdapter.OnGridItemClick {

    private lateinit var rvAdapter: RecyclerGridAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var response: OnBoardingResponse.Steps
    /**
     * Index of the currently selected tile; -1 means nothing has been picked yet.
     */
    private var oldPos = -1
    private var newPos = -1
    private var currentFragmentIndex: Int? = 0

    override fun getLayoutRes(): Int = R.layout.grid_fragment

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Must run before any sendData call, since sendData uses the lateinit adapter and layout
        // manager.
        setAdapter()
        currentFragmentIndex = arguments?.getInt("currentFragmentIndex", 0)
        currentFragmentIndex?.let { getData(it) }
    }

    override fun sendData(response: OnBoardingResponse.Steps) {
        this.response = response
        val gridItemCells: MutableList<Cell> = ArrayList()
        for (i in 0 until response.tileData.items.size) {
            gridItemCells.add(GridItemCell(response.tileData.items[i]))
        }
        val tvHeader = view!!.findViewById<TextView>(R.id.tvGridHeader)
        tvHeader.text = response.title
        // Replaces the placeholder span of 1, so a value of 3 lays out three tiles per row.
        gridLayoutManager.spanCount = response.noOfItemInARow
        rvAdapter.setData(gridItemCells)
        rvAdapter.notifyDataSetChanged()
    }

    private fun setAdapter() {
        rvAdapter = RecyclerGridAdapter(this)
        gridLayoutManager = GridLayoutManager(activity, 1, RecyclerView.VERTICAL, false)
        val rvGrid = view!!.findViewById<RecyclerView>(R.id.rvGrid)
        rvGrid?.layoutManager = gridLayoutManager
        rvGrid?.adapter = rvAdapter
    }

    override fun onGridItemClick(pos: Int) {
        // Example: tapping 2 then 5 clears item 2, sets item 5, redraws rows 2 and 5, and leaves
        // oldPos at 5. Tapping the selected tile again clears then sets it, so it stays selected.
        if (oldPos == -1) {
            oldPos = pos
            newPos = oldPos
            response.tileData.items[newPos].setSelected(true)
            rvAdapter.notifyItemChanged(newPos)
        } else {
            newPos = pos
            response.tileData.items[oldPos].setSelected(false)
            response.tileData.items[newPos].setSelected(true)
            rvAdapter.notifyItemChanged(oldPos)
            rvAdapter.notifyItemChanged(newPos)
            oldPos = newPos
        }
    }

    override fun onDestroy() {
        // sendData may never have run, so response can still be unset here.
        if (::response.isInitialized) {
            for (i in 0 until response.tileData.items.size) {
                response.tileData.items[i].setSelected(false)
            }
        }
        super.onDestroy()
    }

    companion object {
        fun newInstance(currentFragmentIndex: Int): GridFragment {
            val bundle = Bundle()
            // This key must match the one viewInitialization reads.
            bundle.putInt("currentFragmentIndex", currentFragmentIndex)
            val fragment = GridFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
