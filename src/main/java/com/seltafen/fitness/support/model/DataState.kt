package com.seltafen.fitness.support.model

/**
 * State handed to the views: the data, or the error code, message and per-field errors.
 */
sealed class DataState<out T> {

    data class Success<out T>(val data: T) : DataState<T>()

    data class Failure<out T>(
        val errorCode: Int?,
        val errorMessage: String,
        val detailedError: Map<String, String> = mapOf()
    ) : DataState<T>()
}
