/*
 * Keeps the questionnaire's question cells and which one is active. initialize replaces the cells,
 * picks the active question, records its position in activeIndex for getCurrentQuestion and posts
 * the cell to activeQuestionLiveData. getQuestion and getOptions look cells up by question id, and
 * subclasses supply fetching and saving.
 */
package com.seltafen.fitness.questionaire

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.data.AnswerCell
import com.seltafen.repository.data.OptionCell
import com.seltafen.repository.data.Question
import com.seltafen.repository.data.QuestionCell
import com.seltafen.repository.data.QuestionType
import java.util.LinkedHashSet

abstract class BaseQuestionnaireViewModel(val app: Application) : BaseScopeViewModel(app) {

    val questionCells = mutableListOf<QuestionCell>()
    val questionsLD = MutableLiveData<List<Question>>()
    val answersLD = MutableLiveData<List<AnswerCell>>()
    /**
     * -1 means no active question, and getCurrentQuestion then returns null.
     */
    private var activeIndex = -1
    val activeQuestionLiveData = MutableLiveData<QuestionCell>()

    abstract fun fetchQuestions(): LiveData<List<Question>>

    abstract fun fetchAnswers(): LiveData<List<AnswerCell>>

    fun initialize(questions: List<QuestionCell>) {
        questionCells.clear()
        questionCells.addAll(questions)
        activeIndex = -1

        val firstUnanswered = questionCells.firstOrNull {
            it.answer == null
        }

        // For any non-empty list, the first unanswered question is posted, or else the first
        // SINGLE_SELECT question, or null if there is none; an empty list posts nothing. postValue
        // delivers on the main thread later.
        if (firstUnanswered != null) {
            // For answers [set, null, null] this gives index 1, the same cell found above.
            activeIndex = questionCells.indexOfFirst { it.answer == null }
            activeQuestionLiveData.postValue(firstUnanswered)
        } else if (questionCells.isNotEmpty()) {
            // If no cell is SINGLE_SELECT this is -1, matching the null posted below.
            activeIndex = questionCells.indexOfFirst {
                it.question.type == QuestionType.SINGLE_SELECT.value
            }
            activeQuestionLiveData.postValue(questionCells.firstOrNull {
                it.question.type == QuestionType.SINGLE_SELECT.value
            })
            return
        }
    }

    fun getQuestion(id: String): QuestionCell? {
        return questionCells.firstOrNull {
            id == it.question.id
        }
    }

    fun getCurrentQuestion(): QuestionCell? {
        if (activeIndex == -1) return null
        // The index refers to the list as set by initialize, so later edits to the public
        // questionCells can shift what it points at.
        return questionCells[activeIndex]

    }

    fun getOptions(questionId: String): List<OptionCell> {
        // An unknown id gives no cell and so an empty result.
        val cell = questionCells.firstOrNull {
            it.question.id == questionId
        }
        val optionCells = mutableListOf<OptionCell>()
        val answers = cell?.answer?.answers
        // Ordered set: offered options come first, then stored answers not already offered, with
        // duplicates dropped. For options [A, B] and answers [B, C] the rows are A, B selected, C
        // selected.
        val optionList = LinkedHashSet<String>()
        cell?.question?.options?.forEach { optionList.add(it) }
        answers?.forEach { optionList.add(it) }
        optionList.forEach {
            val cell = OptionCell(it, isSelected = answers?.contains(it) == true)
            optionCells.add(cell)
        }
        return optionCells
    }

    abstract fun save(questionCell: QuestionCell)
}
