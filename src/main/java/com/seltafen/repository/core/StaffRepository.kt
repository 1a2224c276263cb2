/*
 * Finds the staff member assigned to the current user through the user's trainer_id, subscribes to
 * that document in the staff collection and keeps the latest mapped StaffWrap. onDocumentSnapshot
 * stores each mapped snapshot both in staffWrap and in the live data for its path.
 * getAssignedStaff reads that cached state back, so it returns null until at least one snapshot
 * has arrived. The public staffDocumentRef(staffId) overload builds references to any staff
 * document, which lets other repositories address subcollections beneath it.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.StaffWrap
import com.seltafen.repository.data.Staff
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

object StaffRepository : BaseFireStoreRepository<StaffWrap>() {
    private lateinit var staffWrap: StaffWrap

    private fun staffCollectionReference(): CollectionReference {
        return fireStore
            .collection("staff")
    }

    private fun staffDocReference(id: String): DocumentReference {
        return staffCollectionReference().document(id)
    }

    override fun list(remotePath: String): LiveData<Resource<List<StaffWrap>>> {
        TODO("Not yet implemented")
    }

    val assignedStaffLive @JvmName("assignedStaffLive") get() = getAssignedStaffLive()
    val assignedStaff @JvmName("assignedStaff") get() = getAssignedStaff()

    fun getAssignedStaffLive(): LiveData<Resource<StaffWrap>>? {
        return staffDocumentRef()?.run {
            // The isEmpty branch returns null instead of subscribing to an empty path; a user with
            // no trainer id already yields null one step earlier.
            if (isEmpty())
                null
            else {
                get(this)
            }
        }
    }

    /**
     * Returns the mapped [StaffWrap] object, refreshed from the cached live data of the
     * assigned staff document when it is available.
     *
     * @return an instance of [StaffWrap] containing data of the mapped staff, or null if no
     * staff has been fetched yet.
     */
    fun getAssignedStaff(): StaffWrap? {
        if (this::staffWrap.isInitialized) {
            staffDocumentRef()?.let {
                // Prefers the value currently held for the assigned staff path. staffWrap holds
                // the last snapshot of any staff path, so it can differ if the user's trainer_id
                // has changed; if that live data has no value yet, staffWrap is returned
                // unchanged.
                if (docsLiveData.keys.contains(it))
                    docsLiveData[it]?.value?.data()?.run {
                        staffWrap = this
                    }
            }
            return staffWrap
        }
        return null

    }

    private fun staffDocumentRef(): String? {
        // trainer_id may be null here; isNullOrEmpty treats both null and an empty string as no
        // assignment.
        return UserRepository.getCurrentUser()?.user?.trainer_id.let {
            if(it.isNullOrEmpty()) null else staffDocReference(it).path
        }
    }

    fun staffDocumentRef(staffId : String): DocumentReference{
       return staffDocReference(staffId)
    }


    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        if (snapshot == null) return
        val result = snapshot.toObject(Staff::class.java) ?: return
        staffWrap = StaffWrap(snapshot.reference.path, snapshot.id, result)
        docsLiveData[remotePath]?.value = Resource(staffWrap)
    }
}
