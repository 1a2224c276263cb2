package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.OrderedCell
import com.seltafen.repository.data.TemplateLayout

/**
 * The coach's intro video; url is replaced by the playable link once it is known.
 */
class IntroVideoCell(
    override val order: Int,
    val templateLayout: TemplateLayout,
    var url: String?,
    val thumbnail: String? = null
) : OrderedCell
