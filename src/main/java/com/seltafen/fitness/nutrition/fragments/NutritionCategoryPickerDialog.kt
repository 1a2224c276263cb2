/*
 * Bottom sheet that lists meal categories from NutritionDayViewModel and, when one is picked,
 * closes itself and opens NutritionCategoryActivity for it. The bundle the caller passes to
 * instance is forwarded as the activity's extras, with the picked category key added under "tag".
 */
package com.seltafen.fitness.nutrition.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.CategoryPickCell
import com.seltafen.fitness.nutrition.activities.NutritionCategoryActivity
import com.seltafen.fitness.nutrition.adapters.CategoryPickerAdapter
import com.seltafen.fitness.nutrition.vms.NutritionDayViewModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject

class NutritionCategoryPickerDialog : BottomSheetDialogFragment(), OnCellSelectListener {
    val viewModel: NutritionDayViewModel by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_category_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets a tap outside the sheet or the back key close it, alongside the close icon.
        isCancelable = true
        val adapter = CategoryPickerAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
        // The category cells are assigned once when the view is created and are not observed for
        // later changes.
        adapter.cells = viewModel.mealCategoryCells()

        requireView().findViewById<AppCompatImageView>(R.id.icClose).setOnClickListener {
            dialog?.dismiss()
        }
    }

    override fun onCellSelected(cell: Cell) {
        // The sheet is dismissed before the activity starts, so it is not left open behind the new
        // screen.
        dialog?.dismiss()
        val intent = Intent(activity, NutritionCategoryActivity::class.java)
        // With null arguments no extras are sent, not even the tag. The cast assumes the adapter
        // only delivers CategoryPickCell; any other cell type would throw ClassCastException.
        arguments?.let {
            it.putString("tag", (cell as CategoryPickCell).key)
            intent.putExtras(it)
        }
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    companion object {
        /**
         * Stores the caller's bundle as the arguments unchanged; onCellSelected later adds the tag
         * key to it and forwards it.
         */
        fun instance(bundle: Bundle): NutritionCategoryPickerDialog {
            val instance = NutritionCategoryPickerDialog()
            instance.arguments = bundle
            return instance
        }
    }
}
