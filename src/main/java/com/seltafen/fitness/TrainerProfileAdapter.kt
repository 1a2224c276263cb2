/*
 * Lays out a trainer profile list. Three cell types share one header layout and differ only in
 * which of its three text views they fill. Link rows and the terms row come from their own
 * delegates: link rows report to the link listener, the terms row to the terms listener. The list
 * starts empty, and update replaces it whole and redraws every row.
 */
package com.seltafen.fitness

import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.profile.TrainerCategoryCell
import com.seltafen.fitness.profile.TrainerHeaderCell
import com.seltafen.fitness.profile.TrainerNameCell
import com.seltafen.fitness.profile.TrainerOtherLinkDelegate
import com.seltafen.fitness.profile.TrainerSocialLinksDelegate
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The trainer's name, designation, categories, links and the terms and privacy row. Name, header
 * and category rows share the trainer header layout.
 */
class TrainerProfileAdapter(onLinkClickListener: OnLinkClickListener, onTnCAndPrivacy: OnTnCAndPrivacy) :
    ListDelegationAdapter<List<Cell>>() {

    init {
        // The name row fills only the name view; passing null for the other two hides them, so a
        // recycled header view shows no stale title or description.
        delegatesManager.addDelegate(adapterDelegateLayoutContainer<TrainerNameCell, Cell>(R.layout.cell_trainer_header) {
            bind { showTexts(item.name, null, null) }
        })
            .addDelegate(adapterDelegateLayoutContainer<TrainerHeaderCell, Cell>(R.layout.cell_trainer_header) {
                bind { showTexts(null, item.designation, item.description) }
            })
            .addDelegate(adapterDelegateLayoutContainer<TrainerCategoryCell, Cell>(R.layout.cell_trainer_header) {
                // Category rows put the category name in the title view and leave the name view
                // empty.
                bind { showTexts(null, item.name, item.description) }
            })
            .addDelegate(TrainerSocialLinksDelegate(onLinkClickListener))
            .addDelegate(TrainerOtherLinkDelegate(onLinkClickListener))
            .addDelegate(TrainerTnCDelegate(onTnCAndPrivacy))
        // Starts with an empty list so the adapter has items before the first update.
        items = emptyList()
    }

    fun update(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * Fills the three text views in a fixed order, each from its own argument.
     */
    private fun AdapterDelegateLayoutContainerViewHolder<*>.showTexts(name: String?, title: String?, desc: String?) {
        listOf(R.id.tvTrainerName to name, R.id.tvTrainerTitle to title, R.id.tvTrainerDesc to desc).forEach { (id, text) ->
            val view = findViewById<AppCompatTextView>(id)
            view.text = text
            // Visibility gets false for null or empty text; for example, a category with no
            // description hides tvTrainerDesc.
            Visibility(!text.isNullOrEmpty(), view)
        }
    }
}
