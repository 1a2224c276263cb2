/*
 * Serves the signed-in user's misc documents from the MISC sub-collection and turns group-part and
 * BMR snapshots into typed wraps. Observe calls resolve a path through activeMiscOf and hand it to
 * the base get; snapshots come back through onDocumentSnapshot, which replaces the base result
 * with the typed wrap for the two known document ids. The BMR wrap is also cached for
 * currentBmrMacrosWrap.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.BaseMiscWrap
import com.seltafen.repository.components.GroupPartOfWrap
import com.seltafen.repository.components.MacrosWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.data.GroupPart
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.MiscBMR
import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.Gson
import com.google.gson.JsonElement
import timber.log.Timber

object MiscRepository : BaseFireStoreRepository<BaseMiscWrap>() {

    lateinit var bmrMacrosWrap: MacrosWrap



    /**
     * No query is started here; it only returns the shared collection LiveData.
     */
    override fun list(remotePath: String): LiveData<Resource<List<BaseMiscWrap>>> {
        return collectionLiveData
    }

    //get path for a kind of misc document within the user's misc sub-collection
    fun activeMiscOf(miscDocId: String) =
        UserRepository.currentUser?.documentOfCollection(UserWrap.SubCollections.MISC, miscDocId)

    /**
     * Null when there is no current user, since getDoc skips a null path.
     */
    fun observeGroupPartOf(): LiveData<Resource<BaseMiscWrap>>? =
        activeMiscOf(MISC_COLLECTION.GROUP_PART_OF.value).let { getDoc(it) }

    private fun getDoc(remotePath: String?): LiveData<Resource<BaseMiscWrap>>? {
        if (remotePath == null) return null
        return super.get(remotePath)
    }

    /**
     * Requires a signed-in user: a null path makes the !! throw.
     */
    fun observeBMR(): LiveData<Resource<BaseMiscWrap>> =
        activeMiscOf(MISC_COLLECTION.BMR.value)!!.let {
            get(it)
        }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        super.onDocumentSnapshot(remotePath, snapshot)
        when (snapshot?.id) {
            MISC_COLLECTION.GROUP_PART_OF.value ->
                docsLiveData[remotePath]?.value =
                    makeGroupPartOf(remotePath, snapshot!!)
            MISC_COLLECTION.BMR.value ->
                docsLiveData[remotePath]?.value =
                    makeMiscBMR(remotePath, snapshot!!)

        }
    }

    fun updateGroupPartOf(map: HashMap<String, GroupPart>) {
        update(GroupPartOfWrap.makeWrap(map))
    }

    private fun makeGroupPartOf(
        remotePath: String,
        snapshot: DocumentSnapshot
    ): Resource<BaseMiscWrap> {
        val groupPart = HashMap<String, GroupPart>()

        // Each top-level field becomes one GroupPart keyed by field name, converted through a Gson
        // JSON tree; with no data, the wrap is built from the empty map by makeWrap.
        snapshot.data?.keys?.forEach {
            val element: JsonElement = Gson().toJsonTree(snapshot.data?.get(it))
            val part = Gson().fromJson(element, GroupPart::class.java) as GroupPart
            groupPart[it] = part
        } ?: let {
            return Resource(GroupPartOfWrap.makeWrap(groupPart))
        }
        return Resource(
            GroupPartOfWrap(
                remotePath, snapshot.id, groupPart

            )
        )
    }

    private fun makeMiscBMR(
        remotePath: String,
        snapshot: DocumentSnapshot
    ): Resource<BaseMiscWrap> {
        val miscBmr = snapshot.toObject(MiscBMR::class.java) as MiscBMR

        // Cached so currentBmrMacrosWrap can return the latest BMR macros; missing macros fall
        // back to a default Macros().
        this.bmrMacrosWrap = MacrosWrap(
            remotePath, snapshot.id, miscBmr.macros ?: Macros()
        )
        return Resource(bmrMacrosWrap)
    }

    val currentBmrMacrosWrap: MacrosWrap?
        get() = if (this::bmrMacrosWrap.isInitialized) bmrMacrosWrap else {
            Timber.i("BMR Macro Not initialized")
            null
        }

}
