/*
 * Runs a subclass's task on a thread pool shared by every UseCase instance and reports the outcome
 * as a Resource. The result is either posted to a LiveData or, with executeNow, returned directly
 * on the calling thread.
 */
package com.seltafen.fitness.ui.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import timber.log.Timber

abstract class UseCase<P, R> {
    private val taskScheduler: ExecutorService

    init {
        // All instances share one pool of NUMBER_OF_THREADS workers.
        taskScheduler = sharedScheduler
    }

    private companion object {
        val sharedScheduler: ExecutorService by lazy { Executors.newFixedThreadPool(NUMBER_OF_THREADS) }
    }


    /**
     * Any exception thrown here is caught by the callers and wrapped in a Resource instead of
     * propagating.
     */
    @Throws(java.lang.RuntimeException::class)
    protected abstract fun task(parameters: P): R?

    fun execute(parameter: P): LiveData<Resource<R?>> {
        val result = MutableLiveData<Resource<R?>>()
        execute(parameter, result)
        return result
    }

    /**
     * postValue is used because the task finishes on a pool thread; each call posts exactly one
     * Resource, holding either the data or the exception.
     */
    fun execute(parameter: P, result: MutableLiveData<Resource<R?>>) {
        try {
            taskScheduler.execute {
                try {
                    val responseData = task(parameter)
                    result.postValue(Resource(responseData))
                } catch (e: Exception) {
                    Timber.e(e)
                    result.postValue(Resource(e))
                }
            }
        } catch (e: Exception) {
            // This catch covers the executor refusing the task, so the observer still receives an
            // error Resource instead of waiting forever.
            Timber.d(e)
            result.postValue(Resource(e))
        }
    }

    /**
     * Blocks the caller until the task returns; unlike execute, failures are wrapped but not
     * logged.
     */
    fun executeNow(parameters: P): Resource<R?> {
        return try {
            Resource(task(parameters))
        } catch (e: Exception) {
            Resource(e)
        }
    }
}
