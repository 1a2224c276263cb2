package com.seltafen.fitness.ui.workout

import com.seltafen.repository.data.Media

/**
 * Callback invoked with the second stream's media & its resolved url.
 * It passes the holders of both resolved medias & their urls on to resolve the stream urls
 * and initialise the player.
 *
 *@param media1 First stream's media after resolving
 *@param url1 First stream's url resolved from media above
 *@param model LiveWorkoutViewModel Model object of the Workout View Model
 *@param firstMedia [Media] object of first stream
 *@param secondMedia [Media] object of second stream
 */
internal class InitStreamsSecondMediaCallback(
    private val media1: Media,
    private val url1: String?,
    private val model: LiveWorkoutViewModel,
    private val firstMedia: Media?,
    private val secondMedia: Media?
) : (Media, String?) -> Unit {
    /**
     * Runs once the second media has resolved. It pairs that result with the first result captured
     * at construction. The first and second media are always passed to resolveUrls in that order.
     */
    override fun invoke(
        media2: Media,
        url: String?
    ) {
        model.resolveUrls(
            firstMedia, secondMedia,
            ResolvedMediaModel(
                media = media1,
                resolvedUrl = url1
            ), ResolvedMediaModel(
                media = media2,
                resolvedUrl = url
            )
        )
    }
}
