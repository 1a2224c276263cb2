package com.seltafen.repository.data

import android.os.Parcelable
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName
import kotlinx.parcelize.Parcelize

/**
 * A questionnaire question. type is a QuestionType value and subType a SUBTYPES value; a scale
 * question runs from min to max labels in step steps.
 */
@Parcelize
data class Question(
    @get:PropertyName("id") @set:PropertyName("id") var id: String? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("sub_type") @set:PropertyName("sub_type") var subType: String? = null,
    @get:PropertyName("title") @set:PropertyName("title") var title: String? = null,
    @get:PropertyName("options") @set:PropertyName("options") var options: List<String>? = null,
    @get:PropertyName("visible") @set:PropertyName("visible") var visible: Boolean = true,
    @get:PropertyName("optional") @set:PropertyName("optional") var optional: Boolean = false,
    @get:PropertyName("enable_user_text") @set:PropertyName("enable_user_text") var enableUserText: Boolean = false,
    @get:PropertyName("step") @set:PropertyName("step") var step: Int? = null,
    @get:PropertyName("min") @set:PropertyName("min") var min: String? = null,
    @get:PropertyName("max") @set:PropertyName("max") var max: String? = null,
    @get:PropertyName("front") @set:PropertyName("front") var front: Boolean? = false,
    @get:PropertyName("side") @set:PropertyName("side") var side: Boolean? = false,
    @get:PropertyName("back") @set:PropertyName("back") var back: Boolean? = false
) : Parcelable

/**
 * The check-in questionnaire of a trainer.
 */
data class Questionnaire(
    @get:PropertyName("questions") @set:PropertyName("questions") var questions: List<Question>? = null
)

/**
 * The onboarding questionnaire (or a user's own replacement for it).
 */
data class OnBoardingData(
    @get:PropertyName("questions") @set:PropertyName("questions") var questions: List<Question>? = null
) : Model()

/**
 * A question with the user's answer and, for select questions, its option cells.
 */
@Parcelize
data class QuestionCell(
    val question: Question,
    var answer: AnswerCell?,
    var options: List<OptionCell>?
) : Parcelable, Cell

/**
 * One option tile of a select question; isUserAdded marks an option the user typed in.
 */
@Parcelize
data class OptionCell(
    var option: String,
    var isSelected: Boolean? = false,
    var isAddable: Boolean = false,
    var isUserAdded: Boolean? = false
) : Parcelable, Cell

/**
 * The tile for adding an own option, with the text being typed.
 */
data class AddTileCell(
    var isSelected: Boolean = false,
    var text: String? = null
) : Cell
