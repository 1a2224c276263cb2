package com.seltafen.fitness.ui.cell

/**
 * Marker for every item shown through the adapter delegates.
 */
interface Cell
