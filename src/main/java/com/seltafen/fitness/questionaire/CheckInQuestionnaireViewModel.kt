/*
 * Loads the check-in questions and the stored check-in answers into the base class's LiveData,
 * then builds one QuestionCell per question with its matching answer and options. fetchQuestions
 * keeps an observer on the repository source and posts each successful question list. fetchAnswers
 * reads the check-in and calls makeList, which relies on questionsLD already holding a value. The
 * observer is detached before each new fetch and in onCleared.
 */
package com.seltafen.fitness.questionaire

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.QuestionnaireWrap

import com.seltafen.repository.core.CheckInRepository
import com.seltafen.repository.core.QuestionnaireRepository
import com.seltafen.repository.data.AnswerCell
import com.seltafen.repository.data.Question
import com.seltafen.repository.data.QuestionCell

class CheckInQuestionnaireViewModel(application: Application) :
    BaseQuestionnaireViewModel(application) {
    /**
     * Detaches the current repository observer; null when none is attached.
     */
    private var stopQuestions: (() -> Unit)? = null

    override fun fetchQuestions(): LiveData<List<Question>> {
        stopQuestions?.invoke()
        stopQuestions = null
        // Posts the questions the repository already holds, and those it loads later. On failure
        // questionsLD is left as it is.
        val source = QuestionnaireRepository.getCheckInQuestions()
        val observer = Observer<Resource<QuestionnaireWrap>> { value ->
            if (value?.isSuccessful == true) {
                value.data()?.questionnaire?.questions?.let { res ->
                    val questions = ArrayList<Question>()
                    questions.addAll(res)

                    questionsLD.postValue(questions)
                }
            }
        }
        // observeForever has no lifecycle owner, so the observer stays attached until
        // stopQuestions runs.
        source.observeForever(observer)
        stopQuestions = { source.removeObserver(observer) }

        return questionsLD
    }

    override fun fetchAnswers(): MutableLiveData<List<AnswerCell>> {
        val checkIn = CheckInRepository.getCheckIn("")
        val list = ArrayList<AnswerCell>()
        checkIn?.checkIn?.answers?.forEach { (qId, answers) -> list.add(AnswerCell(qId, answers)) }
        // Set at once (this runs on the main thread), so makeList below reads these answers.
        answersLD.value = list
        makeList()
        return answersLD
    }

    fun makeList() {
        questionCells.clear()
        // Uses only questions already set on questionsLD; if none have arrived, questionCells
        // stays empty. find takes the first answer whose qId matches.
        questionsLD.value?.forEach { question ->

            QuestionCell(question, answersLD.value?.find {
                it.qId == question.id
            }, null).apply {
                questionCells.add(this)
            }
        }
        // Now fetch all the options:
        questionCells.forEach {
            // Cells whose question has a null id keep null options.
            it.options = it.question.id?.let { qId -> getOptions(qId) }
        }
    }

    override fun save(questionCell: QuestionCell) {
        //we wont have anything to save
    }

    override fun onCleared() {
        stopQuestions?.invoke()
        stopQuestions = null
        super.onCleared()
    }
}
