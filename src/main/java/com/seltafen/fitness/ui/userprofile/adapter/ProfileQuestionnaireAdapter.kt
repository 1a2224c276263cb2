/*
 * Builds the profile questionnaire list from five delegates and sends each kind of tap to its own
 * listener. Answers go to cellClickListener with their question type and index, the header's
 * action to onCompleteProfileClickListener, and the delete-account row to onCellClickListner. The
 * header delegate receives onCompleteProfileClickListener as it is, even when null. A null
 * onCellClickListner makes the delete row's tap do nothing. The list is set at construction and
 * replaced as a whole by updateDataSet.
 */
package com.seltafen.fitness.ui.userprofile.adapter

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.modules.profile.cell.profilequestionnairecell.DeleteAccountCell
import com.seltafen.fitness.modules.profile.view.delegate.editProfileDelegate.ProfilePicDelegate
import com.seltafen.fitness.modules.profile.view.delegate.profileQuestionnaire.OnCompleteProfileClickListener
import com.seltafen.fitness.modules.profile.view.delegate.profileQuestionnaire.ProfileQuestionnaireItemDelegate
import com.seltafen.fitness.modules.profile.view.delegate.profileQuestionnaire.QuestionnaireHeaderItemDelegate
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericDelegates.SeparatorDelegate
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * Questionnaire answers, with the profile photo, header and delete-account row on the profile
 * screen; answers open for editing only when isEditable.
 */
class ProfileQuestionnaireAdapter(
    items: List<Cell>,
    cellClickListener: CellClickListener,
    isEditable: Boolean = true,
    onCompleteProfileClickListener: OnCompleteProfileClickListener? = null,
    onCellClickListner: OnCellClickListner? = null
) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(ProfilePicDelegate())
            .addDelegate(QuestionnaireHeaderItemDelegate(onCompleteProfileClickListener))
            .addDelegate(SeparatorDelegate())
            .addDelegate(ProfileQuestionnaireItemDelegate({ type, index ->
                cellClickListener.onProfileQuestionnaireClick(type, index)
            }, isEditable))
            .addDelegate(adapterDelegateLayoutContainer<DeleteAccountCell, Cell>(0, layoutInflater = { parent, _ ->
                deleteAccountRow(parent)
            }) {
                // item is read when the tap happens, so it is the cell currently bound to this
                // recycled holder, not the first one the holder showed.
                itemView.setOnClickListener { onCellClickListner?.onCellClick(item) }
            })
        this.items = items
    }

    fun updateDataSet(cells: List<Cell>) {
        items = cells
        // Setting items alone does not redraw, so every row is rebound here.
        notifyDataSetChanged()
    }

    /**
     * The row is built in code with equal padding on all four sides and no layout resource.
     */
    private fun deleteAccountRow(parent: ViewGroup) = AppCompatTextView(parent.context).apply {
        val padding = resources.getDimensionPixelOffset(R.dimen.dimen_20)
        setPadding(padding, padding, padding, padding)
        setText(R.string.delete_account)
    }

    interface CellClickListener {
        fun onProfileQuestionnaireClick(questionType: String, questionIndex: Int)
    }
}
