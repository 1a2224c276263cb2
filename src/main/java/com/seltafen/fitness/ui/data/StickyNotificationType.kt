package com.seltafen.fitness.ui.data

/**
 * The plan and subscription banners shown at the top of the home screen.
 */
enum class StickyNotificationType {
    PLAN_EXPIRING,
    PLAN_EXPIRED,
    PLAN_SUB_EXPIRING,
    PLAN_SUB_OVERDUE
}
