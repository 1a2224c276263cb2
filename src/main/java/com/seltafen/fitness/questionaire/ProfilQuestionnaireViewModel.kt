/*
 * Fills the profile questionnaire from the check-in questions and the stored check-in answers,
 * pairing each question with its answer in a QuestionCell passed to initialize. fetchQuestions
 * observes the repository through a switchMap that posts each successful list into questionsLD.
 * fetchAnswers relies on that list already being set. The observer is removed before a refetch and
 * when the ViewModel is cleared.
 */
package com.seltafen.fitness.questionaire

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations

import com.seltafen.repository.core.CheckInRepository
import com.seltafen.repository.core.QuestionnaireRepository
import com.seltafen.repository.data.AnswerCell
import com.seltafen.repository.data.Question
import com.seltafen.repository.data.QuestionCell

class ProfilQuestionnaireViewModel(application: Application) :
    BaseQuestionnaireViewModel(application) {
    private var stopQuestions: (() -> Unit)? = null

    override fun fetchQuestions(): MutableLiveData<List<Question>> {
        stopQuestions?.invoke()
        stopQuestions = null
        QuestionnaireRepository.getCheckInQuestions()?.let {
            val mapped = Transformations.switchMap(it) { res ->
                if (res.isSuccessful) {
                    res.data()?.questionnaire?.questions?.let { questions ->
                        questionsLD.postValue(mutableListOf<Question>().also { list -> list.addAll(questions) })
                    }
                }
                questionsLD
            }
            // switchMap runs its lambda only while mapped has an active observer, so this no-op
            // observer is what makes the questions arrive at all.
            val observer = Observer<List<Question>> { }
            mapped.observeForever(observer)
            stopQuestions = { mapped.removeObserver(observer) }
        }

        return questionsLD
    }

    override fun fetchAnswers(): MutableLiveData<List<AnswerCell>> {
        // Without a check-in, answersLD and the cells are left untouched.
        val checkIn = CheckInRepository.getCheckIn("") ?: return answersLD

        val list = ArrayList<AnswerCell>()
        checkIn.checkIn.answers?.forEach { (qId, answers) -> list.add(AnswerCell(qId, answers)) }
        answersLD.postValue(list)
        // Cells take their answers from list, because postValue updates answersLD later rather
        // than before this line.
        val cells = mutableListOf<QuestionCell>()
        // Each cell starts with the check-in's answer to its question, or null.
        questionsLD.value?.forEach { question ->
            cells.add(QuestionCell(question, list.find { it.qId == question.id }, null))
        }
        initialize(cells)
        return answersLD
    }

    override fun save(questionCell: QuestionCell) {
    }

    override fun onCleared() {
        stopQuestions?.invoke()
        stopQuestions = null
        super.onCleared()
    }
}
