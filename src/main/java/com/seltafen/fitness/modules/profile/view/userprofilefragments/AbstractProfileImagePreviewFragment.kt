package com.seltafen.fitness.modules.profile.view.userprofilefragments

import com.seltafen.fitness.ui.core.PlainFragment

/**
 * Shows a picked profile image before it is uploaded.
 */
abstract class AbstractProfileImagePreviewFragment : PlainFragment() {

    abstract fun showImagePreview(destinationPath: String)
}
