package com.seltafen.fitness.modules.home.viewmodel

import com.seltafen.repository.data.Plan

/**
 * The active plan with the calendar dots known so far; index is the day the dots were built for.
 */
data class PlanDataResource(
    val plan: Plan?,
    val dotList: MutableList<Int>?,
    val index: Int? = null
)
