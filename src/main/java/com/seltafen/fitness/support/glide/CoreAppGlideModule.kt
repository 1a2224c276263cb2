/*
 * Configures Glide with extra model loaders for LocalStorageFile and Firebase StorageReference, a
 * bounded memory cache and a download progress dispatcher. Callers report bytes read per request
 * key through ResponseProgressListener. DispatchingProgressListener looks up the UI listeners
 * registered with expect for that key, throttles each by its granularity and posts onProgress to
 * the main thread. Listeners and their last progress live in static maps under the companion's
 * lock, and a key is dropped once its download completes.
 */
package com.seltafen.fitness.support.glide

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.module.AppGlideModule
import com.google.firebase.storage.StorageReference
import java.io.InputStream

/**
 * Default Glide config and plugin
 */
@GlideModule
@Suppress("unused")
class CoreAppGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // append places these loaders after Glide's built-in ones, so these model types load as
        // streams through the factories.
        registry.append(
            LocalStorageFile::class.java, InputStream::class.java,
            LocalImageLoader.Factory()
        )
        registry.append(
            StorageReference::class.java, InputStream::class.java,
            FirebaseImageLoader.Factory()
        )
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // 1024 * 1024 * 20 is 20,971,520 bytes.
        val memoryCacheSizeBytes = 1024 * 1024 * 20 // 20mb
        builder.setMemoryCache(LruResourceCache(memoryCacheSizeBytes.toLong()))
    }

    fun interface ResponseProgressListener {
        fun update(key: String, bytesRead: Long, contentLength: Long)
    }

    /**
     * onProgress runs on the main thread because the dispatcher posts it through a main-looper
     * Handler.
     */
    interface UIProgressListener {
        // Controls how often the listener needs an update. 0% and 100% will always be dispatched.

        fun onProgress(bytesRead: Long, expectedLength: Long)

        // Return the granularity in percentage (0.0f to 100.0f).
        // If granularity is 1 percent, invoke the listener for every 1 percent loaded.
        // To avoid the overhead with almost no visual gain.
        // If 0, every time.
        fun getGranualityPercentage(): Float
    }

    class DispatchingProgressListener : ResponseProgressListener {

        private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

        override fun update(key: String, bytesRead: Long, contentLength: Long) {
            // Locks the companion, the monitor the @Synchronized companion methods use, so expect
            // and forget do not change the maps mid-dispatch.
            synchronized(Companion) {
            val listeners = LISTENERS[key]
            listeners ?: return
            // On completion the key is forgotten first, but the local listeners reference still
            // lets this final update go out.
            if (contentLength <= bytesRead) {
                forget(key)
            }
            listeners.forEach { listener ->
                val index = listeners.indexOf(listener)
                // The listener's list position selects its slot in the PROGRESSES list for this
                // key.
                if (needsDispatch(
                        key,
                        index,
                        bytesRead,
                        contentLength,
                        listener.getGranualityPercentage()
                    )
                ) {
                    handler.post { listener.onProgress(bytesRead, contentLength) }
                }
            }
            }
        }

        private fun needsDispatch(
            key: String,
            index: Int,
            current: Long,
            total: Long,
            granularity: Float
        ): Boolean {
            // The first byte, the last byte and zero granularity always dispatch.
            if (granularity == 0F || current == 0L || total == current) {
                return true
            }
            val percent = 100F * current.toFloat() / total.toFloat()
            // With granularity 5, 300 of 1000 bytes is 30% and bucket 6; 320 bytes stays in bucket
            // 6 and is skipped, while 350 bytes reaches bucket 7 and dispatches.
            val currentProgress = (percent / granularity).toLong()
            var progressLst = PROGRESSES[key]
            progressLst = progressLst ?: mutableListOf()
            val lastProgress = if (progressLst.size > index) progressLst[index] else null
            // A listener with no stored bucket dispatches and records its first bucket.
            if (null == lastProgress) {
                progressLst.add(currentProgress)
                PROGRESSES[key] = progressLst
                return true
            }
            return if (currentProgress != lastProgress) {
                progressLst[index] = currentProgress
                PROGRESSES[key] = progressLst
                true
            } else {
                false
            }
        }

        companion object {
            val TAG = "DPListener"
            /**
             * Listeners per key, and per key the last bucket sent to each listener, in the same
             * order.
             */
            private val LISTENERS = HashMap<String?, MutableList<UIProgressListener>>()
            private val PROGRESSES = HashMap<String?, MutableList<Long>>()

            @JvmStatic
            @Synchronized
            fun forget(key: String?) {
                LISTENERS.remove(key)
                PROGRESSES.remove(key)
            }

            @JvmStatic
            @Synchronized
            fun expect(key: String?, listener: UIProgressListener) {
                var listeners = LISTENERS[key]
                listeners = listeners ?: mutableListOf()
                // Registering the same listener twice for a key is ignored.
                if (!listeners.contains(listener)) {
                    listeners.add(listener)
                    LISTENERS[key] = listeners
                }
            }
        }
    }

    companion object {
        /**
         * These delegate to the dispatcher's companion, so callers need not reference the nested
         * class.
         */
        @JvmStatic
        fun forget(key: String?) {
            DispatchingProgressListener.forget(key)
        }

        /**
         * Listen for Glide image loading progress
         *
         * @param key      The key which identifies the image request would have made
         * @param listener The {@link UIProgressListener} for the given key
         */
        @JvmStatic
        fun expect(key: String?, listener: UIProgressListener) {
            DispatchingProgressListener.expect(key, listener)
        }

        val TAG = "CoreAppGlideModule"
    }
}
