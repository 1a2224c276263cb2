/*
 * Loads the check-in questionnaire, keeps the questions a user answers here in a mutable list, and
 * exposes them to the UI as display rows through one LiveData. checkInQuestions fetches the
 * questions, filters them, seeds answers from an optional CheckInWrap and builds each question's
 * options, then postList turns the list into rows. updateQuestion writes an edited answer back and
 * reposts. getQuestionCell, getOptions and the mandatory check all read that same list, so they
 * see null or nothing until a successful response has arrived.
 */
package com.seltafen.fitness.modules.checkin.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.seltafen.fitness.modules.checkin.models.ProfileQuestionnaireItemCell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.components.QuestionnaireWrap
import com.seltafen.repository.core.QuestionnaireRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.AnswerCell
import com.seltafen.repository.data.OptionCell
import com.seltafen.repository.data.QuestionCell
import com.seltafen.repository.data.QuestionType

open class BaseQuestionViewModel(val app: Application) : BaseScopeViewModel(app) {
    /**
     * Shared state for every method below; null until the first successful response replaces it.
     */
    protected var checkInQuestions: MutableList<QuestionCell>? = null
    private val checkInQuestionsLiveData = MutableLiveData<List<ProfileQuestionnaireItemCell>>()

    fun isCheckInQuestionnaireEnabled() =
        TrainerRepository.trainer?.trainer?.checkinQuestionnaireEnabled == true

    fun checkInQuestions(checkInWrap: CheckInWrap? = null): LiveData<List<ProfileQuestionnaireItemCell>> {
        // Runs on each emission of the repository LiveData; on failure nothing is rebuilt and the
        // same rows LiveData is returned, so observers keep the rows they already had.
        return Transformations.switchMap(QuestionnaireRepository.getCheckInQuestions()) { response ->
            if (response.isSuccessful()) {
                val list = ArrayList<QuestionCell>()
                (response.data() as? QuestionnaireWrap)
                    ?.questionnaire?.questions?.let {
                        for (question in it) {
                            list.add(QuestionCell(question, null, null))
                        }
                    }

                // Measurables, photos, BMR and profile questions are handled elsewhere
                checkInQuestions =
                    list.filter { it.question.type != QuestionType.MEASURABLES.value && it.question.type != QuestionType.PHOTOS.value && it.question.type != QuestionType.BMR.value && it.question.type != QuestionType.PROFILE.value && it.question.visible }
                        .toMutableList()

                // Answers are set before options in each pass because getOptions reads cell.answer
                // to mark which options are selected.
                checkInQuestions?.forEach { cell ->
                    cell.question.id?.let { questionId ->
                        checkInWrap?.checkIn?.answers?.get(questionId)?.let { answers ->
                            cell.answer = AnswerCell(questionId, answers.toList())
                        }
                    }

                    cell.options = cell.question.id?.let { getOptions(it) }
                }

                postList()
            }
            return@switchMap checkInQuestionsLiveData
        }
    }

    private fun postList() {
        val list = ArrayList<ProfileQuestionnaireItemCell>()
        // The index counts every stored question, including untitled ones that get no row, so a
        // row's index stays valid for getQuestionCell.
        checkInQuestions?.forEachIndexed { index, cell ->
            val title = cell.question.title
            if (title != null) {
                // Works on a copy, so the scale rewrite below changes only the displayed text,
                // never the stored answer.
                val ans = cell.answer?.answers?.toMutableList() ?: mutableListOf()
                // Only the first answer is rewritten; an answer of 7 with step 10 is shown as
                // 7/10.
                if (cell.question.type == QuestionType.SCALE.value) {
                    ans.getOrNull(0)?.let {
                        ans[0] = "$it/${cell.question.step}"
                    }
                }

                list.add(
                    ProfileQuestionnaireItemCell(
                        title = title,
                        answers = ans,
                        seperator = index != (checkInQuestions?.size ?: 1) - 1,
                        type = cell.question.type ?: "",
                        index = index,
                        isOptional = cell.question.optional
                    )
                )
            }
        }
        // Sets the value directly, so postList must run on the main thread.
        checkInQuestionsLiveData.value = list
    }

    fun getQuestionCell(position: Int) = checkInQuestions?.getOrNull(position)

    /**
     * Matches by question id; with no match nothing changes, but the rows are still reposted.
     */
    fun updateQuestion(question: QuestionCell) {
        checkInQuestions?.firstOrNull { it.question.id == question.question.id }
            ?.let { it.answer = question.answer }
        postList()
    }

    /**
     * Returns the question's defined options first, then any answers not among them, without
     * duplicates and in that order; options A, B with answers B, X give A unselected, B selected,
     * X selected.
     */
    fun getOptions(questionId: String): MutableList<OptionCell> {
        val question = checkInQuestions?.firstOrNull { it.question.id == questionId }
        val list = java.util.ArrayList<OptionCell>()
        val uniqueList = LinkedHashSet<String>()

        val userSelectedOptions = question?.answer?.answers

        question?.question?.options?.forEach {
            uniqueList.add(it)
        }
        userSelectedOptions?.forEach {
            uniqueList.add(it)
        }

        uniqueList.forEach {
            list.add(OptionCell(it, userSelectedOptions?.contains(it) == true))
        }
        return list
    }

    // Empty answer strings do not count as an answer
    fun areMandatoryQuestionsAnswered() =
        checkInQuestions?.filter { !it.question.optional }
            ?.all { !it.answer?.answers?.filter { answer -> answer.isNotEmpty() }.isNullOrEmpty() } ?: true
}
