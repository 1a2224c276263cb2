package com.seltafen.fitness.support.model

/**
 * Outcome of a network request: the body and HTTP code, or the exception.
 */
sealed class Result<out T> {

    data class Success<out T>(val body: T?, val code: Int = 200) : Result<T>()

    data class Failure<out T>(val exception: Exception) : Result<T>()
}
