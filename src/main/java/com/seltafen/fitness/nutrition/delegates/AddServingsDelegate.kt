/*
 * Binds the add-serving row of a food detail list: a quantity field, a serving option spinner (or
 * a fixed label when only one option exists), a category spinner and add, save and remove buttons.
 * Edits from the field and both spinners are written into the AddServingCell and reported through
 * the listener's onCellChange, and button taps pass the cell to addFood, saveFood or removeFood.
 * The quantity field's plain tag holds the serving option last applied to it, and a keyed tag
 * holds an unrounded serving amount so the two-decimal text does not lose precision.
 */
package com.seltafen.fitness.nutrition.delegates

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.AddServingCell
import com.seltafen.fitness.nutrition.adapters.FoodDetailAdapter
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.views.DecimalDigitsInputFilter
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.data.ConsumptionType
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_add_serving.view.*

class AddServingsDelegate(val listener: FoodDetailAdapter.AddFoodListener) :
    AbsListItemAdapterDelegate<AddServingCell, Cell, AddServingsDelegate.CardAdapterViewHolder>() {

    // Only AddServingCell items are drawn by this delegate.
    override fun isForViewType(item: Cell, items: List<Cell>, position: Int): Boolean = item is AddServingCell

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder =
        CardAdapterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_add_serving, parent, false))

    override fun onBindViewHolder(item: AddServingCell, holder: CardAdapterViewHolder, payloads: MutableList<Any>) = holder.bind(item)

    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Kept so the next bind of a recycled holder can detach it; otherwise the old watcher
        // would keep writing into the cell of an earlier position.
        private var qtyWatcher: TextWatcher? = null

        fun bind(item: AddServingCell) {
            qtyWatcher?.let { itemView.etServingQty.removeTextChangedListener(it) }
            qtyWatcher = null
            // Clears an unrounded value left by a previously bound item so it cannot be matched
            // against this item's text.
            itemView.etServingQty.setTag(R.string.key_decimale, null)
            itemView.spinnerServing.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    item.selectedSpinner = item.list[position]
                    // The field is only rewritten when a different option is chosen, so a
                    // selection event for the already applied option, such as the one caused by
                    // setSelection during bind, leaves the stored quantity alone.
                    if (itemView.etServingQty.tag != item.selectedSpinner) {
                        if (item.selectedSpinner.selectedType == ConsumptionType.SERVING_SIZE.value) {
                            // A serving-size option shows the total amount, e.g. servingSize 30.0
                            // and qty 2.0 give 60.0 before localUnit converts it for the food's
                            // serving unit; a missing size counts as 0 and a missing qty as 1.
                            val tempDec = (item.selectedSpinner.servingSize ?: 0.0) * (item.selectedSpinner.qty ?: 1.0)
                            itemView.etServingQty.setTag(R.string.key_decimale, tempDec.localUnit(item.food.getServingUnit()))
                            itemView.etServingQty.setText(tempDec.localUnit(item.food.getServingUnit()).format(2))
                        } else {
                            itemView.etServingQty.setText(item.selectedSpinner.qty?.format(2))
                        }
                        itemView.etServingQty.tag = item.selectedSpinner
                    }
                    // Reported on every selection, even when the option did not change.
                    listener.onCellChange(item)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    itemView.spinnerServing.setSelection(item.list.indexOf(item.selectedSpinner))
                }
            }
            // Marks the cell's current option as already applied before the spinner's selection is
            // set below.
            itemView.etServingQty.tag = item.selectedSpinner
            itemView.etServingQty.setText(item.quantity.format(2))
            itemView.etServingQty.filters = arrayOf(DecimalDigitsInputFilter(2))
            // With one option there is nothing to pick, so its text is shown in etServings instead
            // of the spinner.
            if (item.list.size > 1) {
                val adapter = ArrayAdapter(itemView.context, R.layout.item_serving_spinner, item.list)
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                itemView.spinnerServing.adapter = adapter
                itemView.spinnerServing.setSelection(item.list.indexOf(item.selectedSpinner))
                Visibility(true, itemView.spinnerServing)
                Visibility(false, itemView.etServings)
            } else {
                Visibility(false, itemView.spinnerServing)
                Visibility(true, itemView.etServings)
                itemView.etServings.setText(item.selectedSpinner.toString())
            }

            // shouldSave switches between editing a saved entry (save and remove) and adding a new
            // one.
            Visibility(item.shouldSave, itemView.saveBtn, itemView.removeBtn)
            Visibility(!item.shouldSave, itemView.addMealBtn)
            val watcher = object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    var qty = p0.toString().localeDouble()
                    // A parsed value of 0.0 is stored as 1.0.
                    if (qty == 0.0) qty = 1.0
                    // Example: stored 58.3333 is shown as "58.33"; that text parses to 58.33, both
                    // format to "58.33", so quantity keeps 58.3333, while typing 59 stores 59.0.
                    var decQty = itemView.etServingQty.getTag(R.string.key_decimale)?.toString()?.localeDouble()
                    // Keep the unrounded serving size when the shown text is just its rounded form
                    item.quantity = if (qty.format(2) == decQty?.format(2)) decQty!! else qty
                    listener.onCellChange(item)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            }
            // Attached only after the text is set above, so binding itself does not report a
            // quantity change.
            qtyWatcher = watcher
            itemView.etServingQty.addTextChangedListener(watcher)
            Visibility(item.categoryList.isNotEmpty(), itemView.categorySpinner)
            itemView.categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // A category without a key is stored as an empty string.
                    item.category = item.categoryList[position].key ?: ""
                    listener.onCellChange(item)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    if (item.categoryList.isNotEmpty())
                        itemView.categorySpinner.setSelection(item.categoryList.indexOf(item.categoryList.first()))
                }
            }
            val adapter = ArrayAdapter(itemView.context, R.layout.item_serving_spinner, item.categoryList)
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
            itemView.categorySpinner.adapter = adapter

            // Each bind selects the first category, and the resulting selection event writes its
            // key into item.category.
            if (item.categoryList.isNotEmpty())
                itemView.categorySpinner.setSelection(item.categoryList.indexOf(item.categoryList.first()))
            // Each button hands the bound cell to the matching listener method.
            itemView.addMealBtn.setOnClickListener { listener.addFood(item) }
            itemView.saveBtn.setOnClickListener {
                listener.saveFood(item)
            }
            itemView.removeBtn.setOnClickListener {
                listener.removeFood(item)
            }
        }
    }
}
