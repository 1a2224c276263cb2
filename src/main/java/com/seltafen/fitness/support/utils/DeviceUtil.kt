/*
 * Picks size-bucket names for the screen from its width in density-independent units, using the
 * Koin-injected Application for display density. The result is computed on the first call and
 * cached in idealSizeOpts, so later calls reuse it even if the width changes.
 */
package com.seltafen.fitness.support.utils

import android.app.Application

import com.seltafen.fitness.support.extension.getScreenWidth

import org.koin.core.KoinComponent
import org.koin.core.inject

object DeviceUtil : KoinComponent {

    private val application: Application by inject()

    fun idealSizeOpts(): Array<String> {
        if (idealSizeOpts == null) {
            val width: Float = getDeviceWidthDensity()
            // Width is pixels divided by density: 1920 px at density 2.0 gives 960 and the list
            // lg, md, sm. Each list runs from the chosen bucket down to the smallest.
            if (width >= 960) {
                idealSizeOpts = LG_Opts
            } else if (width >= 720) {
                idealSizeOpts = MD_Opts
            } else {
                idealSizeOpts = SM_Opts
            }
        }
        return idealSizeOpts!!
    }

    fun getDeviceDensity(): Float {
        return application.getResources().getDisplayMetrics().density
    }

    fun getDeviceWidthDensity(): Float {
        return getScreenWidth() / getDeviceDensity()
    }

    private const val SM = "sm"
    private const val MD = "md"
    private const val LG = "lg"
    private val SM_Opts: Array<String> = arrayOf(SM)
    private val MD_Opts: Array<String> = arrayOf(MD, SM)
    private val LG_Opts: Array<String> = arrayOf(LG, MD, SM)
    private var idealSizeOpts: Array<String>? = null
}
