package com.seltafen.fitness.ui.enums

/**
 * Media types as they are stored in media entries.
 */
enum class MediaEnums(val value: String) {
    VIDEO("video"),
    IMAGE("image"),
    VIMEO("vimeo"),
    YOUTUBE("youtube"),
    LINK("link"),
    FILE("file")
}

/**
 * The media type with this value, or default when none has it.
 */
fun String.toMediaEnum(default: MediaEnums): MediaEnums =
    MediaEnums.values().firstOrNull { it.value == this } ?: default
