package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.Cell

/**
 * A client's testimonial; url is the client's picture and handle an Instagram handle.
 */
data class TestimonialItemCell(
    val testimonial: String?,
    val url: String?,
    val name: String?,
    val handle: String?,
    val userTitle: String?
) : Cell {
    var fillWidth: Boolean = false
}
