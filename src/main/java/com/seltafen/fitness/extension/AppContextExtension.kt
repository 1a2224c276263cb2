/*
 * Resolves text keys to display strings, preferring the current trainer from TrainerRepository and
 * falling back to app resources when there is none or it returns null. The vararg form also fills
 * placeholders, and the top-level wrappers give Java callers distinct names.
 */
package com.seltafen.fitness.extension

import android.content.Context
import com.seltafen.fitness.support.extension.getStringWithId
import com.seltafen.repository.core.TrainerRepository

fun Context.keyToString(name: String) = TrainerRepository.getTrainer()?.getString(name)
        ?: getStringWithId(name)

fun Context.keyToString(name: String, fallBackStringId: Int) = TrainerRepository.getTrainer()?.getString(name)
        ?: getString(fallBackStringId)

fun Context.keyToString(name: String, fallBackStringId: Int, vararg replacement: String): String {
    var v = keyToString(name, fallBackStringId)
    // Both %s and %@ become %@, and each replacement fills the first remaining one in order, so
    // "Hi %s, %@" with ("A", "B") becomes "Hi A, B". Surplus replacements change nothing, and
    // unfilled markers stay in the text.
    if (v.contains("%@") || v.contains("%s")) {
        v = v.replace("%s", "%@")
        replacement.forEach { v = v.replaceFirst("%@", it) }
    }
    return v
}

/**
 * The same lookups for callers that hold a Context rather than extend one.
 */
@JvmName("keyToStringOf1")
fun keyToString(context: Context, name: String) = context.keyToString(name)

@JvmName("keyToStringOf2")
fun keyToString(context: Context, name: String, fallBackStringId: Int) =
    context.keyToString(name, fallBackStringId)

@JvmName("keyToStringOf3")
fun keyToString(context: Context, name: String, fallBackStringId: Int, vararg replacement: String) =
    context.keyToString(name, fallBackStringId, *replacement)
