/*
 * Recipe document kinds, each with its stored value and display name.
 */
package com.seltafen.repository.data

enum class RecipeDocumentType(val value: String, val displayName: String) {
    LINK("link", "Link"),
    FILE("file", "File")
}
