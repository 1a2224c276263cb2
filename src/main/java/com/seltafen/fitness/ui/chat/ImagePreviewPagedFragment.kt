/*
 * Previews a chat attachment before it is sent, reusing the shared viewModel and preview logic of
 * AbstractImagePreviewPagedFragment. Images are drawn from their destination path with
 * loadImageWithAspect, and other attachment types get a fixed icon chosen by type. Send asks the
 * view model to send the previewed message and then pops this fragment. Close clears both pending
 * previews before going back.
 */
package com.seltafen.fitness.ui.chat

import android.os.Bundle
import android.view.View
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.chat.legacy.utils.ChatAttachmentType
import com.seltafen.fitness.modules.chat.legacy.view.AbstractImagePreviewPagedFragment
import com.seltafen.fitness.support.extension.loadImageWithAspect
import kotlinx.android.synthetic.main.fragment_image_preview.view.*

class ImagePreviewPagedFragment : AbstractImagePreviewPagedFragment() {
    companion object {
        /**
         * The extension is stored under the "file_type" key.
         */
        fun newInstance(fileExtension: String): ImagePreviewPagedFragment {
            val fragment = ImagePreviewPagedFragment()
            val args = Bundle()
            args.putString("file_type", fileExtension)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_image_preview

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.ivSend.setOnClickListener {
            // The send request is made before the pop, while this fragment and its viewModel
            // reference are still live.
            viewModel.sendPreviewMessage()
            parentFragmentManager.popBackStack()
        }
        view.ivClose.setOnClickListener {
            // Both image and attachment previews are cleared, so neither stays set after the user
            // cancels.
            viewModel.setImagePreview(null)
            viewModel.setAttachmentPreview(null)
            activity?.onBackPressed()
        }
    }

    override fun showImagePreview(destinationPath: String) {
        val imagePreview = requireView().ivImagePreview
        imagePreview.loadImageWithAspect(destinationPath)
    }

    override fun showResourcePreview(type: ChatAttachmentType) {
        val imagePreview = requireView().ivImagePreview
        // PPT and PPTX share one icon, and so do XLS and XLSX. PDF has its own icon, and every
        // other type falls back to the document icon, so a DOCX shows ic_attachment_doc.
        val resourceId = when (type) {
            ChatAttachmentType.PPT, ChatAttachmentType.PPTX -> {
                R.drawable.ic_attachment_ppt
            }
            ChatAttachmentType.XLS, ChatAttachmentType.XLSX -> {
                R.drawable.ic_attachment_xls
            }
            ChatAttachmentType.PDF -> {
                R.drawable.ic_attachment_pdf
            }
            else -> {
                R.drawable.ic_attachment_doc
            }
        }
        imagePreview.setImageResource(resourceId)
    }

    override fun statusBarColor() = R.color.black

    override fun navigationBarColor() = R.color.black
}
