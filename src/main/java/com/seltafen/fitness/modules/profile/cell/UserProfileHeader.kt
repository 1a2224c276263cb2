package com.seltafen.fitness.modules.profile.cell

import com.google.firebase.storage.StorageReference
import com.seltafen.fitness.ui.cell.Cell

/**
 * The profile header: user name, email, photo and the plan duration (0 when there is no plan).
 */
class UserProfileHeader(
    val userName: String,
    val email: String,
    val duration: Int,
    val picUrl: String?,
    val imageData: String?,
    val downloadRef: StorageReference?
) : Cell
