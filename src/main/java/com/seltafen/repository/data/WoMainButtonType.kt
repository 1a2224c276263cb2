package com.seltafen.repository.data

enum class WoMainButtonType(val value: String) {
    TILE("tile"),
    PILL("pill");

    companion object {
        /**
         * Case-insensitive; a null or unknown value gives TILE.
         */
        fun from(value: String?) = values().find { it.value.equals(value, true) } ?: TILE
    }
}
