/*
 * Three week tags, each holding the lowercase string stored for it.
 */
package com.seltafen.repository.data

enum class WeekTag(val value: String) {
    MASTER("master"),
    LEGACY("legacy"),
    NONE("none")
}
