package com.seltafen.fitness.support.exception

/**
 * A failed HTTP request: its status code and the error messages keyed by parameter ("" when the
 * error names none).
 */
class RequestException(
    val statusCode: Int,
    val errors: Map<String, String>
) : Exception(errors.values.joinToString(", "))
