/*
 * Declares the Room database behind the upload, chat, notification and workout-download tables,
 * with one DAO getter for each table. Room creates the implementation, and build opens it on the
 * file fitness_db. The converters let Date, Uri and StorageReference columns be stored as a Long
 * or a String and be read back.
 */
package com.seltafen.repository.db

import android.content.Context
import android.net.Uri
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.seltafen.repository.db.dao.DwExerciseDao
import com.seltafen.repository.db.dao.DwWorkoutDao
import com.seltafen.repository.db.dao.DwWorkoutExerciseCrossRefDao
import com.seltafen.repository.db.dao.UnreadNotificationDao
import com.seltafen.repository.db.dao.UploadFileDao
import com.seltafen.repository.db.dao.UserChatDao
import com.seltafen.repository.db.entities.DwExercise
import com.seltafen.repository.db.entities.DwWorkout
import com.seltafen.repository.db.entities.DwWorkoutDwExerciseCrossRef
import com.seltafen.repository.db.entities.UnreadNotification
import com.seltafen.repository.db.entities.UploadFile
import com.seltafen.repository.db.entities.UserChatMessage
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.util.Date

/**
 * Only version 1 is declared and no migrations are registered, so changing any entity's columns
 * requires a higher version and a migration; otherwise Room fails when it opens the existing file.
 */
@Database(
    entities = [
        UploadFile::class, UserChatMessage::class, UnreadNotification::class,
        DwWorkout::class, DwExercise::class, DwWorkoutDwExerciseCrossRef::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(FitnessDBConverters::class)
abstract class FitnessDB : RoomDatabase() {
    abstract fun uploadFileDao(): UploadFileDao
    abstract fun userChatDao(): UserChatDao
    abstract fun unreadNotificationDao(): UnreadNotificationDao
    abstract fun dwWorkoutDao(): DwWorkoutDao
    abstract fun dwExerciseDao(): DwExerciseDao
    abstract fun dwWorkoutExerciseCrossRefDao(): DwWorkoutExerciseCrossRefDao

    companion object {
        /**
         * Each call builds a separate database object on the same fitness_db file; no instance is
         * cached here.
         */
        fun build(context: Context): FitnessDB =
            Room.databaseBuilder(context, FitnessDB::class.java, "fitness_db").build()
    }
}

/**
 * A Storage reference is stored as its path in the default bucket.
 */
class FitnessDBConverters {
    /**
     * A Date is stored as epoch milliseconds, so null stays null and 0 means the epoch itself.
     */
    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(time: Long?): Date? = time?.let { Date(it) }

    @TypeConverter
    fun fromUri(uri: Uri?): String? = uri?.toString()

    @TypeConverter
    fun toUri(value: String?): Uri? = value?.let { Uri.parse(it) }

    /**
     * Only the path is stored, and toStorageReference resolves it against the default
     * FirebaseStorage instance. A reference from another bucket therefore comes back pointing at
     * the same path in the default bucket.
     */
    @TypeConverter
    fun fromStorageReference(reference: StorageReference?): String? = reference?.path

    @TypeConverter
    fun toStorageReference(path: String?): StorageReference? =
        path?.let { FirebaseStorage.getInstance().getReference(it) }
}
