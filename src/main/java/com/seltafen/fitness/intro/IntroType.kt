package com.seltafen.fitness.intro

/**
 * The intro sections; value is the section type of the home template.
 */
enum class IntroType(val value: String) {
    HERO_SLIDER("hero_slider"),
    VIDEO("video"),
    ABOUT_ME("about_me"),
    EXPLORE_PLAN("explore_plan"),
    TESTIMONIALS("testimonials"),
    TRANSFORMATION("transformation"),
    FAQ("faq"),
    COMPLETE_ONBOARDING("complete_onboarding"),
    CONNECT_TRAINER("connect_trainer")
}
