package com.seltafen.fitness.modules.profile.utils

import android.content.Context

import com.seltafen.repository.core.TrainerRepository

/**
 * Returns the trainer's configured value for a key or else the default strings.xml value
 * @fallBackStringId in case no value is provided for the key, fall back to this String resource
 */
fun Context.keyToString(name: String, fallBackStringId: Int): String {
    return TrainerRepository.getTrainer()?.getString(name) ?: getString(fallBackStringId)
}

/**
 * No fallback here: null when there is no trainer or it yields no value for the key.
 */
fun Context.keyToString(name: String): String? {
    return TrainerRepository.getTrainer()?.getString(name)
}

fun Context.keyToString(name: String, fallBackStringId: Int, vararg replacement: String): String {
    var str = keyToString(name, fallBackStringId)
    // %s becomes %@, then each replacement fills the next %@: "%s of %@" with ("1", "5") gives "1
    // of 5"; extras are ignored.
    if (str.contains("%@") || str.contains("%s")) {
        str = str.replace("%s", "%@")
        replacement.forEach { str = str.replaceFirst("%@", it) }
    }
    return str
}

/**
 * The same lookups for callers that hold a Context rather than extend one.
 */
@JvmName("keyToStringOf1")
fun keyToString(context: Context, name: String, fallBackStringId: Int): String =
    context.keyToString(name, fallBackStringId)

@JvmName("keyToStringOf2")
fun keyToString(context: Context, name: String): String? = context.keyToString(name)
