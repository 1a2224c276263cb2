package com.seltafen.fitness.ui.genericCells

import android.text.InputType
import com.seltafen.fitness.ui.cell.Cell

/**
 * A form row with a label (key) and a drop-down of spinnerList; value is the chosen item. When
 * textVisibility is set, a text field beside it holds spinnerTextValue.
 */
class UserInputCellSpinner(
    var key: String,
    var spinnerList: List<String>,
    var value: String? = null,
    var firestoreKey: String = "",
    selectedItem: String? = null,
    initialValue: String? = null
) : Cell {

    constructor(label: String, items: List<String>) : this(label, items, null)

    init {
        if (value == null) value = selectedItem ?: initialValue
    }

    var spinnerTextValue: String = ""
    var textVisibility: Boolean = false
    var textInputType: Int = InputType.TYPE_CLASS_NUMBER
    var showError: Boolean = false
    var lastCell: Boolean = false
}
