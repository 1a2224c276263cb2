package com.seltafen.repository.db.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface UserChatDao {

    /**
     * identifier is the Storage file name of the message media; -1 marks a failed upload.
     */
    @Query("UPDATE user_chat_message SET downloadingPercent = :progress WHERE identifier = :identifier")
    suspend fun updateUploadProgress(identifier: String, progress: Int)

    @Query("DELETE FROM user_chat_message")
    suspend fun deleteAllChat()
}
