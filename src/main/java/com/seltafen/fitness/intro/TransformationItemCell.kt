package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.UserProfileUrl

/**
 * A client's transformation story; url is the client's picture, pics the story's images and
 * handle an Instagram handle or link.
 */
data class TransformationItemCell(
    val story: String?,
    val title: String?,
    val url: String?,
    val name: String?,
    val handle: String?,
    val userTitle: String?,
    val pics: List<UserProfileUrl>?
) : Cell {
    var fillWidth: Boolean = false
}
