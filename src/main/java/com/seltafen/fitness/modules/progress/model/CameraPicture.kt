package com.seltafen.fitness.modules.progress.model

/**
 * The camera pages; value is the page index.
 */
enum class CameraPicture(val value: Int) {
    FRONT_PIC(0),
    SIDE_PIC(1),
    BACK_PIC(2)
}
