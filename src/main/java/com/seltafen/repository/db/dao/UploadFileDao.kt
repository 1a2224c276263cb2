/*
 * Tracks file uploads in upload_file. Rows are found by their Storage reference or by source,
 * folder key and image type, and the DAO updates the upload state or removes rows. A reference is
 * compared as the path string the converter stores, and a null folder key or image type in
 * getImage matches no row, because SQL "= NULL" is never true.
 */
package com.seltafen.repository.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.seltafen.fitness.support.common.FileSource
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.common.UploadState
import com.seltafen.repository.db.entities.UploadFile
import com.google.firebase.storage.StorageReference

@Dao
interface UploadFileDao {

    @Query("SELECT * FROM upload_file")
    suspend fun getAllFiles(): List<UploadFile>

    /**
     * The reference is converted to its stored path before the query runs, so two references with
     * the same path match the same row.
     */
    @Query("SELECT * FROM upload_file WHERE fileStorageReference = :reference")
    suspend fun getImageByRef(reference: StorageReference): UploadFile?

    @Query("SELECT * FROM upload_file WHERE fileSource = :fileSource AND date = :targetFolderPrimaryKey AND progressImageType = :progressImageType LIMIT 1")
    suspend fun getImage(fileSource: FileSource, targetFolderPrimaryKey: String?, progressImageType: ProgressImageType?): UploadFile?

    @Query("UPDATE upload_file SET uploadState = :state WHERE fileStorageReference = :reference")
    suspend fun updateUploadState(reference: StorageReference, state: UploadState)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplaceItem(file: UploadFile)

    /**
     * Room deletes by the entity's primary key, so only that field of the passed row has to match.
     */
    @Delete
    suspend fun deleteItem(file: UploadFile)

    /**
     * fileName is the last segment of the Storage path.
     */
    @Query("DELETE FROM upload_file WHERE fileStorageReference LIKE '%/' || :fileName")
    suspend fun deleteImage(fileName: String)
}
