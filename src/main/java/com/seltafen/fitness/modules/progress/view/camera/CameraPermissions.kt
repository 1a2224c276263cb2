/*
 * Returns the Manifest permission names for the camera and for reading and writing external
 * storage. It also returns the full-screen system UI flags, combined with bitwise or into one Int.
 */
package com.seltafen.fitness.modules.progress.view.camera

import android.Manifest
import android.view.View

internal fun cameraPermissionValue() = Manifest.permission.CAMERA

internal fun readExternalStoragePermissionValue() = Manifest.permission.READ_EXTERNAL_STORAGE

internal fun writeExternalStorageValue() = Manifest.permission.WRITE_EXTERNAL_STORAGE

/**
 * Immersive full screen: no status or navigation bar until the user swipes.
 */
internal fun flagsValue() = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
