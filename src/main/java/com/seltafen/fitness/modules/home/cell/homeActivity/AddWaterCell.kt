package com.seltafen.fitness.modules.home.cell.homeActivity

import android.text.InputType
import com.seltafen.fitness.ui.cell.Cell

/**
 * A row of the water forms: key names the field ("Time", "Water Intake", ...), title is its label
 * and value the entered text. hasEdit shows an edit field instead of plain text.
 */
class AddWaterCell(
    val key: String,
    val title: String,
    var value: String?,
    val hint: String = "",
    val units: String = "",
    val inputType: Int = InputType.TYPE_CLASS_TEXT,
    val etEnabled: Boolean = true,
    val hasEdit: Boolean = true,
    val isEditIcon: Boolean = false
) : Cell {

    /**
     * The form of one logged entry: hint names the field, text is its value and value the hint.
     */
    constructor(
        hint: String,
        title: String,
        text: String?,
        value: String?,
        inputType: Int,
        suffix: String? = null,
        showDeleteIcon: Boolean = false,
        isEditable: Boolean,
        showSuffix: Boolean
    ) : this(
        hint, title, text, value ?: "", if (showSuffix) suffix ?: "" else "", inputType,
        etEnabled = isEditable, hasEdit = isEditable
    )

    var lastCell: Boolean = false
    var showError: Boolean = false

    val editTextVisible: Boolean
        get() = hasEdit

    fun getDisplayKey(): String = title

    fun getTextInputType(): Int = inputType

    fun getValueHint(): String = hint
}
