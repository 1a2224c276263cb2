/*
 * Renders a fixed list of connected-app rows and the reminder row, each through its own delegate.
 * Clicks and toggle changes go straight to the two lambdas given at construction.
 */
package com.seltafen.fitness.ui.userprofile.adapter

import com.seltafen.fitness.modules.profile.cell.ConnectedAppCell
import com.seltafen.fitness.modules.profile.cell.ConnectedAppReminderCell
import com.seltafen.fitness.modules.profile.view.delegate.ConnectedAppDelegate
import com.seltafen.fitness.modules.profile.view.delegate.ConnectedAppReminderDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Wearable apps to connect, and the reminder toggle.
 */
class ConnectedAppAdapter(
    items: List<Cell>,
    onAppClick: (ConnectedAppCell) -> Unit,
    onReminderChanged: (ConnectedAppReminderCell) -> Unit
) : ListDelegationAdapter<List<Cell>>() {

    init {
        // The lambdas are handed on unchanged, so each one gets the cell of the row that fired.
        delegatesManager.addDelegate(ConnectedAppDelegate(onAppClick))
            .addDelegate(ConnectedAppReminderDelegate(onReminderChanged))
        this.items = items
    }
}
