package com.seltafen.fitness.ui.genericCells

import android.text.InputType
import android.view.View
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.util.UnitUtils

/**
 * A form row: a label (key), an editable value with its hint and unit, and the key the value is
 * saved under.
 */
class UserInputCell(
    var key: String?,
    var value: String? = "",
    var valueHint: String? = "",
    var units: String = "",
    var unitType: UnitUtils.UnitMap? = null,
    var firestoreKey: String = "",
    var textInputType: Int = InputType.TYPE_CLASS_TEXT,
    optional: Boolean? = true,
    showSeparator: Boolean = true,
    val isProgressCell: Boolean = false,
    val isTwoPartInput: Boolean = false,
    var priority: Long? = null,
    decimalPlaces: Int = 2,
    val forceValidate: Boolean = false
) : Cell {

    /**
     * The body-fat calculator form: title, value, hint, unit text, unit type and keyboard type.
     */
    constructor(
        title: String?,
        value: String?,
        errorMessage: String?,
        type: String,
        cellSubtype: UnitUtils.UnitMap?,
        keyboardType: Int,
        animate: Boolean = false
    ) : this(title, value, errorMessage, type, cellSubtype, textInputType = keyboardType)

    /**
     * The custom meal form: placeHolder is the hint and helperText the unit shown after the value.
     */
    constructor(
        key: String?,
        value: String? = "",
        inputType: Int,
        placeHolder: String?,
        helperText: String,
        forceValidate: Boolean = false,
        isCalculationNeeded: Boolean = false,
        textAlignment: Int = View.TEXT_ALIGNMENT_INHERIT
    ) : this(key, value, placeHolder, helperText, textInputType = inputType, forceValidate = forceValidate)

    var isOptional: Boolean? = optional
    var hideSeparator: Boolean = !showSeparator
    var numberOfDecimals: Int = decimalPlaces
    var numberBeforeDecimals: Int = 0
    var isCalculateValueButtonVisible: Boolean = isTwoPartInput
    var showError: Boolean = false
    var etEnabled: Boolean = true
    var isLastElement: Boolean = false
    var isCellVisible: Boolean = true
    var bottomBorder: Boolean = true
}
