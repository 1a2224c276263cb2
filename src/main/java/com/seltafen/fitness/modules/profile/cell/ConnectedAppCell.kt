/*
 * Cell for one fitness tracker, holding whether it is currently connected.
 */
package com.seltafen.fitness.modules.profile.cell

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.FitnessTracker

class ConnectedAppCell(val type: FitnessTracker, val isConnected: Boolean) : Cell
