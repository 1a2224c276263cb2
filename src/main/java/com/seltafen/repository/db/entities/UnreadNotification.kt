/*
 * Room table of unread notification ids, one row per distinct id.
 */
package com.seltafen.repository.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "unread_notification")
data class UnreadNotification(@PrimaryKey val id: String)
