/*
 * Serves the current user's check-in documents from Firestore as LiveData of Resource lists, in
 * four ways: a live listener on the whole check-ins subcollection ordered by date, a live listener
 * limited to a date range, a one-shot paged fetch, or a single document. The two live listeners
 * share the inherited collectionLiveData and collectionObserver, so the newest assignment holds
 * the observer handle and every snapshot overwrites the same LiveData, which getCheckIn later
 * scans. Paged fetches instead get a fresh limitCollectionLiveData on each call.
 * removeAllObservers adds removeListObserver to the base cleanup.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.data.CheckIn
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

object CheckInRepository : BaseFireStoreRepository<CheckInWrap>() {

    var limitCollectionLiveData: MutableLiveData<Resource<List<CheckInWrap>>> = MutableLiveData()
    /**
     * With no current user, orEmpty turns the null path into an empty string, so list returns
     * collectionLiveData without attaching a listener.
     */
    fun currentCheckInList(): LiveData<Resource<List<CheckInWrap>>> = list(UserRepository.getCurrentUser()?.subCollection(UserWrap.SubCollections.CHECK_INS).orEmpty())

    fun aggregateCheckInList(
        startDate: String,
        endDate: String?
    ): LiveData<Resource<List<CheckInWrap>>> =
        listOfAggregateCheckIn(
            UserRepository.getCurrentUser()?.subCollection(UserWrap.SubCollections.CHECK_INS),
            startDate,
            endDate
        )

    override fun list(remotePath: String): LiveData<Resource<List<CheckInWrap>>> {
        // An empty path still returns the shared LiveData, which keeps whatever value it last
        // held.
        if (remotePath.isEmpty()) {
            return collectionLiveData
        }

        collectionObserver =
            fireStore.collection(remotePath).orderBy("date", Query.Direction.DESCENDING)
                .addSnapshotListener(QueryEventListener(remotePath))
        return collectionLiveData
    }

    fun listOfAggregateCheckIn(
        remotePath: String?,
        startDate: String,
        endDate: String?
    ): LiveData<Resource<List<CheckInWrap>>> {
        if (remotePath.isNullOrEmpty()) {
            return collectionLiveData
        }

        var query = fireStore.collection(
            remotePath
        ).orderBy("date", Query.Direction.DESCENDING)
        // Dates are compared as strings, so startDate and endDate must use the stored format. When
        // endDate is null only the lower bound applies, giving every check-in on or after
        // startDate. Otherwise both bounds are inclusive.
        endDate?.let { query = query.whereLessThanOrEqualTo("date", it) }
        collectionObserver = query
            .whereGreaterThanOrEqualTo("date", startDate)
            .addSnapshotListener(QueryEventListener(remotePath))
        return collectionLiveData
    }

    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<CheckInWrap>>>
    ) {

        // The result goes to collectionLiveData rather than ld. A null or empty snapshot publishes
        // an empty list instead of keeping the old one.
        val list = ArrayList<CheckInWrap>()
        if (snapshot?.isEmpty == false)
            list.addAll(
                snapshot.documents.map {
                    // withId attaches the document id. The non-null cast throws if a document
                    // cannot be mapped to CheckIn.
                    CheckInWrap(it.reference.path, it.toObject(CheckIn::class.java)?.withId(it.id) as CheckIn)
                }
            )

        collectionLiveData.value = Resource(list)
    }

    fun getCheckInDocLiveData(checkInDocPath: String): LiveData<Resource<CheckInWrap>> {
        return get(checkInDocPath)
    }

    fun getCheckInWrapLiveData(checkInDocId: String): LiveData<Resource<CheckInWrap>> {
        // With no current user, the string template writes the text null into the path.
        return get("${UserRepository.getCurrentUser()?.subCollection(UserWrap.SubCollections.CHECK_INS)}/$checkInDocId")
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        val checkIn = snapshot?.toObject(CheckIn::class.java) as CheckIn
        // Only a LiveData already registered in docsLiveData for this path is updated; otherwise
        // the mapped value is dropped.
        val ldRef = docsLiveData[remotePath]
        ldRef?.value = Resource(
            CheckInWrap(
                snapshot!!.reference.path,
                checkIn
            )
        )
    }

    /**
     * Scans the last live-listener result and returns the first check-in whose date string equals
     * day. It returns null if that result was not successful or nothing matched.
     */
    fun getCheckIn(day: String): CheckInWrap? {
        if (collectionLiveData.value?.isSuccessful() == true) {
            collectionLiveData.value?.data()?.forEach {
                if (it.checkIn.date == day) {
                    return it
                }
            }
        }
        return null
    }

    fun listLimitCheckin(limit: Long = 5, after: String? = null): LiveData<Resource<List<CheckInWrap>>> {

        // Each call replaces the field with a new instance, and ld captures this call's instance
        // so the callbacks below post to the LiveData this call returned. For example, limit 5
        // with after set to the last shown date gives the next five check-ins dated after it,
        // because startAfter's single value applies to the orderBy date field.
        limitCollectionLiveData = MutableLiveData()
        val ld = limitCollectionLiveData

        val collectionPath = UserRepository.getCurrentUser()?.subCollection(UserWrap.SubCollections.CHECK_INS)

        // Without a current user, no query runs and the returned LiveData never receives a value.
        collectionPath?.let { path ->
            var query = fireStore.collection(path)
                .orderBy("date", Query.Direction.DESCENDING)
                .limit(limit)

            after?.let {
                query = query.startAfter(it)
            }

            query.get()
                .addOnSuccessListener { querySnapshot ->
                    val list = ArrayList<CheckInWrap>()
                    if (!querySnapshot.isEmpty) {
                        list.addAll(querySnapshot.documents.map {
                            CheckInWrap(
                                it.reference.path,
                                it.toObject(CheckIn::class.java)?.withId(it.id) as CheckIn
                            )
                        })
                    }
                    // postValue hands the value to the main thread, whichever thread the task
                    // callback runs on.
                    ld.postValue(Resource(list))

                }
                .addOnFailureListener {e->
                    ld.postValue(Resource(e))
                }
        }
        return ld
    }

    override fun removeAllObservers() {
        super.removeAllObservers()
        removeListObserver()
    }
}
