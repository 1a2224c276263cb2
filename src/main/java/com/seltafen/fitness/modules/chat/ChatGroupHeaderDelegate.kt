/*
 * Adapter delegate that draws ChatGroupsHeaderTitle items inside a RecyclerView list of Cells. The
 * delegate manager calls isForViewType to pick this delegate, then onCreateViewHolder to inflate
 * the header row. It then calls onBindViewHolder, which passes the item to the holder to set its
 * title text.
 */
package com.seltafen.fitness.modules.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ChatGroupHeaderDelegate(val onCellClickListner: OnCellClickListner) :
    AbsListItemAdapterDelegate<ChatGroupsHeaderTitle, Cell, ChatGroupHeaderDelegate.ChatGroupHeaderViewHolder>() {
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ChatGroupsHeaderTitle
    }

    override fun onCreateViewHolder(parent: ViewGroup): ChatGroupHeaderViewHolder {
        return ChatGroupHeaderViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_group_header, parent, false)
        )
    }

    /**
     * Payloads are ignored, so every bind, including a partial change, rewrites the whole title.
     */
    override fun onBindViewHolder(
        item: ChatGroupsHeaderTitle,
        holder: ChatGroupHeaderViewHolder,
        payloads: MutableList<Any>,
    ) {
        holder.bind(item)
    }

    inner class ChatGroupHeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: ChatGroupsHeaderTitle) {
            // The text view is looked up on each bind rather than cached in the holder.
            itemView.findViewById<AppCompatTextView>(R.id.groupChatsHeaderTv).text = item.title
        }

    }
}
