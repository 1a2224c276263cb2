/*
 * Glide model loader for LocalStorageFile. When the load data is built, it checks whether the
 * local copy exists and picks either a fetcher that streams that file or the storage fetcher that
 * downloads it. Both choices use the storage reference's path as the cache key, so a cached
 * download and a later local copy share one entry.
 */
package com.seltafen.fitness.support.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Loads a LocalStorageFile from its local copy when that exists, else from storage. Both are
 * cached under the storage path.
 */
class LocalImageLoader : ModelLoader<LocalStorageFile, InputStream> {

    override fun buildLoadData(
        model: LocalStorageFile,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        // Existence is checked when the load data is built, not when the fetch runs.
        val local = File(model.localPath)
        val fetcher = if (local.exists()) LocalFileFetcher(local)
        else FirebaseImageLoader.StorageFetcher(model.storageReference)
        return ModelLoader.LoadData(ObjectKey(model.storageReference.path), fetcher)
    }

    override fun handles(model: LocalStorageFile): Boolean = true

    class Factory : ModelLoaderFactory<LocalStorageFile, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<LocalStorageFile, InputStream> =
            LocalImageLoader()

        override fun teardown() {}
    }

    /**
     * Streams a file already on disk; it makes no temporary file, so cleanup only closes the
     * stream.
     */
    private class LocalFileFetcher(private val file: File) : DataFetcher<InputStream> {

        private var stream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                stream = FileInputStream(file)
                callback.onDataReady(stream)
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {
            stream?.close()
        }

        override fun cancel() {}

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        /**
         * LOCAL marks the bytes as read from the device.
         */
        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
