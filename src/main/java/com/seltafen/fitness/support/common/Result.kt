/*
 * Either a Success value or an Error, for exhaustive when matching.
 */
package com.seltafen.fitness.support.common

sealed class Result<out E, out V> {
    data class Success<out V>(val value: V) : Result<Nothing, V>()
    data class Error<out E>(val error: E) : Result<E, Nothing>()
}
