/*
 * Deletes every stored unread notification row in one statement.
 */
package com.seltafen.repository.db.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface UnreadNotificationDao {

    @Query("DELETE FROM unread_notification")
    suspend fun deleteUnreadNotifications()
}
