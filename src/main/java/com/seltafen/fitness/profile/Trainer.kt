package com.seltafen.fitness.profile

const val FACEBOOK = "facebook"
const val INSTAGRAM = "instagram"
const val TWITTER = "twitter"
const val YOUTUBE = "youtube"

// Matches the link id against each LinkImages entry, falling back to Instagram
fun String.toLinkImage(): LinkImages =
    LinkImages.values().firstOrNull { it.linkName == this } ?: LinkImages.INSTAGRAM
