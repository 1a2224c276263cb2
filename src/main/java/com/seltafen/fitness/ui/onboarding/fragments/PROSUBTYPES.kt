package com.seltafen.fitness.ui.onboarding.fragments

/**
 * Sub types of the questions answered with free text: the profile's email and name, or plain text.
 */
enum class PROSUBTYPES(val value: String) {
    EMAIL("email"),
    NAME("name"),
    NONE("none")
}
