/*
 * Shows one questionnaire question and its answer as a RecyclerView row through the
 * adapter-delegates library, claiming each ProfileQuestionnaireItemCell in a Cell list. The
 * delegate passes its optional click listener to each view holder. Because the holder is an inner
 * class, it also reads the delegate's isEditable flag, so both values are fixed for every row this
 * delegate builds. bind marks required questions, picks the answer text and font, chooses between
 * two border styles and wires row clicks.
 */
package com.seltafen.fitness.modules.profile.view.delegate.profileQuestionnaire

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.checkin.models.ProfileQuestionnaireItemCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.profile_questionnaire_item.view.*

class ProfileQuestionnaireItemDelegate(
    private val clickListener: ((String, Int) -> Unit)?,
    private val isEditable: Boolean
) : AbsListItemAdapterDelegate<ProfileQuestionnaireItemCell, Cell, ProfileQuestionnaireItemDelegate.ProfileQuestionnaireItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): ProfileQuestionnaireItemViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.profile_questionnaire_item, parent, false)
        return ProfileQuestionnaireItemViewHolder(v, clickListener)
    }

    override fun isForViewType(item: Cell, items: List<Cell>, position: Int): Boolean {
        return item is ProfileQuestionnaireItemCell
    }

    override fun onBindViewHolder(
        item: ProfileQuestionnaireItemCell,
        holder: ProfileQuestionnaireItemViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }


    inner class ProfileQuestionnaireItemViewHolder(itemView: View, private val clickListener: ((String, Int) -> Unit)?) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: ProfileQuestionnaireItemCell): Unit = with(itemView) {
            // Only an isOptional of exactly true shows the plain question. False or null appends "
            // *" and colors that last character red; for example, "Age?" becomes "Age? *", with
            // the span covering index 5 to 6.
            if (item.isOptional == true) {
                tvQuestion.text = item.question
            } else {
                val text = "${item.question} *"
                val ss = SpannableString(text)
                ss.setSpan(
                    ForegroundColorSpan(Color.RED),
                    Math.max(0, text.length - 1),
                    Math.max(0, text.length),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                tvQuestion.text = ss
            }

            // tvAnswer is set on every binding, including when answer is null.
            item.answer.let {
                var answer = it?.joinToString(", ") ?: ""
                // A null answer, an empty list, or one that joins to an empty string, shows the
                // answerNow prompt instead.
                if (answer.isEmpty()) answer = context.getString(R.string.answerNow)
                tvAnswer.text = answer
                // The semibold font marks placeholder text, meaning the answerNow prompt set above
                // or an answer equal to the notAnswered string. Any real answer gets the medium
                // font.
                if (answer == context.getString(R.string.answerNow) ||
                    answer == context.getString(R.string.notAnswered)
                ) {
                    tvAnswer.typeface =
                        ResourcesCompat.getFont(context, R.font.montserratsemibold)
                } else {
                    tvAnswer.typeface =
                        ResourcesCompat.getFont(context, R.font.montserratmedium)
                }
            }
            // Exactly one of the two borders is visible after binding, which matters because
            // recycled rows keep their earlier visibility.
            if (item.border) {
                bottomBorder.visibility = View.VISIBLE
                completeBorder.visibility = View.GONE
            } else {
                bottomBorder.visibility = View.GONE
                completeBorder.visibility = View.VISIBLE
            }
            // The listener is replaced on every bind so it captures the current item. When
            // isEditable is false, or clickListener is null, the row still takes the click but
            // nothing is called.
            this.setOnClickListener {
                if (isEditable) {
                    clickListener?.invoke(item.questionType,item.questionIndex)
                }
            }
            Visibility(isEditable, ivNext)

        }
    }
}
