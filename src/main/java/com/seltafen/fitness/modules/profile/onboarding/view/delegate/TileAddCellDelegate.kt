/*
 * Renders the TileAddCell item as a tile that switches between an add label and a text field where
 * the user types a new entry. The delegate claims only TileAddCell items and gives each holder two
 * callbacks. onAddTextChanged receives every edit of the field. onClick is cast to a String-taking
 * function and receives the typed text when the keyboard Done action fires on non-blank input.
 * Tapping the tile opens the field without changing the cell's isSelected, so a later rebind draws
 * the tile from isSelected again.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.delegate

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.onboarding.cell.TileAddCell
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.tile_add_cell.view.*
import kotlin.reflect.KFunction

class TileAddCellDelegate(private val onClick: KFunction<Unit>, private val onAddTextChanged: (String) -> Unit) :
    AbsListItemAdapterDelegate<TileAddCell, Cell, TileAddCellDelegate.TilesViewHolder>() {

    override fun onBindViewHolder(
        item: TileAddCell,
        holder: TilesViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup): TilesViewHolder {
        return TilesViewHolder(
            LayoutInflater.from(parent.context).inflate(
                com.seltafen.fitness.ui.R.layout.tile_add_cell,
                parent,
                false
            ), onClick, onAddTextChanged
        )
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is TileAddCell
    }

    class TilesViewHolder(itemView: View, private val onClick: KFunction<Unit>, private val onAddTextChanged: (String) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Holders are reused across binds, and this flag keeps bind from stacking TextWatchers;
         * without it each bind would add another watcher, and onAddTextChanged would fire once per
         * watcher for every edit.
         */
        private var watcherAdded = false

        fun bind(item: TileAddCell) {

            if (item.isSelected) {
                itemView.cvTile.setBackgroundResource(R.drawable.onboarding_tile_background)
                itemView.tvAdd.visibility = View.INVISIBLE
                itemView.etAdd.visibility = View.VISIBLE
            } else {
                itemView.cvTile.setBackgroundResource(R.drawable.grid_default_background)
                itemView.tvAdd.visibility = View.VISIBLE
                itemView.etAdd.visibility = View.GONE
                // Clearing the hidden field drops a half-typed entry when the tile is not
                // selected. From the second bind on, the watcher attached below is already present
                // and observes this clear.
                itemView.etAdd.text?.clear()
            }

            itemView.cvTile.setOnClickListener {
                onEditClicked(itemView)
            }

            // Only the Done action is handled here; for any other action the listener returns
            // false, so the system's default handling goes on.
            itemView.etAdd.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performDone(itemView.etAdd)
                } else {
                    false
                }
            }

            if (!watcherAdded) itemView.etAdd.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    p0?.let { onAddTextChanged.invoke(it.toString()) }
                }

                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }
            })
            watcherAdded = true
        }

        /**
         * Puts the views directly into the editing look, the same as the selected branch of bind,
         * then focuses the field and asks for the soft keyboard. SHOW_IMPLICIT marks the request
         * as not explicitly made by the user.
         */
        private fun onEditClicked(itemView: View) {
            itemView.cvTile.setBackgroundResource(R.drawable.onboarding_tile_background)
            itemView.tvAdd.visibility = View.INVISIBLE
            itemView.etAdd.visibility = View.VISIBLE
            itemView.etAdd.requestFocus()
            val imm = itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(itemView.etAdd, InputMethodManager.SHOW_IMPLICIT)
        }

        // Returns true to keep the keyboard open when nothing was entered
        private fun performDone(etAdd: EditText): Boolean {
            // The check trims, but the untrimmed text is passed on: "  run " passes and is sent as
            // "  run ", while "   " trims to empty and shows the toast instead.
            if (etAdd.text.toString().trim().isNotEmpty()) {
                (onClick as (String) -> Unit).invoke(etAdd.text.toString())
                etAdd.text?.clear()
            } else {
                etAdd.context.showLongToast(etAdd.context.getString(R.string.please_enter_something))
                return true
            }
            return false
        }
    }
}
