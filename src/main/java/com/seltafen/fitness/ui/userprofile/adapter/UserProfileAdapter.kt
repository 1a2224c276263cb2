/*
 * Renders the profile menu from a fixed list and forwards each row's tap as an int to
 * setOnCellClick.
 */
package com.seltafen.fitness.ui.userprofile.adapter

import com.seltafen.fitness.modules.profile.view.delegate.UserProfileFooterDelegate
import com.seltafen.fitness.modules.profile.view.delegate.UserProfileItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericDelegates.SeparatorDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The profile menu: rows, separators and the footer; a row tap reports its ProfileSection ordinal.
 */
class UserProfileAdapter(items: List<Cell>, listener: OnCellClickListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        // Adds row, separator and footer delegates. The footer gets no callback here, whereas
        // AboutTrainerAdapter passes the same delegate a title-and-link lambda.
        delegatesManager.addDelegate(UserProfileItemDelegate { listener.setOnCellClick(it) })
            .addDelegate(SeparatorDelegate())
            .addDelegate(UserProfileFooterDelegate())
        this.items = items
    }

    interface OnCellClickListener {
        fun setOnCellClick(section: Int)
    }
}
