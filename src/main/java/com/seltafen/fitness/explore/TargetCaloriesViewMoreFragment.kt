/*
 * Shows a bottom sheet with a title and a scrollable description about target calories. onCreate
 * sets the custom sheet theme, onCreateView inflates the layout, and onViewCreated fills both text
 * views by passing a key and a string resource to keyToString.
 */
package com.seltafen.fitness.explore

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class TargetCaloriesViewMoreFragment : BottomSheetDialogFragment() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the dialog is created, or the theme would not apply to
        // the sheet.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.dialog_target_calories_view_more, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isCancelable = true

        // Giving the description a ScrollingMovementMethod lets long text scroll inside its view.
        requireView().findViewById<AppCompatTextView>(R.id.tvDescription).movementMethod =
            ScrollingMovementMethod()
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text =
            activity?.let { it.keyToString("targetCalsMoreInfoTitle", R.string.targetCalsMoreInfoTitle) }

        requireView().findViewById<AppCompatTextView>(R.id.tvDescription).text =
            activity?.let { it.keyToString("targetCalsMoreInfoDescription", R.string.targetCalsMoreInfoDescription) }

    }

}
