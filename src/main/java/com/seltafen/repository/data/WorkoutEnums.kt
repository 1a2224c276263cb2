/*
 * Three enums mapping workout group types, workout sources and workout types to stored strings.
 */
package com.seltafen.repository.data

enum class WorkoutSetType(val value: String) {
    DEFAULT("default"),
    CIRCUIT("circuit"),
    AMRAP("amrap"),
    EMOM("emom")
}

enum class WorkoutSource(val value: String) {
    SCHEDULE("schedule"),
    EXPLORE("explore")
}

enum class WorkoutType(val value: String) {
    REST("rest"),
    CARDIO("cardio")
}
