package com.seltafen.fitness.support.utils

/**
 * Where a stored file belongs; selects its folder in storage.
 */
enum class UploadFileSource {
    CHECK_IN,
    CHAT,
    PROFILE,
    CHAT_ATTACHMENT,
    CHAT_VIDEO,
    CHAT_AUDIO
}
