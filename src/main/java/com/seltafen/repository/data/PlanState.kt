package com.seltafen.repository.data

/**
 * value is the plan status string stored on the user and plan documents.
 */
enum class PlanState(val value: String) {
    Activated("activated"),
    Inactive("inactive"),
    Expired("expired"),
    InGrace("in_grace"),
    ShouldPurchase("should_purchase")
}

enum class UserStateType(val value: String) {
    LEAD("lead"),
    INACTIVE("inactive"),
    EXPIRED("expired"),
    ACTIVE("active")
}
