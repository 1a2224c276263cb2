/*
 * Shows the chat channels in a bottom sheet whose only view is a RecyclerView built in code. The
 * list comes from chatGroupBriefs on a view model shared with the host activity. Tapping a channel
 * sets it active on that same view model and closes the sheet.
 */
package com.seltafen.fitness.modules.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.chat.legacy.viewmodel.ChatPagedFragmentViewModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Sheet listing the user's chat channels; picking one makes it the active chat.
 */
class ChatGroupsFragment : BottomSheetDialogFragment(), OnCellClickListner {

    val viewModel by sharedViewModel<ChatPagedFragmentViewModel>()

    /**
     * The adapter starts with an empty list, so it is valid before the first emission. Headers and
     * channel rows each have their own delegate.
     */
    private val adapter = ListDelegationAdapter<List<Cell>>(
        ChatGroupHeaderDelegate(this),
        ChatGroupBriefDelegate(this)
    ).apply { items = emptyList() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@ChatGroupsFragment.adapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing on the view lifecycle stops updates once the sheet's view is destroyed. Each
        // emission replaces the whole list and redraws all rows.
        viewModel.chatGroupBriefs.observe(viewLifecycleOwner) {
            adapter.items = it
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Clicks on any cell that is not a ChatGroupBrief, such as headers, do nothing.
     */
    override fun onCellClick(cell: Cell) {
        if (cell is ChatGroupBrief) {
            viewModel.setActiveGroup(cell.groupId)
            dismiss()
        }
    }
}
