package com.seltafen.fitness.ui.workout

import com.seltafen.repository.data.Media

/**
 * Callback invoked with the first stream's resolved media & url. It resolves the url of secondMedia
 * with [InitStreamsSecondMediaCallback], or resolves the stream urls directly when there is no second media.
 *
 *@param model LiveWorkoutViewModel Model object of the Workout View Model
 *@param firstMedia [Media] object of first stream
 *@param secondMedia [Media] object of second stream
 */
internal class InitStreamsFirstMediaCallback
    (
    private val secondMedia: Media?,
    private val model: LiveWorkoutViewModel,
    private val firstMedia: Media?
) :
    (Media, String?) -> Unit {
    override fun invoke(media1: Media, url1: String?) {
        // With no second media, streams resolve straight away with the first result and a null
        // second result.
        if (secondMedia == null) {
            model.resolveUrls(
                firstMedia, secondMedia,
                ResolvedMediaModel(
                    media = media1,
                    resolvedUrl = url1
                ), null
            )
        } else {
            // The second resolution starts only after the first completes, so resolveUrls receives
            // both results together through the chained callback.
            secondMedia.resolveUrlWorkout(
                InitStreamsSecondMediaCallback(
                    media1 = media1, url1 = url1, model = model,
                    firstMedia = firstMedia, secondMedia = secondMedia
                )
            )
        }
    }
}
