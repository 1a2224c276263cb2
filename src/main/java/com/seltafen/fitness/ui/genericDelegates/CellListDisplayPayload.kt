package com.seltafen.fitness.ui.genericDelegates

/**
 * Partial update for a display row: only its value changes.
 */
class CellListDisplayPayload(val value: String)
