package com.seltafen.fitness.modules.profile.models

/**
 * Footer with a text on each side, each optionally a link; name and version fill the two texts.
 */
class ProfileFooter(name: String? = null, version: String? = null) {
    var leftText: String? = name
    var rightText: String? = version
    var leftLink: String? = null
    var rightLink: String? = null
}
