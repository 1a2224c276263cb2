package com.seltafen.repository.core

/**
 * Documents of the config collection: the unit systems, the custom unit options and the app
 * configuration.
 */
enum class CONFIG(val value: String) {
    UNITS("units"),
    UNIT_OPTIONS("unit_options_custom"),
    APP_CONFIG("appConfig")
}
