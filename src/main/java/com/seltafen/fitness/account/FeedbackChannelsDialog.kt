/*
 * Shows feedback channels in a bottom sheet. The instance factory stores the channel list in the
 * fragment arguments. onViewCreated reads them back, turns each channel into a
 * FeedbackChannelCell, adds a CancelCell at the end and hands the list to the adapter. Taps return
 * through onCellClick: a channel opens its url, if it has one, through a view intent, and then
 * closes the sheet, while cancel only closes it.
 */
package com.seltafen.fitness.account

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.ui.cell.CancelCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.repository.data.FeedbackChannel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FeedbackChannelsDialog : BottomSheetDialogFragment(), OnCellClickListner {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_feedback_channels, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog passes itself to the adapter as the click listener, so both row types report
        // to onCellClick.
        val adapter = FeedbackChannelAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // If there are no arguments, the adapter never gets data and the sheet stays empty. An
        // empty channel list still gives a lone cancel row. For example, two channels give three
        // rows, with cancel last.
        arguments?.getParcelableArrayList<FeedbackChannel>(KEY_FEEDBACK_CHANNELS)?.let {
            val list = ArrayList<Cell>()
            list.addAll(it.map { channel -> FeedbackChannelCell(channel) })
            list.add(CancelCell())
            adapter.setData(list)
        }
    }

    override fun onCellClick(cell: Cell) {
        when (cell) {
            is FeedbackChannelCell -> {
                // A channel with a null url just closes the sheet; dismiss runs after the launch
                // attempt either way.
                cell.channel.url?.let(::openLink)
                dismiss()
            }
            is CancelCell -> {
                dismiss()
            }
        }
    }

    /**
     * The system picks a handler for the ACTION_VIEW intent. If none exists, the
     * ActivityNotFoundException is swallowed and the tap only dismisses.
     */
    private fun openLink(link: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    companion object {
        const val KEY_FEEDBACK_CHANNELS = "key_feedback_channels"
        /**
         * Build the dialog through this factory so the channels land in the arguments under
         * KEY_FEEDBACK_CHANNELS, where onViewCreated expects them.
         */
        fun instance(channels: ArrayList<FeedbackChannel>) =
            FeedbackChannelsDialog().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(KEY_FEEDBACK_CHANNELS, channels)
                }
            }
    }
}
