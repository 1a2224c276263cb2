package com.seltafen.fitness.modules.chat.legacy.utils

/**
 * Documents that can be sent in chat; extension is compared without its dot, ignoring case.
 */
enum class ChatAttachmentType(val extension: String) {
    PDF("pdf"),
    DOC("doc"),
    DOCX("docx"),
    XLS("xls"),
    XLSX("xlsx"),
    PPT("ppt"),
    PPTX("pptx")
}

enum class ChatImageType(val extension: String, val mimeType: String) {
    JPG("jpg", "image/jpeg"),
    PNG("png", "image/png")
}

enum class ChatVideoType(val extension: String, val mimeType: String) {
    MP4("mp4", "video/mp4"),
    THREE_GP("3gp", "video/3gpp")
}

enum class ChatAudioType(val extension: String) {
    MP3("mp3")
}
