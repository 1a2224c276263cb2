package com.seltafen.fitness.chromecast

import android.content.Context
import android.util.AttributeSet
import androidx.mediarouter.app.MediaRouteButton

/**
 * The cast button of the video player layouts; it can't be used while the device is offline.
 */
class CastMediaRouteButton : MediaRouteButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setInternetConnected(connected: Boolean) {
        isEnabled = connected
    }
}
