/*
 * List cell wrapping one FeedbackChannel for the feedback channel rows.
 */
package com.seltafen.fitness.account

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.FeedbackChannel

class FeedbackChannelCell(val channel: FeedbackChannel) : Cell
