package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.OrderedCell

/**
 * Message the coach, and book a call when showVideoCall.
 */
data class IntroConnectCell(override val order: Int, val showVideoCall: Boolean) : OrderedCell
