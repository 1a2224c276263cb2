/*
 * Mirrors the tags map from DataSingletonHolder: each emission is republished as a Resource, and
 * successful maps are cached for synchronous reads.
 */
package com.seltafen.repository.toberemoved

import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import org.koin.core.KoinComponent

object TagsSingletonHolder : KoinComponent {
    private var tagsData: Map<String, Map<String, Tag>>? = null

    val tagsLiveData: MutableLiveData<Resource<Map<String, Map<String, Tag>>>> = MutableLiveData()

    init {
        val dataSingletonHolder = DataSingletonHolder.getInstance()
        // observeForever needs the main thread, so this object must first be accessed there.
        dataSingletonHolder.getTagsLiveData().observeForever { tagsResource ->
            if (tagsResource.isSuccessful && tagsResource.data() != null) {
                tagsLiveData.postValue(Resource(tagsResource.data()))
                tagsData = tagsResource.data()!!
            } else {
                // tagsData keeps its last successful map here.
                tagsLiveData.postValue(Resource(Exception("Tags collection error")))
            }
        }
    }

    fun getAllTagsData(): Map<String, Map<String, Tag>>? {
        return tagsData
    }
}
