/*
 * Turns the resolved urls of up to two workout streams into playable links and publishes them for
 * the player. It first rebuilds firstStreamMedia and secondStreamMedia as Chromecast wrappers. It
 * then resolves each url: a url containing the Vimeo marker is replaced by the playable link from
 * the Vimeo config, and any other url is used as is. Finally it posts a Pair to
 * multipleStreamLiveData when both links are present, or a single model to singleStreamLiveData
 * when one is missing.
 */
package com.seltafen.fitness.ui.workout

import android.net.Uri
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.fitness.ui.enums.toMediaEnum
import com.seltafen.repository.core.VimeoRepository
import com.seltafen.repository.data.Media
import com.seltafen.repository.data.vimeo.VimeoConfig

/**
 * Method to send Chromecast Video & Resolved Url Pair object through a live data
 *
 *@param firstMedia [Media] object
 *@param firstResolvedMedia Object containing resolved url for first media & the media itself
 *@param secondMedia [Media] object
 *@param secondResolvedMedia  Object containing resolved url for second media & the media itself
 */
internal suspend fun LiveWorkoutViewModel.resolveStreamUrls(
    firstMedia: Media?, firstResolvedMedia: ResolvedMediaModel?,
    secondMedia: Media?, secondResolvedMedia: ResolvedMediaModel?
) {

    // Stream media wrapper object for first variable
    val firstMediaType = firstMedia?.type?.toMediaEnum(MediaEnums.VIDEO)?.value
        ?: MediaEnums.VIDEO.value
    // A missing media or url still yields a wrapper, because the type falls back to VIDEO and the
    // url to an empty string.
    val firstUrl = firstResolvedMedia?.resolvedUrl ?: ""
    firstStreamMedia =
        ChromecastPlayableVideo(firstMediaType, firstUrl)

    // Stream media wrapper object for second variable
    val secondMediaType = secondMedia?.type?.toMediaEnum(MediaEnums.VIDEO)?.value
        ?: MediaEnums.VIDEO.value
     val secondUrl = secondResolvedMedia?.resolvedUrl ?: ""
    secondStreamMedia =
        ChromecastPlayableVideo(secondMediaType, secondUrl)

    // Extract the vimeo link for casting on chromecast
    val resolvedVideoUrlForFirstUrl = if (firstResolvedMedia?.resolvedUrl != null
        && firstResolvedMedia.resolvedUrl.contains(MediaEnums.VIMEO.value)
    ) {
        // The last path segment is taken as the Vimeo id, so a path ending in /12345 looks up
        // config 12345. A failed lookup or a missing segment gives null.
        val uri = Uri.parse(firstResolvedMedia.resolvedUrl)
        val resolved = uri?.lastPathSegment?.let { VimeoRepository.getVimeoConfigSync(it) }

        if (resolved?.isSuccessful == true) {
            val result = resolved.data()
            result?.playableLink
        } else {
            null
        }
    } else {
        val mediaPlayableUrl = firstResolvedMedia?.resolvedUrl
        // Only non-Vimeo urls are copied into vimeoPlayableVideo here, and the Vimeo branch leaves
        // that field of the wrapper unchanged.
        firstStreamMedia?.vimeoPlayableVideo = firstResolvedMedia?.resolvedUrl
        mediaPlayableUrl
    }

    val resolvedVideoUrlForSecondUrl = if (secondResolvedMedia?.resolvedUrl != null
        && secondResolvedMedia.resolvedUrl.contains(MediaEnums.VIMEO.value)
    ) {
        val uri = Uri.parse(secondResolvedMedia.resolvedUrl)
        val resolved = uri?.lastPathSegment?.let { VimeoRepository.getVimeoConfigSync(it) }

        if (resolved?.isSuccessful == true) {
            val result = resolved.data()
            result?.playableLink
        } else {
            null
        }
    } else {
        val mediaPlayableUrl = secondResolvedMedia?.resolvedUrl
        secondStreamMedia?.vimeoPlayableVideo = secondResolvedMedia?.resolvedUrl
        mediaPlayableUrl
    }

    // If one of the resolved urls is missing, post only the other stream
    if (resolvedVideoUrlForFirstUrl.isNullOrEmpty()) {
        // If the first link is null or empty, the second stream is posted alone. It is rebuilt
        // with its playable link when that link is non-null; otherwise the original model, which
        // may itself be null, is posted.
        singleStreamLiveData.postValue(
            if (resolvedVideoUrlForSecondUrl != null) {
                secondResolvedMedia?.media?.let {
                    ResolvedMediaModel(
                        media = it, resolvedVideoUrlForSecondUrl
                    )
                } ?: secondResolvedMedia
            } else {
                secondResolvedMedia
            }
        )
    } else if (resolvedVideoUrlForSecondUrl.isNullOrEmpty()) {
        // This is the mirror case: the second link is null or empty, so the first stream is posted
        // alone on the same terms.
        singleStreamLiveData.postValue(
            if (resolvedVideoUrlForFirstUrl != null) {
                firstResolvedMedia?.media?.let {
                    ResolvedMediaModel(
                        media = it, resolvedVideoUrlForFirstUrl
                    )
                } ?: firstResolvedMedia
            } else {
                firstResolvedMedia
            }
        )
    } else {
        // With both links present, the pair is posted only when both media are non-null; otherwise
        // nothing is posted at all.
        if (firstResolvedMedia?.media != null && secondResolvedMedia?.media != null) {
            multipleStreamLiveData.postValue(
                Pair(
                    ResolvedMediaModel(
                        media = firstResolvedMedia.media,
                        resolvedUrl = resolvedVideoUrlForFirstUrl
                    ),
                    ResolvedMediaModel(
                        media = secondResolvedMedia.media,
                        resolvedUrl = resolvedVideoUrlForSecondUrl
                    )
                )
            )
        }
    }


}
