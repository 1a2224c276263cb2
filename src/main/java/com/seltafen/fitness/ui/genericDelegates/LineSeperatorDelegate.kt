/*
 * Draws a separator line for each LineSeperatorCell, with horizontal margins chosen by three flags
 * on the cell. Each holder captures the separator's inflated layout params once, when it is
 * created. Each bind then either installs fresh WRAP_CONTENT LinearLayout params with 15 px
 * margins or puts the captured params back. A reused view therefore does not keep the margins of
 * the cell it showed before.
 */
package com.seltafen.fitness.ui.genericDelegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.layoutCells.LineSeperatorCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.line_seperator_layout.view.*

class LineSeperatorDelegate :
    AbsListItemAdapterDelegate<LineSeperatorCell, Cell, LineSeperatorDelegate.LineSeperatorViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): LineSeperatorViewHolder {
        return LineSeperatorViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.line_seperator_layout,
                parent,
                false
            )
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is LineSeperatorCell
    }

    override fun onBindViewHolder(
        item: LineSeperatorCell,
        holder:  LineSeperatorViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class LineSeperatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * All three flags share one params object and are checked in order, so a later flag wins:
         * marginBoth over marginRight over marginLeft. With no flag set, the separator gets back the
         * layout params it was inflated with.
         */
        private val defaultParams = itemView.button.findViewById<View>(R.id.seperator).layoutParams
        fun bind(item: LineSeperatorCell) {
            // The separator is looked up by id inside the view called button each time it is
            // needed.
            val seperator=itemView.button
            // A new params object is built on every bind rather than editing defaultParams, which
            // would change what the no-flag case restores for every later bind.
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Margins are raw pixel values
            if (item.marginLeft){
                params.setMargins(15,0,0,0)
                seperator.findViewById<View>(R.id.seperator)
                    .layoutParams = params
            }
            if (item.marginRight){
                params.setMargins(0,0,15,0)
                seperator.findViewById<View>(R.id.seperator)
                    .layoutParams = params
            }
            if (item.marginBoth){
                params.setMargins(15,0,15,0)
                seperator.findViewById<View>(R.id.seperator)
                    .layoutParams = params
            }
            // Restoring the captured object brings back the inflated width and height as well,
            // which can differ from the WRAP_CONTENT size used when a margin flag is set.
            if (!item.marginLeft && !item.marginRight && !item.marginBoth){
                seperator.findViewById<View>(R.id.seperator)
                    .layoutParams = defaultParams
            }

        }

    }

}
