/*
 * Renders the programs section of the intro list: a horizontal inner list of programs plus an
 * explore button and a purchase button. isForViewType claims IntroProgramsCell items,
 * onCreateViewHolder inflates the section, and onBindViewHolder passes the cell to the holder.
 * Each bind builds an IntroProgramsAdapter around the cell's programs and the same listener, so
 * program taps and both button taps reach one IntroAdapter.OnIntroProgramsListener. When the
 * current trainer has a home tint, the purchase button's background is recoloured with it.
 */
package com.seltafen.fitness.intro.delegates

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroProgramsCell
import com.seltafen.fitness.intro.adapters.IntroAdapter
import com.seltafen.fitness.intro.adapters.IntroProgramsAdapter
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.views.SpaceItemDecoration
import com.seltafen.repository.core.TrainerRepository
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class IntroProgramsDelegate(val onIntroProgramsListener: IntroAdapter.OnIntroProgramsListener) :
    AbsListItemAdapterDelegate<IntroProgramsCell, Cell, IntroProgramsDelegate.IntroProgramsViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is IntroProgramsCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroProgramsViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_intro_programs_list, parent, false)
        return IntroProgramsViewHolder(view)
    }


    override fun onBindViewHolder(
        item: IntroProgramsCell,
        holder: IntroProgramsViewHolder,
        payloads: MutableList<Any?>
    ) {

        holder.bind(item);
    }


    inner class IntroProgramsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: IntroProgramsCell) {
            itemView.run {

                // A new adapter is built on every bind, so the inner list shows only the programs
                // of the cell just bound.
                val adapter = IntroProgramsAdapter(onIntroProgramsListener)

                adapter.setData(item.programs)

                findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)
                // A decoration is added only when none exists yet. A recycled holder keeps
                // decorations from earlier binds, and adding another on each bind would stack the
                // spacing.
                if (findViewById<RecyclerView>(R.id.recyclerView).itemDecorationCount < 1) {
                    findViewById<RecyclerView>(R.id.recyclerView)
                        .addItemDecoration(SpaceItemDecoration(
                            itemView.context.getResources().getDimensionPixelOffset(R.dimen.card_margin_end),0))
                }


                // A null trailTitle leaves the button's earlier text in place.
                item.trailTitle?.let {
                    findViewById<AppCompatButton>(R.id.exploreFreeBtn).text = it
                }
                // The button is shown only when both trailLink and trailTitle are non-empty.
                Visibility(
                    !(item.trailLink.isNullOrEmpty() || item.trailTitle.isNullOrEmpty()),
                    findViewById<AppCompatButton>(R.id.exploreFreeBtn)
                )
                findViewById<AppCompatButton>(R.id.exploreFreeBtn).setOnClickListener {
                    onIntroProgramsListener.onExploreFreeWorkouts(item)
                }
                // Any '#' is stripped and one is prepended, so "FF5722" and "#FF5722" parse to the
                // same colour. A null trainer or tint leaves tint null, and a malformed string
                // makes Color.parseColor throw.
                val tint = TrainerRepository.getTrainer()?.getHomeTintColor()?.let {
                        Color.parseColor("#${it.replace("#", "")}")
                }
                val background = findViewById<AppCompatButton>(R.id.purchaseBtn).background

                tint?.let {
                    // Only a GradientDrawable background is recoloured; any other drawable is left
                    // as inflated.
                    if (background is GradientDrawable)
                        background.setColor(it)
                }

                findViewById<AppCompatButton>(R.id.purchaseBtn).setOnClickListener {
                    onIntroProgramsListener.onPurchaseNowClicked(item)
                }

            }


        }


    }
}
