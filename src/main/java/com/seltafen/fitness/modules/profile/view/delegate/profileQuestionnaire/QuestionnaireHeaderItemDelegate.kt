/*
 * Renders the profile header row of a RecyclerView list of Cell items. The adapter-delegate
 * library sends any QuestionnaireHeaderItemCell here, and this delegate inflates the header layout
 * and hands the cell to its view holder. The holder copies the user profile's name, height,
 * weight, their notations, age, gender and BMI into the views, and shows or hides each field by
 * whether its string has content. A complete-profile panel is shown according to the cell's flag
 * and passes taps to the optional listener given to the constructor. Each bind applies visibility
 * and the click listener again, so a recycled holder follows the new cell.
 */
package com.seltafen.fitness.modules.profile.view.delegate.profileQuestionnaire

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.cell.profilequestionnairecell.QuestionnaireHeaderItemCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import java.util.Locale

/**
 * The listener may be null; taps on the complete-profile panel then do nothing.
 */
class QuestionnaireHeaderItemDelegate(val onCompleteProfileClickListener: OnCompleteProfileClickListener?) :
    AbsListItemAdapterDelegate<QuestionnaireHeaderItemCell, Cell, QuestionnaireHeaderItemDelegate.ProfileQuestionnaireHeaderItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): ProfileQuestionnaireHeaderItemViewHolder {
        return ProfileQuestionnaireHeaderItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.questionnaire_header_item, parent, false)
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is QuestionnaireHeaderItemCell
    }

    /**
     * Payloads are ignored, so every update, partial or not, runs the full bind.
     */
    override fun onBindViewHolder(
        item: QuestionnaireHeaderItemCell,
        holder: ProfileQuestionnaireHeaderItemViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    /**
     * Declared inner so bind can reach the delegate's onCompleteProfileClickListener.
     */
    inner class ProfileQuestionnaireHeaderItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: QuestionnaireHeaderItemCell) {
            val userProfile = item.userProfile
            itemView.findViewById<AppCompatTextView>(R.id.tvName).text = userProfile.name

            Visibility(userProfile.height.isNotEmpty(), itemView.findViewById<AppCompatTextView>(R.id.tvHeight))
            Visibility(userProfile.weight.isNotEmpty(), itemView.findViewById<AppCompatTextView>(R.id.tvWeight))
            Visibility(
                userProfile.heightNotation.isNotEmpty(),
                itemView.findViewById<AppCompatTextView>(R.id.tvHeightNotation)
            )
            Visibility(
                userProfile.weightNotation.isNotEmpty(),
                itemView.findViewById<AppCompatTextView>(R.id.tvWeightNotation)
            )
            // Age counts as missing both when empty and when it is the string "0", so a zero age
            // hides the field.
            Visibility(
                userProfile.age.isNotEmpty() && userProfile.age != "0",
                itemView.findViewById<AppCompatTextView>(R.id.tvAge)
            )
            Visibility(userProfile.gender.isNotEmpty(), itemView.findViewById<AppCompatTextView>(R.id.tvGender))

            itemView.findViewById<AppCompatTextView>(R.id.tvHeight).text = userProfile.height
            itemView.findViewById<AppCompatTextView>(R.id.tvWeight).text = userProfile.weight
            itemView.findViewById<AppCompatTextView>(R.id.tvHeightNotation).text = userProfile.heightNotation
            itemView.findViewById<AppCompatTextView>(R.id.tvWeightNotation).text = userProfile.weightNotation
            // This runs after the earlier gender check on the same view, so it decides the final
            // visibility: only "male" or "female" in any letter case shows it. For example,
            // "Other" stays hidden even though it is non-empty.
            Visibility(
                userProfile.gender.equals(
                    "Male",
                    true
                ) || userProfile.gender.equals("Female", true),
                itemView.findViewById<AppCompatTextView>(R.id.tvGender)
            )

            Visibility(item.showCompleteProfile, itemView.findViewById<ConstraintLayout>(R.id.completeProfile))
            // The listener is set again on every bind, because recycled holders would otherwise
            // keep a click target from an earlier row.
            itemView.findViewById<ConstraintLayout>(R.id.completeProfile).setOnClickListener {
                onCompleteProfileClickListener?.onCompleteProfileClicked()
            }

            // The empty check guards gender[0] against an index error; "female" becomes "(F)".
            if (userProfile.gender.isNotEmpty()) {
                itemView.findViewById<AppCompatTextView>(R.id.tvGender).text =
                    "(" + userProfile.gender[0].toString().uppercase(Locale.ROOT) + ")"
            }
            if (userProfile.age.isNotEmpty() && userProfile.age != "0") {
                itemView.findViewById<AppCompatTextView>(R.id.tvAge).text = userProfile.age
            }

            // The BMI group is made visible only when bmiValue is non-null, and hidden otherwise.
            Visibility(userProfile.bmiValue != null, itemView.findViewById<Group>(R.id.group_bmi))
            userProfile.bmiValue?.let {
                Visibility(true, itemView.findViewById<Group>(R.id.group_bmi))
                itemView.findViewById<AppCompatTextView>(R.id.tv_bmi_value).text = it
                itemView.findViewById<AppCompatTextView>(R.id.tv_bmi_indicator).text = userProfile.bmiResult
                // BlendModeColorFilter exists only from API 29; older devices get the PorterDuff
                // equivalent. Both use SRC, so the background takes the indicator colour outright.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // bmiIndicatorColor must be hex digits without the leading '#'. For example,
                    // "4CAF50" is parsed as "#4CAF50". A value that parseColor cannot read throws
                    // IllegalArgumentException during bind.
                    itemView.findViewById<AppCompatTextView>(R.id.tv_bmi_indicator).background.colorFilter =
                        BlendModeColorFilter(
                            Color.parseColor("#${userProfile.bmiIndicatorColor}"), BlendMode.SRC
                        )
                } else {
                    @Suppress("DEPRECATION")
                    itemView.findViewById<AppCompatTextView>(R.id.tv_bmi_indicator).background.setColorFilter(
                        Color.parseColor("#${userProfile.bmiIndicatorColor}"), PorterDuff.Mode.SRC
                    )
                }
            }

        }

    }

}
