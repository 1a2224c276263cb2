package com.seltafen.fitness.ui.cropper

/**
 * Options of the crop screen.
 */
object CropImageView {
    /**
     * When the crop window shows its guide lines.
     */
    enum class Guidelines { OFF, ON_TOUCH, ON }
}
