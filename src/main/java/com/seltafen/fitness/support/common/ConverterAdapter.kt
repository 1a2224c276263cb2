package com.seltafen.fitness.support.common

/**
 * Converts an object of type F to one of type T; used through convertWith.
 */
interface ConverterAdapter<F, T> {
    fun doConvert(from: F): T
}
