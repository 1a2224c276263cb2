package com.seltafen.fitness.modules.progress.model

/**
 * Camera screen geometry in pixels: the preview (feed) size and left offset, the frame kept in the
 * photo (req) and the preview's top margin.
 */
class CamMeasurement(
    val feedWidth: Int,
    val feedHeight: Int,
    val feedX: Float,
    val reqX: Float,
    val reqHeight: Int,
    val topMargin: Int
)
