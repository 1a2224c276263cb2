package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.api.FDCApi
import com.seltafen.repository.api.FitbuddVimeoApi
import com.seltafen.repository.api.HomeApi
import com.seltafen.repository.api.VideoCallApi
import com.seltafen.repository.api.VimeoApi
import com.seltafen.repository.components.Wrap
import org.koin.core.inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The base class for the wrap. This class defines primary operations that are used with the given Wrap Object.
 * These operations define basic list, get, add, get update, delete operations performed on the objects of the
 * {@link Wrap} type.
 *
 * The implementors can the decide whether they are property operation they want to support.
 *
 */
open class BaseRemoteRepository<T : Wrap> : BaseRepository<T>(), CoroutineScope {

    /**
     * One Job parents every coroutine started in this scope. A failing child does not cancel it, so
     * later launches here still run.
     */
    private val job = SupervisorJob()

    /**
     * Only uncaught failures from launch-style coroutines reach this handler. Failures in async
     * surface at await instead.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
        exception.printStackTrace()
        "coroutineExceptionHandler ${exception.message}"
    }


    /**
     * These are resolved lazily from Koin on first access, so their definitions must be registered
     * before any subclass touches them.
     */
    protected val fdcApi: FDCApi by inject()
    protected val vimeoApi: VimeoApi by inject()
    protected val fituddVimeoApi: FitbuddVimeoApi by inject()
    protected val videoCallApi: VideoCallApi by inject()
    protected val homeApi: HomeApi by inject()

    override fun list(remotePath: String): LiveData<Resource<List<T>>> {
        TODO("Not yet implemented")
    }

    override fun get(remotePath: String): LiveData<Resource<T>> {
        TODO("Not yet implemented")
    }

    override fun add(wrap: T): LiveData<Resource<T>> {
        TODO("Not yet implemented")
    }

    override fun update(wrap: T): LiveData<Resource<T>> {
        TODO("Not yet implemented")
    }

    override fun update(wrap: T, block: ((Boolean) -> Unit)?): LiveData<Resource<T>> {
        TODO("Not yet implemented")
    }

    override fun delete(wrap: T): LiveData<Resource<T>> {
        TODO("Not yet implemented")
    }

    override fun removeListObserver() {
        TODO("Not yet implemented")
    }

    override fun removeWrapObserver(id: String) {
        TODO("Not yet implemented")
    }

    override fun overwrite(wrap: T): LiveData<Resource<T>> {
        TODO("Not yet implemented")
    }

    /**
     * Every read combines the same job and handler, so all launches share one cancellation scope
     * and run on the IO pool.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job + coroutineExceptionHandler
}
