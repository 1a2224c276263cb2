package com.seltafen.repository.data

import com.google.firebase.firestore.PropertyName

/*

Model class for OB App Config
 */
data class OBConfig(

    @get:PropertyName("fast_signup")
    @set:PropertyName("fast_signup")
    var fastSignup: Boolean? = false,

    @get:PropertyName("shows_complete_profile")
    @set:PropertyName("shows_complete_profile")
    var showsCompleteProfile: Boolean? = false,

    @get:PropertyName("shows_ob_badge")
    @set:PropertyName("shows_ob_badge")
    var showsObBadge: Boolean? = false
)
