package com.seltafen.fitness.ui.cell

/**
 * The "Cancel" row at the end of a list of choices.
 */
class CancelCell : Cell
