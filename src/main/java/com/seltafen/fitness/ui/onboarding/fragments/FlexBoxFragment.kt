/*
 * Presents an onboarding multi-choice step as wrapping chips, with a text field for adding custom
 * answers. sendData fills a cell list from the step's tile items. The adapter renders that same
 * list, so each change edits the list and then notifies the adapter. Typed answers are appended
 * after the original items, whose count is kept in initialSize so removeChangesOnSkip can tell
 * them apart. Focus, keyboard visibility and pause events reset the field's look, its text and the
 * trailing add cell's selection.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.cell.FlexAddCell
import com.seltafen.fitness.modules.profile.onboarding.cell.FlexCell
import com.seltafen.fitness.modules.profile.onboarding.model.OnBoardingResponse
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractFlexBoxFragment
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.helper.KeyboardVisibilityDetector
import com.seltafen.fitness.ui.helper.KeyboardVisibilityListener
import com.seltafen.fitness.ui.onboarding.adapter.FlexBoxAdapter
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

class FlexBoxFragment : AbstractFlexBoxFragment(), FlexBoxAdapter.FlexItemClicks,
    KeyboardVisibilityListener {

    private var response: OnBoardingResponse.Steps? = null
    /**
     * Set when the field loses focus so that onAddMore takes its reset branch, which clears the
     * flag again.
     */
    private var isAddOtherSelected: Boolean = false
    private lateinit var rvAdapter: FlexBoxAdapter
    private lateinit var layoutManager: FlexboxLayoutManager
    private var currentFragmentIndex: Int? = 0
    /**
     * Number of items from the step data; positions below it are original chips and positions at
     * or above it were added by the user.
     */
    private var initialSize: Int = 0
    /**
     * Shared with the adapter through setData, so every change here needs a matching notify call.
     */
    private val list = mutableListOf<Cell>();

    override fun getLayoutRes(): Int {
        return R.layout.flexbox_fragment

    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // If there are no arguments, the previous index is kept.
        currentFragmentIndex = arguments?.getInt("currentFragmentIndex", 0) ?: currentFragmentIndex
        currentFragmentIndex?.let { getData(it) }
        setAdapter()
        // Losing focus resets the field to the grey style and clears its text; gaining focus
        // switches it to the purple style.
        requireView().findViewById<AppCompatEditText>(R.id.etAddOther).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    isAddOtherSelected = true
                    onAddMore()
                } else {
                    onAddMore()
                }
            }

        requireView().findViewById<AppCompatEditText>(R.id.etAddOther)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE && !TextUtils.isEmpty(
                        requireView().findViewById<AppCompatEditText>(
                            R.id.etAddOther
                        ).text.toString().trim()
                    )
                ) {
                    addNewItem(
                        requireView().findViewById<AppCompatEditText>(R.id.etAddOther).text.toString()
                    )
                    requireView().findViewById<AppCompatEditText>(R.id.etAddOther).text?.clear()
                }
                false
            }
    }

    private fun setAdapter() {
        rvAdapter = FlexBoxAdapter(this)
        layoutManager = FlexboxLayoutManager(activity)
        // Chips flow in rows, wrapping onto new lines and centred on each line.
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.CENTER
        requireView().findViewById<RecyclerView>(R.id.rvFlexbox).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvFlexbox).adapter = rvAdapter
    }

    override fun sendData(response: OnBoardingResponse.Steps) {
        this.response = response
        initialSize = response.tileData.items.size
        activity?.let {
            KeyboardVisibilityDetector.setKeyboardVisibilityListener(it, this)
        }
        // The list is filled only while empty, so repeated calls keep existing cells and their
        // selections, while initialSize is still refreshed.
        if (list.isEmpty()) {
            for (item in response.tileData.items) {
                list.add(FlexCell(item.title))
            }
        }
        list.let {
            rvAdapter.setData(it)
        }
    }


    private fun addNewItem(item: String) {
        // Inserting at the current size appends the new chip at the end, and it starts out
        // selected.
        list.size.let {
            list.add(it, FlexCell(item, true, true))
            (list[it] as FlexCell).isSelected = true
            rvAdapter.notifyDataSetChanged()
        }
    }

    private fun onAddMore() {
        if (!isAddOtherSelected) {
            requireView().findViewById<AppCompatEditText>(R.id.etAddOther).background =
                activity?.let { ContextCompat.getDrawable(it, R.drawable.round_purple_corners_white_body) }
            requireView().findViewById<AppCompatEditText>(R.id.etAddOther).requestFocus()
        } else {
            isAddOtherSelected = false
            requireView().findViewById<AppCompatEditText>(R.id.etAddOther).background =
                activity?.let { ContextCompat.getDrawable(it, R.drawable.round_grey_corners_white_body) }
            requireView().findViewById<AppCompatEditText>(R.id.etAddOther).text?.clear()
        }
    }

    private fun clearEditText() {
        // Turning focusability off makes the field drop focus, which runs the focus listener's
        // reset branch; it is then turned back on so the field can be tapped again.
        requireView().findViewById<AppCompatEditText>(R.id.etAddOther).isFocusableInTouchMode =
            false
        requireView().findViewById<AppCompatEditText>(R.id.etAddOther).isFocusable = false
        requireView().findViewById<AppCompatEditText>(R.id.etAddOther).isFocusableInTouchMode =
            true
        requireView().findViewById<AppCompatEditText>(R.id.etAddOther).isFocusable = true
        requireView().findViewById<AppCompatEditText>(R.id.etAddOther).clearFocus()
        KeyboardUtil.hideKeyboard(activity)
    }

    /**
     * Tapping any chip toggles its selection and also closes the text field and the keyboard.
     */
    override fun onItemClick(position: Int) {
        (list[position] as FlexCell).isSelected = (list[position] as FlexCell).isSelected.not()
        rvAdapter.notifyItemChanged(position)
        clearEditText()
    }
    override fun onDeleteItemClick(position: Int) {
        list.removeAt(position)
        rvAdapter.notifyItemRemoved(position)
        // The chips after it moved up one, so they are bound again with their new positions.
        rvAdapter.notifyItemRangeChanged(position, list.size - position)
    }

    /**
     * When the keyboard hides, a trailing add cell is deselected and the whole list is redrawn.
     */
    override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean) {
        if (!keyboardVisible) {
            if (list[list.size - 1] is FlexAddCell) {
                (list[list.size - 1] as FlexAddCell).isSelected = false
            }
            rvAdapter.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        // The field is cleared before pausing so its focus and the keyboard do not carry over.
        clearEditText()
        super.onPause()
    }

    // Deselects the original items and drops every item the user added
    fun removeChangesOnSkip() {
        // The first initialSize cells are taken to be the original FlexCell items.
        for (index in 0 until initialSize) {
            (list[index] as FlexCell).isSelected = false
        }
        // Removing from the end downwards keeps the indices still to be removed valid; with
        // initialSize 4 and six cells, index 5 and then index 4 are removed.
        for (index in list.size - 1 downTo initialSize)
            list.removeAt(index)
        rvAdapter.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(currentFragmentIndex: Int): FlexBoxFragment {
            val fragment = FlexBoxFragment()
            val bundle = Bundle()
            bundle.putInt("currentFragmentIndex", currentFragmentIndex)
            fragment.arguments = bundle
            return fragment
        }
    }
}
