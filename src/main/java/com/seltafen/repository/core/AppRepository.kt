/*
 * Contract for repositories of Wrap objects addressed by remote path, where every operation
 * returns LiveData carrying a Resource that the caller observes for the outcome.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.Wrap
import java.io.Serializable

interface AppRepository<T: Wrap> : Serializable {
    fun list(remotePath: String): LiveData<Resource<List<T>>>

    fun add(wrap: T): LiveData<Resource<T>>

    fun delete(wrap: T): LiveData<Resource<T>>

    fun get(remotePath: String): LiveData<Resource<T>>

    fun overwrite(wrap: T): LiveData<Resource<T>>

    fun update(wrap: T): LiveData<Resource<T>>

    /**
     * A call written as update(wrap) resolves to the one-argument overload above, not this one.
     */
    fun update(wrap: T, block: ((Boolean) -> Unit)? = null): LiveData<Resource<T>>

    fun removeListObserver()

    fun removeWrapObserver(id: String)
}
