package com.seltafen.repository.data

import android.os.Parcelable
import com.google.firebase.firestore.PropertyName
import kotlinx.parcelize.Parcelize

/**
 * An image or video of a recipe; type is a media type value.
 */
@Parcelize
data class RecipesMedia(
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("urls") @set:PropertyName("urls") var urls: String? = null
) : Parcelable
