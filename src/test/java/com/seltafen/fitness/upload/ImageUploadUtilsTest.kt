/*
 * Queues two rows in the Room upload table of a signed-in app: one points at a written cache file,
 * the other at a file never written. It runs ImageUploadUtils.uploadPendingFiles, then checks the
 * storage directory, the cache file, the rows left in the queue and AppRun's record of service
 * starts.
 */
package com.seltafen.fitness.upload

import android.net.Uri
import com.google.firebase.storage.FirebaseStorage
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.AppTestRunner
import com.seltafen.fitness.support.common.ContentType
import com.seltafen.fitness.support.common.FileSource
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.common.UploadState
import com.seltafen.repository.db.FitnessDB
import com.seltafen.repository.db.entities.UploadFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import java.io.File

/** The queued uploads go through UploadService to Storage and leave the queue; a failed one stays queued; the service stops once all are processed. */
@RunWith(AppTestRunner::class)
class ImageUploadUtilsTest {
    @After
    fun tearDown() = stopKoin()

    /**
     * Builds an upload row in INITIALIZED state for a storage path and a local file, as a check-in
     * image of the given type, with the remaining fields fixed.
     */
    private fun queued(path: String, file: File, type: ProgressImageType) = UploadFile(
        FirebaseStorage.getInstance().getReference(path), Uri.fromFile(file), UploadState.INITIALIZED,
        FileSource.CHECK_IN, ContentType.IMAGE, type, "15 Dec 2026"
    )

    @Test
    fun pendingUploadsReachStorage() {
        AppRun.stubs()
        AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        val dao = KoinContextHandler.get().get<FitnessDB>().uploadFileDao()
        val photo = File(AppRun.app.cacheDir, "front.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        runBlocking {
            dao.insertOrReplaceItem(queued("checkins/test-u1/front.jpg", photo, ProgressImageType.FRONT))
            // gone.jpg is never written, so this upload has no file to send.
            dao.insertOrReplaceItem(queued("checkins/test-u1/side.jpg", File(AppRun.app.cacheDir, "gone.jpg"), ProgressImageType.SIDE))
        }

        ImageUploadUtils.uploadPendingFiles()
        // 1.5 s of idling lets the service handle both rows.
        AppRun.idle(1500)

        // Uploads land under the directory that the stub.storage.dir system property names, at the
        // reference path.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), File(System.getProperty("stub.storage.dir"), "checkins/test-u1/front.jpg").readBytes())
        // The local copy is deleted once its upload succeeds.
        assertFalse(photo.exists())
        val left = runBlocking { dao.getAllFiles() }
        // Only the failed row stays, marked FAILED; its reference path carries a leading slash.
        assertEquals(listOf("/checkins/test-u1/side.jpg"), left.map { it.fileStorageReference.path })
        assertEquals(UploadState.FAILED, left[0].uploadState)
        // Each file went through UploadService, which stopped itself once all were processed.
        assertEquals(setOf("/checkins/test-u1/front.jpg", "/checkins/test-u1/side.jpg"), AppRun.serviceStarts
            .filter { it.component?.className == UploadService::class.java.name }.map { it.getStringExtra("fileToUpload") }.toSet())
        // AppRun.services lists the services still running.
        assertFalse(UploadService::class.java.name in AppRun.services)
    }
}
