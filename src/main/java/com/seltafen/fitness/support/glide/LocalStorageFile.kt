package com.seltafen.fitness.support.glide

import com.google.firebase.storage.StorageReference

/**
 * Glide model for a stored file that may also have a local copy at localPath; the local copy is
 * used when it exists.
 */
data class LocalStorageFile(val localPath: String, val storageReference: StorageReference)
