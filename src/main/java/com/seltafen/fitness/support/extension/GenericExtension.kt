package com.seltafen.fitness.support.extension

import com.seltafen.fitness.support.common.ConverterAdapter

/**
 * Extension function to convert a Object<F> to Object<T>
 *
 * Takes an object of type F and returns an object of type T
 * @param F is source type
 * @param T is destination type
 *
 * @param converterAdapter the adapter that implements the conversion
 */
fun <F, T> F.convertWith(converterAdapter: ConverterAdapter<F, T>): T {
    // All conversion logic lives in the adapter; nulls and failures behave however doConvert
    // handles them.
    return converterAdapter.doConvert(this)
}

/**
 * If null then return default value, else return itself
 * */
fun<T> T?.ifNull(defVal: () -> T) = this ?: defVal()

/**
 * If null then create instance and return else return same instance
 * */
inline fun <reified T> T?.toDataOrEmpty() = this ?: T::class.java.newInstance()
