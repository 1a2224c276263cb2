package com.seltafen.fitness.support.model

import com.seltafen.fitness.support.exception.RequestException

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

/**
 * The failure state for a failed request: a RequestException gives its status code, messages and
 * per-parameter errors; any other exception only its message.
 */
fun <T> Exception?.toFailureDataState(): DataState.Failure<T> =
    when (this) {
        is RequestException -> DataState.Failure(statusCode, message ?: "", errors)
        null -> DataState.Failure(null, "")
        else -> DataState.Failure(null, localizedMessage ?: "")
    }

fun <T> Result<*>.toFailureDataState(): DataState.Failure<T> = (this as? Result.Failure<*>)?.exception.toFailureDataState()
