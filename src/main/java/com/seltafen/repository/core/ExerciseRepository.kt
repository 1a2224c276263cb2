/*
 * Loads exercise documents from the current trainer's exercises subcollection as ExerciseWrap
 * values, and assembles a primary exercise's alternates. Live snapshots go to the LiveData
 * registered for their path, while getDocument does a single awaited read and passes the result to
 * a callback. getAlternates narrows the primary's alternate ids with getEligibleAlternateIds, then
 * takes each from alternateExerciseWrapMap or fetches and caches it. It pairs each alternate with
 * tracking meta and sorts the list. areAlternatesCached lets callers learn beforehand whether that
 * call would hit the network, and every path depends on TrainerRepository.trainer being loaded.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.ExerciseWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.data.ExerciseDetail
import com.seltafen.repository.data.ExerciseMeta
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

object ExerciseRepository : BaseFireStoreRepository<ExerciseWrap>() {

    /**
     * Cache of fetched alternates keyed by exercise id; getAlternates fills it, and getCachedData
     * and areExIdsCached read it.
     */
    internal val alternateExerciseWrapMap = mutableMapOf<String, ExerciseWrap>()
    val altSelectMap: HashMap<Pair<Int, Int>, ExerciseData> = HashMap()

    /**
     * Only paths that already have a registered LiveData receive the value; snapshots for any
     * other path are dropped.
     */
    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        val exerciseDetail = snapshot?.toObject(ExerciseDetail::class.java) as ExerciseDetail
        docsLiveData[remotePath]?.let {
            val docId = snapshot.id
            val value = ExerciseWrap(docId, remotePath, exerciseDetail)
            it.value = Resource(value)
        }
    }

    override fun getCachedData(remotePath: String): ExerciseWrap? {
        // When the base cache misses, an alternate whose remotePath matches can answer, so a
        // once-fetched alternate serves path lookups too.
        return super.getCachedData(remotePath) ?: (alternateExerciseWrapMap.values.firstOrNull { it.remotePath == remotePath })
    }

    override fun list(remotePath: String): LiveData<Resource<List<ExerciseWrap>>> {
        TODO("Not yet implemented")
    }

    /**
     * Yields null while no trainer is loaded, which getDocument reports to its callback as a null
     * result.
     */
    fun getPathFromId(id: String): String? {
        val trainer = TrainerRepository.trainer
        return trainer?.documentOfCollection(TrainerWrap.SubCollections.EXERCISES, id)
    }

    /**
     * The callback gets null both for a missing trainer and for a document that does not exist.
     */
    suspend fun getDocument(id: String, function: (ExerciseWrap?) -> Unit) {
        val documentRef = getPathFromId(id)
        if (documentRef == null) {
            function(null)
            return
        }
        fireStore.document(documentRef).get().await().also {
            if (it.exists()) {
                val value = it.toObject(ExerciseDetail::class.java) as ExerciseDetail
                val docId = it.id
                function(ExerciseWrap(docId, documentRef, value))
            } else {
                function(null)
            }
        }
    }

    suspend fun getAlternates(
        primaryMeta: ExerciseMeta,
        primaryWrap: ExerciseWrap,
        addPrimary: Boolean = false
    )
            : MutableList<ExerciseData> {
        var refData = mutableListOf<ExerciseData>()

        val altIds = getEligibleAlternateIds(primaryMeta, primaryWrap)

        if (altIds.isEmpty())
            return refData

        altIds.forEach { exId ->
            val altMetaDetail = primaryMeta.overrideAlts?.get(exId)?.also {
                it.refPath = getPathFromId(exId)
            }
            // An override without ref_type inherits the primary's ref_type.
            if(altMetaDetail?.ref_type == null) altMetaDetail?.ref_type = primaryMeta.ref_type
            // getDocument invokes its callback before returning, so each alternate is appended in
            // altIds order. Only non-null fetch results are cached.
            alternateExerciseWrapMap[exId]?.apply {
                getAlternatesAddExerciseData(primaryMeta, refData, exId, altMetaDetail, this)
            } ?: getDocument(exId) { exerciseWrap ->
                if (exerciseWrap != null) alternateExerciseWrapMap[exId] = exerciseWrap
                getAlternatesAddExerciseData(primaryMeta, refData, exId, altMetaDetail, exerciseWrap)
            }
        }

        when {
            // Without altsOrder, alternates sort case-insensitively by their toString text.
            primaryMeta.altsOrder.isNullOrEmpty() -> refData =
                refData.sortedWith(compareBy<ExerciseData> { it.toString().lowercase() }).toMutableList()
            else -> {
                // Maps id to position, so ["b","a"] gives b→0 and a→1. Ids not listed get
                // Int.MAX_VALUE.
                val order = primaryMeta.altsOrder!!.withIndex().associate { (index, string) -> string to index }
                // Ordered alternates sort first by their index, the rest after them by lowercase text
                refData = refData.sortedWith(compareBy<ExerciseData> { order[it.exWrap.id] ?: Int.MAX_VALUE }
                    .thenBy { it.toString().lowercase() }).toMutableList()
            }
        }
        // The primary is prepended only when at least one alternate was found, so an empty result
        // stays empty.
        if (addPrimary && refData.isNotEmpty()) refData.add(0, ExerciseData(primaryMeta, primaryWrap))
        return refData
    }

    /**
     * Returns nothing when hideAllAlts is true or the primary lists no alts. An id is dropped only
     * when its override exists with show == false.
     */
    fun getEligibleAlternateIds(primaryMeta: ExerciseMeta, primaryWrap: ExerciseWrap): List<String> {
        val altIds = primaryWrap.exDetail.alts

        if (primaryMeta.hideAllAlts == true || altIds.isNullOrEmpty())
            return emptyList()

        return altIds.filterNot { altId ->
            primaryMeta.overrideAlts?.get(altId)?.show == false
        }
    }

    fun areExIdsCached(ids: List<String>): Boolean {
        // True when every id is a cache key; an empty list yields true.
        return ids.minus(alternateExerciseWrapMap.keys).isEmpty()
    }

    fun areAlternatesCached(primaryMeta: ExerciseMeta, primaryWrap: ExerciseWrap): Boolean {
        val altIds = getEligibleAlternateIds(primaryMeta, primaryWrap)
        return if(altIds.isEmpty()) true
        else areExIdsCached(altIds)
    }

    /**
     * Adds nothing when exerciseWrap is null. Otherwise the alternate gets the primary's ref_type,
     * type, weights, values and rest, unless overrideAltTracking is true and an override exists,
     * in which case the override is used as is.
     */
    private fun getAlternatesAddExerciseData(
        primaryMeta: ExerciseMeta,
        refData: MutableList<ExerciseData>,
        exId: String,
        altMetaDetail: ExerciseMeta?,
        exerciseWrap: ExerciseWrap?
    ) {
        //Default meta copied from the primary exercise
        val newMetaDetail = ExerciseMeta(
            ref_type = primaryMeta.ref_type,
            type = primaryMeta.type,
            weight_type = primaryMeta.weight_type,
            values = primaryMeta.values,
            weights = primaryMeta.weights,
            rest = primaryMeta.rest,
            refPath = getPathFromId(exId)
        )
        //get alt tracking
        val newAltMetaDetail =
            if (primaryMeta.overrideAltTracking == true && altMetaDetail != null) {
                altMetaDetail
            } else {
                newMetaDetail
            }
        //Add child ex
        if (exerciseWrap != null) {
            refData.add(
                ExerciseData(
                    newAltMetaDetail, exerciseWrap
                )
            )
        }

    }

}
