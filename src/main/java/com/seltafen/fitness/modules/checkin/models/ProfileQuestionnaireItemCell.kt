package com.seltafen.fitness.modules.checkin.models

import com.seltafen.fitness.ui.cell.Cell

/**
 * A question row with its answers; border draws the separating line under it.
 */
class ProfileQuestionnaireItemCell(
    title: String,
    answers: List<String>?,
    seperator: Boolean,
    type: String,
    index: Int,
    val isOptional: Boolean? = null
) : Cell {
    val question: String = title
    val answer: List<String>? = answers
    val border: Boolean = seperator
    val questionType: String = type
    val questionIndex: Int = index
}
