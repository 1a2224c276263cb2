/*
 * Shows a questionnaire step as a vertical list of selectable tiles and turns the chosen tiles
 * into the question's answer. When the question arrives, the list is built from the question's
 * options, any extra entries the user added earlier (kept in a stored list keyed by the question
 * title) and, if user text is enabled, an add tile. Taps change the selection in place, in either
 * single or multi select mode, and additions or deletions update the stored list and rebuild the
 * tiles. onNext then gathers the selected options and any typed text into an AnswerCell.
 */
package com.seltafen.fitness.questionaire

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.questionaire.TileQuestAdapter.AddTileListener
import com.seltafen.fitness.questionaire.TileQuestAdapter.TileQuestListener
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.repository.data.AddTileCell
import com.seltafen.repository.data.AnswerCell
import com.seltafen.repository.data.OptionCell
import com.seltafen.repository.data.QuestionCell
import com.seltafen.repository.data.QuestionType
import org.koin.androidx.viewmodel.ext.android.viewModel

class TileQuestFragment : BaseQuestFragment(), AddTileListener, OnCellClickListner, TileQuestListener {
    override val viewModel: CheckInQuestionnaireViewModel by viewModel()

    @LayoutRes
    override fun getLayoutRes(): Int {
        return R.layout.tile_fragment
    }

    /**
     * Stays null until onQuestion runs, so every use goes through safe calls and does nothing
     * before then.
     */
    private var adapter: TileQuestAdapter? = null

    /**
     * Method used to map data with UI
     */
    override fun onQuestion(questionCell: QuestionCell) {
        requireView().findViewById<AppCompatTextView>(R.id.tvHeader).text = questionCell.question.title
        // The fragment serves as all three adapter listeners, so tile clicks, add events and
        // deletes all come back to the methods below.
        adapter = TileQuestAdapter(this, this, this)
        requireView().findViewById<RecyclerView>(R.id.rvTile).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvTile).adapter = adapter
        postList()
    }

    /**
     * Method used to get answer from UI
     */
    override fun onNext(): QuestionCell? {
        // The order is fixed: selected options first, then typed texts, in adapter order.
        val answerList = mutableListOf<String>()
        adapter?.items?.filterIsInstance<OptionCell>()?.forEach { item ->
            if (item.isSelected == true)
                answerList.add(item.option)
        }
        adapter?.items?.filterIsInstance<AddTileCell>()?.forEach { item ->
            if (!item.text.isNullOrEmpty()) {
                item.text?.let {
                    answerList.add(it)
                    // The typed text is also saved as an extra entry so it shows up as a tile next
                    // time, and the list is rebuilt.
                    onItemAdded(it)
                }
            }
        }
        // The answer is set only when the question has an id; otherwise the question goes back
        // without a new answer.
        questionCell?.let { cell ->
            cell.question.id?.let { cell.answer = AnswerCell(it, answerList) }
        }
        return questionCell
    }

    /**
     * Rebuilds the tile list from scratch and restores the selection from the stored answer. For
     * example, with options A and B, answer [B], saved extras [X] and user text enabled, the list
     * is A (off), B (on), X (addable, off), then a fresh add tile.
     */
    private fun postList() {
        val currentOptionList = questionCell?.options
        val selected = questionCell?.answer?.answers
        val additionalList = questionCell?.question?.title?.let { getArrayList(it) }
        val list = mutableListOf<Cell>()
        currentOptionList?.forEach {
            // Resets the flag on the question's own option objects, so a missing answer leaves
            // every option unselected.
            it.isSelected = selected != null && selected.contains(it.option)
            list.add(it)
        }

        additionalList?.forEach {
            list.add(OptionCell(option = it, isSelected = selected?.contains(it) == true, isAddable = true))
        }

        if (questionCell?.question?.enableUserText == true)
            list.add(AddTileCell(false))
        adapter?.update(list)
    }

    override fun onItemAdded(text: String) {
        questionCell?.question?.title?.let { title ->
            val data = getArrayList(title).toMutableSet()
            data.add(text)
            saveArrayList(ArrayList(data.toMutableList()), title)
            postList()
        }
    }

    /**
     * Opening the add tile on a single select question clears the current choice, so the typed
     * text becomes the only answer.
     */
    override fun onAddClicked() {
        //Supposed to behave in a single select manner
        if (questionCell?.question?.type == QuestionType.SINGLE_SELECT.value) {
            adapter?.items?.filterIsInstance<OptionCell>()?.forEach {
                it.isSelected = false
            }
            // Refreshes rows from position 0. If the adapter is null, the count falls back to 1 -
            // 1 = 0.
            adapter?.notifyItemRangeChanged(0, (adapter?.itemCount ?: 1) - 1)
        }
    }

    override fun onCellClick(cell: Cell) {
        if (cell is OptionCell) {
            if (questionCell?.question?.type == QuestionType.SINGLE_SELECT.value) {
                adapter?.items?.filterIsInstance<OptionCell>()?.forEach {
                    it.isSelected = false
                }
                // Clearing first and then marking the tapped cell keeps exactly one selected
                // option.
                cell.isSelected = true
            } else {
                //handle multi select case
                cell.isSelected = cell.isSelected?.not()
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Removes the entry from the stored extras for this title and rebuilds. The stored answer
     * itself is left as it is.
     */
    override fun onDelete(optionCell: OptionCell) {
        questionCell?.question?.run {
            title?.let {
                val list = getArrayList(it)
                list.remove(optionCell.option)
                saveArrayList(list, it)
                postList()
            }
        }
    }

    companion object {
        fun instance(questionCell: QuestionCell): TileQuestFragment {
            val fragment = TileQuestFragment()
            val bundle = Bundle()
            // The question travels in the arguments under "key_question_cell", so it survives
            // fragment recreation.
            bundle.putParcelable("key_question_cell", questionCell)
            fragment.arguments = bundle
            return fragment
        }
    }
}
