package com.seltafen.fitness.support.common

/**
 * Result of a load: the data, or the exception that stopped it. An empty Resource is a success
 * without data.
 */
class Resource<out T> private constructor(val data: T?, val error: Exception?) {

    constructor(data: T? = null) : this(data, null)

    constructor(error: Throwable?) : this(null, error?.let { it as? Exception ?: Exception(it) })

    @get:JvmName("getSuccessful")
    val isSuccessful: Boolean
        get() = error == null

    fun isSuccessful(): Boolean = isSuccessful

    @Suppress("UNCHECKED_CAST")
    fun data(): T = data as T

    fun error(): Exception? = error
}
