package com.seltafen.fitness.modules.profile.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * The toggle for reminders to connect a wearable.
 */
class ConnectedAppReminderCell(val reminderEnabled: Boolean) : Cell
