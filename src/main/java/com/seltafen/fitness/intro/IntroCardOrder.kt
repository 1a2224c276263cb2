package com.seltafen.fitness.intro

/**
 * Where each intro card sits; the intro list is sorted by order.
 */
enum class IntroCardOrder {
    HEADER,
    VIDEO_CARD,
    CONNECT_TO_TRAINER,
    ABOUT_ME_TITLE,
    ABOUT_ME,
    PLAN_PACKS_TITLE,
    PLAN_PACKS_RAIL,
    EXPLORE_PLANS,
    PROGRAMS_TITLE,
    PROGRAMS_RAIL,
    TRANSFORMATIONS_TITLE,
    TRANSFORMATIONS_RAIL,
    TESTIMONIALS_TITLE,
    TESTIMONIALS_RAIL,
    MORE_TITLE,
    COMPLETE_PROFILE,
    FAQ;

    val order: Int
        get() = ordinal
}
