package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

/**
 * A recipe document; hasQualifiedUrl tells a full URL from a relative storage path.
 */
class DocumentCell(
    val documentTitle: String,
    val documentPath: String,
    val documentType: String,
    val hasQualifiedUrl: Boolean
) : Cell
