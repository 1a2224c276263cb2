/*
 * Looks up this string in the SERVING tag and returns "serving" when the tag or the value is
 * missing.
 */
package com.seltafen.repository.data

import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.toberemoved.TAGS

fun String.servingName(): String {
    val serving = TagsRepository.getTagWrap(TAGS.SERVING.value)
    return serving?.valueOf(this) ?: "serving"
}
