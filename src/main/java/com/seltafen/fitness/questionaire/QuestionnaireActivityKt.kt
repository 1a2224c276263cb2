/*
 * Picks the fragment for a question cell from its question type: single and multi select share the
 * tile fragment, scale gets the slider fragment, and free text and any unrecognised type fall back
 * to the free-text fragment.
 */
@file:JvmName("QuestionnaireActivityKt")

package com.seltafen.fitness.questionaire

import com.seltafen.repository.data.QuestionCell
import com.seltafen.repository.data.QuestionType

fun QuestionCell.toFragment(): BaseQuestFragment {
    return when {
        question.type == QuestionType.SINGLE_SELECT.value -> {
            TileQuestFragment.instance(this)
        }
        question.type == QuestionType.MULTI_SELECT.value -> {
            TileQuestFragment.instance(this)
        }
        question.type == QuestionType.FREE_TEXT.value -> {
            FreeTextQuestFragment.instance(this)
        }

        question.type == QuestionType.SCALE.value -> {
            ScaleQuestFragment.instance(this)
        }
        else -> {
            FreeTextQuestFragment.instance(this)
        }
    }
}
