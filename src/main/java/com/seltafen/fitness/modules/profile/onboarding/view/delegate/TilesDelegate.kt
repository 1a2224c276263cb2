/*
 * Shows each TileCell in a RecyclerView as a tile that displays its title as text or, for titles
 * found in the list passed to getArrayData, can switch to an inline editor with a delete icon.
 * Taps, edits, deletions and selection of an added tile are all reported to the host through the
 * constructor callbacks, keyed by adapter position. The host is expected to rebind with new
 * buttonClicked values, since each bind sets every tile view's state from the item. Editing ends
 * either through the IME Done action, which reports an edit or a delete, or through focus loss,
 * which only restores the text view.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.delegate

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.onboarding.cell.TileCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import kotlin.reflect.KFunction3

/**
 * onTileItemEdited receives the new text, the adapter position and the title the tile had before
 * editing.
 */
class TilesDelegate(
    private val onClick: (Int, Boolean) -> Unit,
    private val onTileItemEdited: KFunction3<String, Int, String, Unit>,
    private val onTitleItemDelete: (Int) -> Unit,
    private val onCurrentTileSelected: (Int) -> Unit
) :
    AbsListItemAdapterDelegate<TileCell, Cell, TilesDelegate.TilesViewHolder>() {
    private lateinit var viewHolder: TilesViewHolder
    /**
     * Titles treated as added, matched by exact string equality with a tile's title; while it is
     * empty, no tile counts as added.
     */
    private var getAddedDataArr: ArrayList<String> = ArrayList()


    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to it take
     * effect on the next bind or click.
     */
    fun getArrayData(arrayList: ArrayList<String>) {
        getAddedDataArr = arrayList
    }

    override fun onBindViewHolder(
        item: TileCell,
        holder: TilesViewHolder,
        payloads: MutableList<Any>
    ) {
        // Each bind overwrites this, so it only ever holds the holder bound most recently.
        this.viewHolder = holder
        viewHolder.apply {
            // Set once editing was finished via the IME action, so the following focus loss is ignored
            var isFocused = false

            tvTile.text = item.tileAddData.title
            // An added tile only reports selection; any other tile hides its delete icon, resets
            // its card background and reports the tap with false.
            tvTile.setOnClickListener {
                if (getAddedDataArr.contains(item.tileAddData.title)) {
                    onCurrentTileSelected(holder.adapterPosition)
                } else {
                    ivDelete.visibility = View.GONE
                    cvTile.setBackgroundResource(R.drawable.grid_default_background)
                    onClick(holder.adapterPosition, false)
                }
            }


            // Runs only for the Done action; returning false still lets the editor's default
            // handling of the action run.
            etTile.setOnEditorActionListener { _, keycode, _ ->
                if (keycode == EditorInfo.IME_ACTION_DONE) {
                    // Captured before the callback so the host can tell which original title was
                    // renamed.
                    val tempCurrentText = item.tileAddData.title.toString()
                    isFocused = true

                    // Text that is blank after trimming counts as a delete request; for example, "
                    // " trims to "" and calls onTitleItemDelete.
                    if (!TextUtils.isEmpty(etTile.text.toString().trim())) {
                        onTileItemEdited(
                            etTile.text.toString(),
                            holder.adapterPosition,
                            tempCurrentText
                        )
                        etTile.visibility = View.GONE
                        tvTile.visibility = View.VISIBLE
                        // The tile shows the trimmed text immediately, but the callback above
                        // received the untrimmed text.
                        tvTile.text = etTile.text.toString().trim()
                        etTile.text?.clear()
                    } else {
                        onTitleItemDelete(holder.adapterPosition)
                        etTile.visibility = View.GONE
                        tvTile.visibility = View.VISIBLE
                        etTile.text?.clear()
                    }
                }
                return@setOnEditorActionListener false
            }

            // Losing focus without Done discards the typed text and never calls back; regaining
            // focus clears the flag so the next focus loss is handled again.
            etTile.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    if (!isFocused) {
                        if (!TextUtils.isEmpty(etTile.text.toString().trim())) {
                            etTile.visibility = View.GONE
                            tvTile.visibility = View.VISIBLE
                            etTile.text?.clear()
                        } else {
                            // Blank input restores the item's title; non-blank input leaves
                            // whatever the text view already showed.
                            tvTile.text = item.tileAddData.title
                            etTile.visibility = View.GONE
                            tvTile.visibility = View.VISIBLE
                            etTile.text?.clear()
                        }
                    }
                } else {
                    isFocused = false
                }
            }

            ivDelete.setOnClickListener {
                // While the editor is visible, delete is only reported if it holds any text,
                // including spaces.
                if (etTile.visibility == View.VISIBLE) {
                    if (etTile.text.toString().isNotEmpty()) {
                        onTitleItemDelete(holder.adapterPosition)
                    }
                } else {
                    onTitleItemDelete(holder.adapterPosition)
                }
            }

            // Added and buttonClicked opens the editor; added alone shows plain text with the
            // delete icon; any other tile is styled by buttonClicked and has no delete icon.
            if (getAddedDataArr.contains(item.tileAddData.title)) {
                ivDelete.visibility = View.VISIBLE
                if (item.buttonClicked) {
                    etTile.visibility = View.VISIBLE
                    etTile.setText(tvTile.text.toString())
                    etTile.setSelection(tvTile.text.toString().length)
                    etTile.requestFocus()
                    val im =
                        itemView.context
                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Posting defers the keyboard request to a later main-thread pass, after the
                    // focus request above.
                    etTile.post { im.showSoftInput(etTile, InputMethodManager.SHOW_IMPLICIT) }
                    cvTile.setBackgroundResource(R.drawable.onboarding_tile_background)
                    // INVISIBLE rather than GONE keeps the text view's space, so the tile keeps
                    // its size while the editor sits over it.
                    tvTile.visibility = View.INVISIBLE
                    etTile.setTextColor(itemView.resources.getColor(R.color.black))
                    etTile.typeface = ResourcesCompat.getFont(
                        itemView.context,
                        R.font.montserratsemibold
                    )
                } else {
                    etTile.visibility = View.GONE
                    tvTile.visibility = View.VISIBLE
                    cvTile.setBackgroundResource(R.drawable.grid_default_background)
                    tvTile.setTextColor(itemView.resources.getColor(R.color.color_text_black))
                    tvTile.setBackgroundResource(R.drawable.grid_default_background)
                    tvTile.typeface = ResourcesCompat.getFont(
                        itemView.context,
                        R.font.montserratmedium
                    )
                }
            } else {
                if (item.buttonClicked) {
                    tvTile.setTextColor(itemView.resources.getColor(R.color.black))
                    tvTile.setBackgroundResource(R.drawable.onboarding_tile_background)
                    tvTile.typeface = ResourcesCompat.getFont(
                        itemView.context,
                        R.font.montserratsemibold
                    )
                } else {
                    tvTile.setTextColor(itemView.resources.getColor(R.color.color_text_black))
                    tvTile.setBackgroundResource(R.drawable.grid_default_background)
                    tvTile.typeface = ResourcesCompat.getFont(
                        itemView.context,
                        R.font.montserratmedium
                    )
                }
                etTile.visibility = View.GONE
                tvTile.visibility = View.VISIBLE
                // For tiles not in the added list, the card background is always the default;
                // buttonClicked shows only through the text view's background.
                cvTile.setBackgroundResource(R.drawable.grid_default_background)
                ivDelete.visibility = View.GONE
            }
        }
    }

    /**
     * Inflates without attaching, leaving attachment to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup): TilesViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v: View = inflater.inflate(R.layout.tiles_delegate, parent, false)
        return TilesViewHolder(v)
    }

    /**
     * Claims every TileCell, whatever its position.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is TileCell

    /**
     * Looks up the four tile views once, when the holder is created, so binds reuse them.
     */
    class TilesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cvTile: CardView = itemView.findViewById(R.id.cvTile)
        val tvTile: AppCompatTextView = itemView.findViewById(R.id.tvTile)
        val etTile: AppCompatEditText = itemView.findViewById(R.id.etTile)
        val ivDelete: AppCompatImageView = itemView.findViewById(R.id.ivDelete)
    }

}
