/*
 * Base for fragments that preview a chat attachment once the view exists. Subclasses render either
 * an image or a non-image resource. A "file_type" argument selects the resource preview, and when
 * it is absent, the image comes from the ViewModel shared with the activity.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import android.os.Bundle
import android.view.View
import com.seltafen.fitness.modules.chat.legacy.utils.ChatAttachmentType
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.modules.chat.legacy.viewmodel.ChatPagedFragmentViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.core.BaseViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractImagePreviewPagedFragment : BaseFragment<BaseViewModel>() {

    override val viewModel: ChatPagedFragmentViewModel by sharedViewModel()

    abstract fun showImagePreview(destinationPath: String)

    abstract fun showResourcePreview(type: ChatAttachmentType)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkArgumentAndSetPreview()

    }

    private fun checkArgumentAndSetPreview() {
        val fileType = arguments?.getString("file_type", "")
        // Arguments are cleared after reading, so a recreated fragment no longer sees the file
        // type and takes the image path.
        arguments?.clear()

        if (!fileType.isNullOrEmpty()) {
            showResourcePreview(getExtensionType(fileType))
        } else {
            viewModel.getImagePreview()?.let {
                showImagePreview(ChatUtils.getChatImagePath(it.compressedFileName))
            }
        }
    }

    /**
     * Dots are stripped before a case-insensitive match, so ".PDF" matches a type whose extension
     * is "pdf". An unmatched extension falls back to DOC.
     */
    private fun getExtensionType(extension: String): ChatAttachmentType {
        var type = ChatAttachmentType.DOC
        for (it in ChatAttachmentType.values()) {
            if (it.extension.equals(extension.replace(".", ""), true)) {
                type = it
                break
            }
        }
        return type
    }
}
