package com.seltafen.fitness.modules.home.model

import com.seltafen.fitness.ui.data.StickyNotificationType

/**
 * A plan banner on home. count is the number of days the message is about; the texts are set by
 * the screen from its keyed strings.
 */
class StickyNotificationModel(
    val type: StickyNotificationType,
    val count: Int,
    val link: String
) {
    private var mTitle: String? = null
    private var mSubtitle: String? = null

    val title: String?
        get() = mTitle

    val subtitle: String?
        get() = mSubtitle

    fun setTitle(title: String?) {
        mTitle = title
    }

    fun setSubtitle(subtitle: String?) {
        mSubtitle = subtitle
    }
}
