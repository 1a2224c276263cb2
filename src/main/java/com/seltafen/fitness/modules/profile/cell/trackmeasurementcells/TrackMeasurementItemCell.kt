package com.seltafen.fitness.modules.profile.cell.trackmeasurementcells

import com.seltafen.fitness.ui.cell.Cell

/**
 * A measurement the user can choose to track; mandatory ones the coach has not let the user turn
 * off (userEnabled false) cannot be unchecked.
 */
class TrackMeasurementItemCell(
    val titleText: String,
    var trackStatus: Boolean,
    val priority: Long?,
    val target: Double?,
    val firestoreKey: String,
    val optional: Boolean,
    val userEnabled: Boolean,
    val isMandatory: Boolean
) : Cell
