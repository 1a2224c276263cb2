package com.seltafen.fitness.profile

import com.seltafen.fitness.R

/**
 * Icon of each known social network, matched by the link's name (linkName).
 */
enum class LinkImages(val linkName: String, val resId: Int) {
    FACEBOOK(com.seltafen.fitness.profile.FACEBOOK, R.drawable.ic_facebook_small),
    INSTAGRAM(com.seltafen.fitness.profile.INSTAGRAM, R.drawable.ic_instagram_small),
    TWITTER(com.seltafen.fitness.profile.TWITTER, R.drawable.ic_twitter_small),
    YOUTUBE(com.seltafen.fitness.profile.YOUTUBE, R.drawable.ic_youtube_small)
}
