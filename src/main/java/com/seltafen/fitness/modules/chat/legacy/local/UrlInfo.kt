package com.seltafen.fitness.modules.chat.legacy.local

/**
 * Link preview of a url, from its Open Graph (or Twitter) tags.
 */
data class UrlInfo(
    val url: String,
    val siteName: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null
)
