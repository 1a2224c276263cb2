package com.seltafen.fitness.modules.profile.cell

import com.google.firebase.storage.StorageReference
import com.seltafen.fitness.ui.cell.Cell

/**
 * A profile photo, or initials of name when there is no downloadRef; editable shows the edit button.
 */
class ProfilePicCell(
    val name: String,
    picUrl: String?,
    val downloadRef: StorageReference?,
    val imageData: String?,
    val editable: Boolean,
    val firestoreKey: String?
) : Cell {
    val picUrl: String = picUrl ?: ""
}
