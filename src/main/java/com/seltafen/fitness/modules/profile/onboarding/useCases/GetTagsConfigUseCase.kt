/*
 * Reports through result whether both the tags and the config have loaded, checking them one after
 * the other. execute starts watching the shared tags LiveData. Only a successful tags value makes
 * tagObserver attach configObserver to the config LiveData, and configObserver posts true when the
 * config succeeds. A failure at either stage posts false.
 */
package com.seltafen.fitness.modules.profile.onboarding.useCases

import androidx.lifecycle.Observer
import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.toberemoved.Tag
import com.seltafen.repository.toberemoved.TagsSingletonHolder
import com.seltafen.repository.util.ConfigUtils
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Use case for getting the tags config
 */
class GetTagsConfigUseCase : MediatorUseCase<Unit, Boolean>() {
    override fun execute(parameters: Unit) {
        result.addSource(TagsSingletonHolder.tagsLiveData, tagObserver)
    }

    private val tagObserver = Observer<Resource<Map<String, Map<String, Tag>>>>
    {
        if (it.isSuccessful())
        {
            // The config is watched only after the tags succeed, so a true result means both have
            // loaded.
            result.addSource(ConfigUtils.getConfigLiveData(), configObserver)
        }

        else
        {
            result.postValue(Resource(false))
        }
    }

    private val configObserver = Observer<Resource<HashMap<String, DocumentSnapshot>>>
    {
        if (it.isSuccessful())
        {
            result.postValue(Resource(true))
        }

        else
        {
            result.postValue(Resource(false))
        }
    }
}
