/*
 * Shows a scale question as a slider and writes the chosen value back into the question cell.
 * onQuestion sets the slider's range, starting value and end labels from the cell. onNext rounds
 * the slider value and stores it as the cell's single answer, returning the same cell.
 */
package com.seltafen.fitness.questionaire

import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.repository.data.AnswerCell
import com.seltafen.repository.data.QuestionCell
import com.google.android.material.slider.Slider
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.math.roundToInt

class ScaleQuestFragment : BaseQuestFragment() {

    companion object {
        /**
         * The cell travels in the fragment arguments under the activity's QUESTION_CELL key, so it
         * survives fragment recreation.
         */
        fun instance(questionCell: QuestionCell): ScaleQuestFragment {

            return ScaleQuestFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable(QuestionnaireActivity.QUESTION_CELL, questionCell)
                arguments = bundle
            }

        }
    }

    override fun getLayoutRes() = R.layout.fragment_scale

    override val viewModel: CheckInQuestionnaireViewModel by viewModel()

    override fun onQuestion(questionCell: QuestionCell) {
        KeyboardUtil.alwaysHideKeyboard(activity)

        requireView().findViewById<AppCompatTextView>(R.id.tvHeader).text =
            questionCell.question.title

        // Only the first stored answer is used, and no answer gives an empty string.
        val answer = questionCell.answer?.answers?.getOrNull(0).orEmpty()

        // The scale runs from 1 up to the question's step, for example 1..10 when step is 10. A
        // missing step gives 1..2, the onboarding scale's default, as the slider needs a range.
        requireView().findViewById<Slider>(R.id.slider).valueFrom = 1f
        requireView().findViewById<Slider>(R.id.slider).valueTo =
            (questionCell.question.step ?: 2).toFloat()

        // A stored "7" puts the slider at 7, while an empty or non-numeric answer starts it at
        // valueFrom, which is 1.
        answer.toFloatOrNull()?.let {
            requireView().findViewById<Slider>(R.id.slider).value = it
        } ?: run {
            requireView().findViewById<Slider>(R.id.slider).value =
                requireView().findViewById<Slider>(R.id.slider).valueFrom
        }

        requireView().findViewById<AppCompatTextView>(R.id.labelLeft).text = questionCell.question.min
        requireView().findViewById<AppCompatTextView>(R.id.labelRight).text = questionCell.question.max

    }

    override fun onNext(): QuestionCell? {
        // With no cell or no question id, nothing is written and the cell is returned as it was; a
        // slider value of 6.6 is saved as "7".
        questionCell?.question?.id?.let { id ->
            val answer = mutableListOf<String>().apply {
                add(requireView().findViewById<Slider>(R.id.slider).value.roundToInt().toString())
            }
            if (answer.isNotEmpty()) {
                questionCell?.answer = AnswerCell(qId = id, answers = answer)
            }
        }
        return questionCell
    }
}
