package com.seltafen.fitness.support.utils

import android.content.Context
import android.media.MediaScannerConnection

/**
 * Asks the media scanner to add the files at paths to the gallery.
 */
fun scanFilesInBackground(context: Context, paths: Array<String>) {
    if (paths.isNotEmpty()) MediaScannerConnection.scanFile(context, paths, null, null)
}
