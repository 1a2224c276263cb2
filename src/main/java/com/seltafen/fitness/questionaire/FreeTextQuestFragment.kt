/*
 * Shows one question as a multi-line text field, prefilled with the first stored answer, and in
 * onNext writes the trimmed text back into the cell as its answer. The cell reaches the fragment
 * through the arguments built by instance, and the keyboard is hidden once the fragment stops.
 */
package com.seltafen.fitness.questionaire

import android.os.Bundle
import android.view.View

import com.seltafen.fitness.R
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.repository.data.AnswerCell
import com.seltafen.repository.data.QuestionCell

import kotlinx.android.synthetic.main.fragment_free_text.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class FreeTextQuestFragment : BaseQuestFragment() {

    override val viewModel: CheckInQuestionnaireViewModel by viewModel()

    override fun onQuestion(questionCell: QuestionCell) {
        tvHeader.text = questionCell.question.title
        cvFree.visibility = View.VISIBLE
        etSingleLine.visibility = View.GONE
        etFree.requestFocus()

        // A blank first answer is not prefilled; setSelection(length) puts the cursor after the
        // prefilled text.
        questionCell.answer?.answers?.getOrNull(0)?.apply {
            if (trim().isNotEmpty()) {
                etFree.setText(this)
                etFree.setSelection(length)
            }
        }
    }

    override fun onNext(): QuestionCell? {
        // Nothing is stored when the cell or its question id is null; otherwise the cell's answer
        // is replaced by a one-entry list.
        questionCell?.question?.id?.let { id ->
            mutableListOf<String>().apply {
                add(etFree.text?.trim().toString())
            }.apply {
                if (isNotEmpty()) {
                    questionCell?.answer = AnswerCell(id, this)
                }
            }
        }
        return questionCell
    }

    override fun onStop() {
        super.onStop()
        KeyboardUtil.hideKeyboard(activity)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_free_text
    }


    companion object {
        fun instance(questionCell: QuestionCell): FreeTextQuestFragment {
            return FreeTextQuestFragment().apply {
                this.arguments = Bundle().apply {
                    putParcelable("key_question_cell", questionCell)
                }
            }
        }
    }
}
