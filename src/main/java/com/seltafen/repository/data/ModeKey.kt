/*
 * fromModeName maps a stored string to its constant, so "2_week" gives WEEK2 and an unknown string
 * like "3_week" gives NONE.
 */
package com.seltafen.repository.data

enum class ModeKey(val value: String) {
    NONE("none"), WEEK("week"), WEEK2("2_week"), WEEK4("4_week"), WEEK6("6_week"), MONTH("month"), FREQUENCY(
        "frequency"
    ),
    COUNT("count");


    companion object {
        fun fromModeName(name: String) = values().find { it.value == name } ?: NONE
    }
}
