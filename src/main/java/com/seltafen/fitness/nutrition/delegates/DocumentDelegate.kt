/*
 * Displays a food's attached document, either a link or a file, as a row in a delegate-based
 * RecyclerView. The adapter picks this delegate for DocumentCell items, inflates the card and
 * forwards each bind to the holder. bind sets the title, icon and type label from the cell, and a
 * tap on the container passes the cell to AddFoodListener.onFoodDocumentClick.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.DocumentCell
import com.seltafen.fitness.nutrition.adapters.FoodDetailAdapter
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.RecipeDocumentType
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import java.util.Locale

class DocumentDelegate(private val listener: FoodDetailAdapter.AddFoodListener) :
    AbsListItemAdapterDelegate<DocumentCell, Cell, DocumentDelegate.DocumentCardViewHolder>() {
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is DocumentCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): DocumentCardViewHolder {
        return DocumentCardViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.card_food_item_document, parent, false
                )
        )
    }

    override fun onBindViewHolder(
        item: DocumentCell,
        holder: DocumentCardViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class DocumentCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cell: DocumentCell) {
            // An empty title is replaced by the viewDetails string so the row never shows a blank
            // name.
            itemView.findViewById<AppCompatTextView>(R.id.tv_fileName)
                .text =
                if (cell.documentTitle.isEmpty()) itemView.context.getString(R.string.viewDetails) else cell.documentTitle
            itemView.findViewById<ConstraintLayout>(R.id.cl_container).setOnClickListener {
                listener.onFoodDocumentClick(cell)
            }
            // Only an exact match with LINK.value gets the link icon, and every other documentType
            // gets the PDF icon.
            itemView.findViewById<AppCompatImageView>(R.id.ivAttachmentType).setImageResource(
                if ((cell.documentType == RecipeDocumentType.LINK.value)) R.drawable.ic_link else R.drawable.ic_pdf_small_red
            )
            // The label follows the same test, so every non-link type is shown as FILE.
            // Uppercasing uses the device's default locale, so the letters can change with the
            // language setting.
            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text =
                if ((cell.documentType == RecipeDocumentType.LINK.value)) RecipeDocumentType.LINK.displayName.uppercase(Locale.getDefault())
                else RecipeDocumentType.FILE.displayName.uppercase(Locale.getDefault())

        }
    }
}
