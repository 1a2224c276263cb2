package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * A use case that posts its outcome to resultLiveData instead of returning it; subclasses may add
 * sources to result.
 */
abstract class MediatorUseCase<in P, R> {

    protected val result = MediatorLiveData<Resource<R>>()

    val resultLiveData: LiveData<Resource<R>>
        get() = result

    abstract fun execute(parameters: P)
}

/**
 * Like MediatorUseCase, with each outcome wrapped in an Event so it is handled once.
 */
abstract class MediatorEventUseCase<in P, R> {

    protected val result = MediatorLiveData<Event<Resource<R>>>()

    val resultLiveData: LiveData<Event<Resource<R>>>
        get() = result

    abstract fun execute(parameters: P)
}
