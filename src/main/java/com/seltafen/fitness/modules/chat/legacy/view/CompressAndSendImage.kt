/*
 * Compresses a picked image into the chat image folder under a random name, stores it as the view
 * model's pending preview, then shows the preview screen for gallery picks or sends it at once
 * otherwise. Compression runs on the caller's dispatcher; only the final UI steps switch to Main.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import android.net.Uri

import com.seltafen.fitness.modules.chat.legacy.local.ImagePreview
import com.seltafen.fitness.modules.chat.legacy.local.MessageType
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.FileUtils

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CompressAndSendImage(
    private val uri: Uri,
    private val fragment: AbstractChatPagedFragment,
    private val isFromGallery: Boolean
) {
    suspend fun compressAndSend() {
        // A fresh UUID name keeps each compressed copy from overwriting an earlier one.
        val name = UUID.randomUUID().toString()
        val mimeType = FileUtils.getMimeType(uri)
        val extension = FileUtils.getExtensionType(mimeType)

        val imgFilePath = ChatUtils.getChatImagePath("$name$extension")

        // Max dimension 1920px, quality 80
        val data = ImageCompressionUtil.compressImage(
            File(FileUtils.getPath(uri)!!),
            FileUtils.getBitmapCompressFormat(mimeType),
            ChatUtils.compressedFileMaxSize,
            ChatUtils.compressedImageQuality,
            imgFilePath
        )

        fragment.viewModel.setImagePreview(ImagePreview(
            ImageCompressionUtil.encode(uri),
            MessageType.IMAGE,
            data.file.name,
            data.aspect
        ))

        // Clearing the video and file previews leaves the image as the only pending attachment.
        fragment.viewModel.setAttachmentVideoPreview(null)
        fragment.viewModel.setAttachmentPreview(null)

        withContext(Dispatchers.Main) {
            fragment.showLoading(false)
            // Gallery picks wait for the user to confirm in the preview; other sources send
            // straight away.
            if (isFromGallery)
                fragment.showImagePreview()
            else {
                fragment.viewModel.sendPreviewMessage()
            }
        }
    }
}
