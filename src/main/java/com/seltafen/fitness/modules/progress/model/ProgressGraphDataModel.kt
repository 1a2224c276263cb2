package com.seltafen.fitness.modules.progress.model

/**
 * A measurement's summary, its graph points and the user's target, if any.
 */
class ProgressGraphDataModel(
    val measurementModel: MeasurementModel,
    val graphValues: List<GraphEntryModel>,
    val goal: Float?
)
