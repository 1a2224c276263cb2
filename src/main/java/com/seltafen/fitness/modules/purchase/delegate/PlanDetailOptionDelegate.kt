/*
 * Binds PlanPurchaseCell rows that list a plan's price options. With exactly one option, it fills
 * a fixed included price view with the four corner texts from the option-cell helpers and hides
 * the scroll list. Otherwise it shows a horizontal scroll and inflates one small view per option
 * into priceContainer. Tapping the fixed view or any option view calls onOptionClicked with the
 * row cell and the chosen PlanOptionsCell.
 */
package com.seltafen.fitness.modules.purchase.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.modules.purchase.cell.PlanPurchaseCell
import com.seltafen.fitness.modules.purchase.cell.bottomLeft
import com.seltafen.fitness.modules.purchase.cell.bottomRight
import com.seltafen.fitness.modules.purchase.cell.topLeft
import com.seltafen.fitness.modules.purchase.cell.topRight
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class PlanDetailOptionDelegate(val onOptionClicked: (Cell, PlanOptionsCell) -> Unit) :
    AbsListItemAdapterDelegate<PlanPurchaseCell, Cell, PlanDetailOptionDelegate.OptionViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        // This delegate claims PlanPurchaseCell, not PlanOptionsCell; the options are read from
        // the row's planOptions.
        return item is PlanPurchaseCell
    }

    override fun onBindViewHolder(
        item: PlanPurchaseCell,
        holder: OptionViewHolder,
        payloads: MutableList<Any>
    ) {
        return holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup): OptionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_pack_detail_option, parent, false)
        return OptionViewHolder(view)
    }

    inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(plan: PlanPurchaseCell) {
            // The container is cleared before either branch, so no option views from a previous
            // bind remain even when the single-option layout is used.
            itemView.findViewById<LinearLayout>(R.id.priceContainer).removeAllViews()

                // Only a list of exactly one option takes this path; a null list or any other size
                // falls through to the scroll list.
                if (plan.planOptions?.size == 1 ){
                    itemView.findViewById<HorizontalScrollView>(R.id.hsPlanPrice).visibility = View.GONE
                    itemView.findViewById<View>(R.id.includePlanPrice).visibility = View.VISIBLE
                    plan.planOptions?.get(0)?.let {
                        itemView.apply {
                            val context = context
                            findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.tvTopLeft).text = it.topLeft(context)
                            findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.tvBottomLeft).text = it.bottomLeft(context)
                            findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.tvTopRight).text = it.topRight(context)
                            findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.tvBottomRight).text = it.bottomRight(context)
                            // The best-price label is always hidden in the single-option layout.
                            findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.bestPriceTV).visibility = View.GONE
                            // The click passes the whole row cell as well as the option, so the
                            // caller knows which row it came from.
                            findViewById<View>(R.id.includePlanPrice).setOnClickListener { _ ->
                                onOptionClicked.invoke(plan, it)
                            }
                        }
                    }
                    // The early return keeps the scroll list hidden and skips the multi-option
                    // inflation below.
                    return
                }

            itemView.findViewById<HorizontalScrollView>(R.id.hsPlanPrice).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.includePlanPrice).visibility = View.GONE
            // A null planOptions list leaves the scroll visible but empty, and so does an empty
            // list.
            plan.planOptions?.forEach { option ->
                itemView.apply {
                    val view =
                        LayoutInflater.from(context).inflate(
                            R.layout.cell_pack_options,
                            findViewById<LinearLayout>(R.id.priceContainer),
                            false
                        )
                    // Each option view's two texts are set to the literal "NA"; the corner text
                    // functions are not used in this branch.
                    view.findViewById<TextView>(R.id.tvPackPriceInfo).text = "NA"
                    view.findViewById<TextView>(R.id.tvPackType).text = "NA"

                    // Each view captures its own option, so a tap reports the option that view was
                    // built for.
                    view.setOnClickListener {
                        onOptionClicked.invoke(plan, option)
                    }

                    findViewById<LinearLayout>(R.id.priceContainer).apply {
                        addView(view)
                    }

                }
            }



        }
    }
}
