/*
 * The stored chat mode values; only the group-only mode is declared.
 */
package com.seltafen.repository.data

enum class ChatModes(val value: String) {
    GROUP_ONLY("group_only")
}
