/*
 * Names the two progress views, one for measurements and one for nutrition.
 */
package com.seltafen.fitness.ui.data

enum class ProgressViewType {
    MEASUREMENT,
    NUTRITION
}
