/*
 * Registers the delegates once in init and sets the given cells as the items. Header rows are
 * bound inline; inputs and spinners are bound by the shared form delegates.
 */
package com.seltafen.fitness.nutrition.adapters

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.CustomMealHeaderCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericDelegates.CellFormInputDelegate
import com.seltafen.fitness.ui.genericDelegates.CellFormInputSpinnerDelegate
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The custom food form: section headers, text inputs and spinners.
 */
class AddNewMealAdapter(
    cells: List<Cell>,
    cellClickListener: CellClickListener,
    formCellListener: FormCellListener
) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(
            adapterDelegateLayoutContainer<CustomMealHeaderCell, Cell>(R.layout.cell_header) {
                bind {
                    containerView.findViewById<AppCompatTextView>(R.id.tvTitle).text = item.title
                    containerView.findViewById<AppCompatTextView>(R.id.tvDesc).text = item.desc
                    // Visibility gets whether desc has text, together with the description view;
                    // the layout's duration view is passed false.
                    Visibility(item.desc.isNotEmpty(), containerView.findViewById<View>(R.id.tvDesc))
                    Visibility(false, containerView.findViewById<View>(R.id.tvDuration))
                }
            }
        )
            .addDelegate(CellFormInputDelegate(formCellListener))
            .addDelegate(CellFormInputSpinnerDelegate(cellClickListener::onItemClick, formCellListener = formCellListener))
        items = cells
    }

    interface CellClickListener {
        fun onItemClick(selectedText: String, cell: Cell, position: Int)
    }
}
