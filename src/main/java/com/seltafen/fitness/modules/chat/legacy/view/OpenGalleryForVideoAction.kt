/*
 * Wraps opening the fragment's video gallery as a plain () -> Unit callback.
 */
package com.seltafen.fitness.modules.chat.legacy.view

internal class OpenGalleryForVideoAction(
    private val fragment: AbstractChatPagedFragment
) : () -> Unit {

    override fun invoke() {
        fragment.openGalleryForVideo()
    }
}
