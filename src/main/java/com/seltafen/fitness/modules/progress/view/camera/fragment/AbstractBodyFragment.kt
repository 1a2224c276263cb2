/*
 * Base for camera-screen fragments that share one CameraViewModel with the host activity, draw an
 * optional guidance overlay on image views and load captured image bytes from LiveData into them
 * with Glide. Subclasses call initView to bind an image view to a byte stream and implement
 * updateView. toggleGrid stores the flag and then calls updateView, so each subclass can re-apply
 * the overlay through the protected helper.
 */
package com.seltafen.fitness.modules.progress.view.camera.fragment

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import com.seltafen.fitness.modules.progress.viewmodel.CameraViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlin.LazyThreadSafetyMode
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

abstract class AbstractBodyFragment : BaseFragment<CameraViewModel>() {
    var gender: String = ""

    private var shouldShowGrid: Boolean = true

    /**
     * The view model is created on first read without locking, so it must only be read from a
     * single thread.
     */
    private val viewModelDelegate = lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<CameraViewModel>()
    }

    override val viewModel: CameraViewModel get() {
        return viewModelDelegate.value
    }

    abstract fun updateView()

    /**
     * Both Glide caches are bypassed, so each emitted byte array is decoded afresh.
     */
    private fun updatePic(ba: ByteArray, imageView: AppCompatImageView) {
        Glide
            .with(imageView)
            .load(ba)
            .apply(
                RequestOptions
                    .diskCacheStrategyOf(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .into(imageView)
    }

    /**
     * Show or hide the guidance grid based on flag
     */
    fun toggleGrid(gridVisible: Boolean) {
        shouldShowGrid = gridVisible
        updateView()
    }

    protected fun updateView(image: AppCompatImageView?, drawableResId: Int) {
        image?.setImageDrawable(
            if (shouldShowGrid)
                ContextCompat.getDrawable(activity!!, drawableResId) else null
        )
    }

    protected fun initView(
        imageView: AppCompatImageView,
        drawableResId: Int,
        liveData: LiveData<ByteArray?>,
        isFront: Boolean
    ) {
        // Back views get the overlay at once, whatever the grid flag says; front views get nothing
        // here.
        if (!isFront)
            imageView.setImageDrawable(ContextCompat.getDrawable(activity!!, drawableResId))

        liveData.observe(viewLifecycleOwner) {
            // Null emissions are ignored, so the previous picture stays shown.
            it?.let {
                updatePic(it, imageView)
            }
        }
    }
}
