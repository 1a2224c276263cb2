package com.seltafen.fitness.intro

/**
 * The Instagram user name of a handle ("@name") or a profile link
 * ("https://instagram.com/name/?x=y").
 */
fun String.instaHandle(): String =
    trim().substringBefore('?').trimEnd('/').substringAfterLast('/').removePrefix("@")
