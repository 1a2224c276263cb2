/*
 * Glide model loader for Firebase Storage references. buildLoadData keys each request by the
 * reference's path, so equal paths share one cache entry, and gives the work to a StorageFetcher.
 * The fetcher downloads into a temporary file, blocking its thread until the download task ends,
 * then hands Glide a stream over that file; cleanup closes the stream and deletes the file.
 * Factory creates a new loader on each build call.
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
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageReference

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Loads the file behind a StorageReference, keyed by its path.
 */
class FirebaseImageLoader : ModelLoader<StorageReference, InputStream> {

    override fun buildLoadData(
        model: StorageReference,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> = ModelLoader.LoadData(ObjectKey(model.path), StorageFetcher(model))

    /**
     * Accepts every reference.
     */
    override fun handles(model: StorageReference): Boolean = true

    class Factory : ModelLoaderFactory<StorageReference, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<StorageReference, InputStream> =
            FirebaseImageLoader()

        override fun teardown() {}
    }

    /**
     * Downloads the file into a temporary file on Glide's loading thread and streams it.
     */
    class StorageFetcher(private val reference: StorageReference) : DataFetcher<InputStream> {

        private var tempFile: File? = null
        private var stream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                // The temporary file gets a glide prefix in the default temp directory; it is
                // stored before the download so that cleanup deletes it even when the download
                // fails.
                val file = File.createTempFile("glide", null)
                tempFile = file
                // Tasks.await blocks until the download finishes and throws if it failed, which
                // sends control to the catch and onLoadFailed.
                Tasks.await(reference.getFile(file))
                stream = FileInputStream(file)
                callback.onDataReady(stream)
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {
            stream?.close()
            tempFile?.delete()
        }

        override fun cancel() {}

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        /**
         * REMOTE tells Glide the bytes came over the network.
         */
        override fun getDataSource(): DataSource = DataSource.REMOTE
    }
}
