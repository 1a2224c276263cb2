/*
 * Singleton Firestore repository typed to StaffWrap; its list override takes a collection path and
 * returns Resource-wrapped LiveData.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.StaffWrap

object WaterRepository: BaseFireStoreRepository<StaffWrap>() {
    override fun list(remotePath: String): LiveData<Resource<List<StaffWrap>>> {
        TODO("Not yet implemented")
    }
}
