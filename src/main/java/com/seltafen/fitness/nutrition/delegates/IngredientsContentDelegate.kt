/*
 * Renders one ingredient row of a recipe list in a RecyclerView, as the delegate that the adapter
 * picks for IngredientsContentCell items. onCreateViewHolder inflates the row, and
 * onBindViewHolder hands each cell to CardAdapterViewHolder.bind, which does all the work. bind
 * first sets the row's top margin and then builds one of three layouts. Two are column layouts:
 * one styles the amount and unit together, and the other puts amount, unit and name in separate
 * views. The third is a single bulleted line styled with spans, which also hides the quantity
 * views and re-anchors the content text to the parent's start.
 */
package com.seltafen.fitness.nutrition.delegates

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.IngredientsContentCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class IngredientsContentDelegate :
    AbsListItemAdapterDelegate<IngredientsContentCell, Cell, IngredientsContentDelegate.CardAdapterViewHolder>() {


    /**
     * Inflates with attachToRoot false because RecyclerView attaches the view itself. The parent
     * is still passed so the root's XML layout params are resolved against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.card_recipe_vertical_content, parent, false)
        return CardAdapterViewHolder(view)
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        // Returns false for every other Cell type, so the adapter never binds them through this
        // delegate.
        return item is IngredientsContentCell
    }

    override fun onBindViewHolder(
        item: IngredientsContentCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cell: IngredientsContentCell) {
            val ingredient = cell.ingredients
            val contentLayout = itemView.findViewById<ConstraintLayout>(R.id.mainContent)
            // The cast needs mainContent to be the item's root view, because only a direct child
            // of the RecyclerView has RecyclerView.LayoutParams; any other view throws
            // ClassCastException. The first row gets no top gap, and later rows get the 15 or 10
            // dimen depending on columnEnabled.
            contentLayout.layoutParams.apply {
                if (cell.firstElement)
                    (this as RecyclerView.LayoutParams).topMargin = 0
                else
                    (this as RecyclerView.LayoutParams).topMargin = if (cell.columnEnabled) {
                        itemView.context.resources.getDimensionPixelOffset(R.dimen.dimen_15)
                    } else {
                        itemView.context.resources.getDimensionPixelOffset(R.dimen.dimen_10)
                    }
            }

            // d is used below both as the displayed amount and as the search key for the bold
            // span, so both uses must come from this one call.
            val d = ingredient.servingSize.format(2)
            // The bold font may be null if it can't be loaded, and every span that uses it is then
            // skipped.
            val font = ResourcesCompat.getFont(itemView.context, R.font.montserratbold)
            if (cell.columnEnabled) {
                if (cell.isDefaultServing) {
                    val tvContent = itemView.findViewById<AppCompatTextView>(R.id.tvQtySuffix)
                    // In this layout tvQtySuffix shows the name with a trailing space, and
                    // tvContent shows the amount and unit.
                    val nameStr = SpannableString(ingredient.nameLocalized + " ")
                    // Only tvQty's typeface changes here; its text is left as it was.
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
                        ?.let {
                            itemView.findViewById<AppCompatTextView>(R.id.tvQty)
                                .setTypeface(it)
                        }
                    tvContent.text = nameStr

                    val sb = StringBuilder()
                    // A zero or negative size shows the unit alone, without an amount.
                    if (ingredient.servingSize > 0.0) {
                        sb.append("$d ")
                    }
                    sb.append(ingredient.servingUnit.localUnit())

                    val tvContentNew = itemView.findViewById<AppCompatTextView>(R.id.tvContent)
                    val string = SpannableString(sb)
                    font?.let {
                        if (ingredient.servingSize > 0.0) {
                            // The text starts with d, so the index is normally 0. If d reads "150"
                            // and the unit "g", the text is "150 g" and the bold covers 0 to 3,
                            // the number only.
                            val index = string.indexOf(d, 0, ignoreCase = false)
                            if (index != -1) {
                                string.setSpan(
                                    CustomTypefaceSpan("", it),
                                    0,
                                    index + d.length,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                )
                            }
                        } else {
                            // Without an amount, the whole string, which is just the unit, is
                            // bold.
                            string.setSpan(
                                CustomTypefaceSpan("", it),
                                0,
                                string.length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                        }
                    }
                    tvContentNew.text = string
                } else {
                    // Here the amount, unit and name each go to their own view. tvQty is set to an
                    // empty string rather than left holding an earlier bind's value.
                    if (ingredient.servingSize > 0.0) {
                        itemView.findViewById<AppCompatTextView>(R.id.tvQty).text =
                            "$d "
                    } else {
                        itemView.findViewById<AppCompatTextView>(R.id.tvQty).text = ""
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.tvQtySuffix).text =
                        ingredient.servingUnit.localUnit()

                    itemView.findViewById<AppCompatTextView>(R.id.tvContent).text =
                        ingredient.nameLocalized
                }
            } else {
                // Builds a single bulleted line of bullet, amount, unit label and name. For
                // example, if the amount reads 2.5 and the label reads cup, the line is "· 2.5 cup
                // Oats".
                val sb = StringBuilder()
                sb.append("· ")

                // With a servingType, the size is converted into that unit and the servingType
                // label is shown; otherwise it is converted by servingUnit, whose label is shown.
                val s = if (ingredient.servingType.isNotEmpty())ingredient.servingSize.localUnit(
                    ingredient.servingType
                ) else ingredient.servingSize.localUnit(ingredient.servingUnit)
                
                // servingType holds the formatted amount, not a type, and it is also the search
                // key for the bold span below.
                val servingType = (s.format(2))

                if (ingredient.servingSize> 0.0){
                    sb.append("$servingType ")
                }
                sb.append("${if (ingredient.servingType.isNotEmpty()) ingredient.servingType.localUnit() else ingredient.servingUnit.localUnit()} ")
                sb.append(ingredient.nameLocalized)

                val tvContent = itemView.findViewById<AppCompatTextView>(R.id.tvContent)
                val output = SpannableString(sb.toString())
                // Index 0 to 1 is the bullet, which gets the meal color and, when the font has
                // loaded, bold.
                output.setSpan(
                    ForegroundColorSpan(ConfigUtils.getMealColor()),
                    0,
                    1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )

                font?.let {
                    output.setSpan(
                        CustomTypefaceSpan("", it),
                        0,
                        1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }

                if (ingredient.servingSize > 0.0) {
                    // Searches for the displayed amount, which follows the bullet, so the bold
                    // lands on the number as shown, converted or not.
                    val result = output.indexOf(servingType,0,ignoreCase = false)
                    // indexOf returns the first match. In "· 2.5 cup Oats" it finds 2, so the bold
                    // covers 2 to 5.
                    if (font != null && result != -1)
                        output.setSpan(
                            CustomTypefaceSpan("", font),
                            result,
                            result + servingType.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )                }

                // This search always uses the servingUnit label, even when the servingType label
                // was shown. When that text isn't in the line, no span is added; otherwise its
                // first occurrence is made semi-bold.
                val result = output.indexOf(ingredient.servingUnit.localUnit(),0,ignoreCase = false)
                if (result != -1) {
                    val fontSemiBold = ResourcesCompat.getFont(
                        itemView.context,
                        R.font.montserratsemibold
                    )
                    fontSemiBold?.let {
                        output.setSpan(
                            CustomTypefaceSpan("", it),
                            result,
                            result + ingredient.servingUnit.localUnit().length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }
                }
                tvContent.text = output


                // In the bulleted layout the text color is fixed to black, and the separate
                // quantity views are hidden.
                itemView.findViewById<AppCompatTextView>(R.id.tvContent)
                    .setTextColor(itemView.resources.getColor(R.color.black))
                Visibility(
                    false, itemView.findViewById(R.id.tvQty),
                    itemView.findViewById(R.id.tvQtySuffix)
                )

                // Moves tvContent's start to the parent's start so it takes the space of the
                // hidden quantity views. clone copies the current constraints, clear drops the old
                // start link so connect leaves only one, and applyTo writes them back. If the
                // parent isn't a ConstraintLayout, nothing changes.
                val constraintSet = ConstraintSet()
                val constraintLayout =
                    itemView.findViewById<AppCompatTextView>(R.id.tvContent).parent as? ConstraintLayout
                constraintLayout?.let {
                    constraintSet.clone(it)
                    constraintSet.clear(R.id.tvContent, ConstraintSet.START)
                    constraintSet.connect(
                        R.id.tvContent,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START
                    )

                    constraintSet.applyTo(it)
                }
            }

        }
    }
}
