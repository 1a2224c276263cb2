package com.seltafen.repository.extension

import java.security.MessageDigest
import java.util.Locale

/**
 * The entry for the device language, or this string when there is none.
 */
fun String.localized(locales: Map<String, String>?): String {
    return locales?.get(Locale.getDefault().language) ?: this
}

private fun String.md5Hex(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * A stable local file name for this url: its md5, then the md5 of the query part when there is
 * one, then the extension.
 */
fun String.md5FileString(fileExtension: String = "jpg", queryParam: String? = null): String {
    val query = if (queryParam.isNullOrEmpty()) "" else "_" + queryParam.md5Hex()
    return "${md5Hex()}$query.$fileExtension"
}
