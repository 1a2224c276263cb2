package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.OrderedCell
import com.seltafen.repository.data.TemplateMedia

/**
 * The hero banner: images slide behind the title; the button leads to buttonLink.
 */
data class IntroHeaderCell(
    override val order: Int,
    val title: String?,
    val description: String? = null,
    val images: List<TemplateMedia>? = null,
    val buttonText: String? = null,
    val buttonLink: String? = null
) : OrderedCell {
    val subtitle: String?
        get() = description
}
