/*
 * Builds a Glide listener for one photo holder. It calls onImageLoadCompleted when the load
 * succeeds or fails, but only for the holder at HomeActivity.currentChildPosition and only once,
 * guarded by the holder's enterTransitionStarted flag.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import android.graphics.Bitmap
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.adapter.DetailCellListener
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Tells the listener once, when the photo the shared-element transition returns to has loaded or
 * failed, so the postponed transition can start.
 */
internal fun checkInImageRequestListener(
    holder: CheckInImageDelegate.CheckInImageCellHolder,
    listener: DetailCellListener
): RequestListener<Bitmap> = object : RequestListener<Bitmap> {

    private fun onLoadCompleted() {
        // Loads in other rows are ignored, because only the photo at the current child position
        // may release the transition.
        if (holder.adapterPosition != HomeActivity.currentChildPosition) return
        // getAndSet marks the transition as started in one step, so a second load, such as a
        // rebind, does not call the listener again.
        if (holder.enterTransitionStarted.getAndSet(true)) return
        listener.onImageLoadCompleted()
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        onLoadCompleted()
        // Returning false lets Glide go on with its usual failure handling on the target.
        return false
    }

    override fun onResourceReady(
        resource: Bitmap?,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        onLoadCompleted()
        // Returning false lets Glide still deliver the bitmap to the target.
        return false
    }
}
