/*
 * Caches Firestore-backed data behind one process-wide holder that callers get through
 * getInstance. One-shot reads (user, water defaults, on-boarding questionnaire, check-in
 * aggregate) are suspend calls that store their Resource in a lateinit field and reuse it on later
 * calls. Live data is exposed as LiveData wrappers built over a document, collection or query
 * reference. The user read must succeed before the check-in aggregate can be read, because it is
 * what sets the plan reference. clearData detaches the profile listener and drops the singleton,
 * so the next getInstance starts with empty caches.
 */
package com.seltafen.repository.toberemoved

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.support.common.CollectionDocMapLiveData
import com.seltafen.fitness.support.common.DocumentLiveData
import com.seltafen.fitness.support.common.QueryLiveData
import com.seltafen.fitness.support.common.RawCollectionLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.data.CheckIn
import com.seltafen.repository.data.CheckInAggregate
import com.seltafen.repository.data.Defaults
import com.seltafen.repository.data.ExerciseDetail
import com.seltafen.repository.data.LandingPage
import com.seltafen.repository.data.OnBoardingData
import com.seltafen.repository.data.User
import com.seltafen.repository.data.Water
import com.seltafen.repository.data.WorkoutProgress
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject

import timber.log.Timber

class DataSingletonHolder private constructor() : KoinComponent {
    /**
     * Resolved lazily from Koin on first access, so nothing is injected when the holder is
     * constructed.
     */
    private val firestore: FirebaseFirestore by inject()

    private lateinit var userData: Resource<User>
    private lateinit var waterDefaultData: Resource<Defaults>
    private lateinit var onBoardingDataData: Resource<OnBoardingData>

    private lateinit var aPlanReference: DocumentReference
    private lateinit var checkInAggregateData: Resource<CheckInAggregate>
    private val weeklyWaterMap = HashMap<String, Int>()

    private val dailyWaterLiveDataMap = HashMap<String, LiveData<Resource<List<Water>>>>()
    private val checkInLiveDataMap = HashMap<DocumentReference, LiveData<Resource<CheckIn>>>()
    /**
     * Lets getExercisesLiveData return the same LiveData object for a reference it has already
     * seen, instead of building another one.
     */
    private val exercisesLiveDataMap = HashMap<DocumentReference, LiveData<Resource<ExerciseDetail>>>()
    private lateinit var landingPageLiveData: LiveData<Resource<LandingPage>>
    private lateinit var tagsLiveData: LiveData<Resource<Map<String, Map<String, Tag>>>>
    private lateinit var configLiveData: LiveData<Resource<HashMap<String, DocumentSnapshot>>>

    private var userLiveData: LiveData<Resource<User>>? = null

    private var workoutProgressLiveData: LiveData<Resource<HashMap<String, WorkoutProgress>>>? = null

    private lateinit var uuidLiveData: MutableLiveData<Resource<String>>

    private var uuidRegistration: ListenerRegistration? = null

    companion object {
        @Volatile
        private var INSTANCE: DataSingletonHolder? = null

        fun getInstance() =
                INSTANCE ?: synchronized(this) {
                    // The second null check inside the lock stops two threads that both saw null
                    // outside it from each creating a holder. The outer check skips locking once
                    // an instance exists.
                    INSTANCE ?: createInstance().also { INSTANCE = it }
                        }

        private fun createInstance(): DataSingletonHolder {
            return DataSingletonHolder()
        }

    }

    private suspend fun fetchUserDataForOnBoarding() {
        val reference = FirestoreUtils.getUserDocReference()
        userData = reference.getData(User::class.java)
        // aPlanReference is set only when the read succeeds and the user has an aplan value.
        // Otherwise it stays uninitialized, and fetchCheckInAggregateData would throw
        // UninitializedPropertyAccessException.
        if (userData.isSuccessful()) {
            userData.data()?.aplan?.let {
                aPlanReference = FirestoreUtils.createAPlanReference(it)
            }
        }

    }

    private fun fetchLandingPageData() {
        landingPageLiveData = DocumentLiveData(FirestoreUtils.getCompanyReference(),
            LandingPage::class.java)
    }

    fun getLandingPageLiveData(): LiveData<Resource<LandingPage>> {
        if (!this::landingPageLiveData.isInitialized) fetchLandingPageData()
        return landingPageLiveData
    }


    private suspend fun fetchWaterDefaultData(): Resource<Defaults> {
        val reference = FirestoreUtils.getUserDocReference()
        // Reads the same user document as fetchUserDataForOnBoarding, mapped to Defaults instead
        // of User.
        waterDefaultData = reference.getData(Defaults::class.java)
        return waterDefaultData
    }

    private suspend fun fetchOnBoardingData() {
        val reference = FirestoreUtils.getCompanyReference().collection("questionnaire").document("sample")
        onBoardingDataData = reference.getData(OnBoardingData::class.java)
    }

    private suspend fun fetchCheckInAggregateData() {
        // The aggregate lives at aggregate/checkins under the plan document, so this needs
        // aPlanReference from the user fetch.
        val reference = aPlanReference.collection("aggregate").document("checkins")
        checkInAggregateData = reference.getData(CheckInAggregate::class.java)
    }


    private fun fetchTagsLiveData() {
        val reference = firestore.collection("tags")
        tagsLiveData = CollectionDocMapLiveData(reference, Tag::class.java)
    }

    private fun fetchConfigData() {
        val reference = firestore.collection("config")
        configLiveData =
            RawCollectionLiveData(reference)
    }

    suspend fun getUserDataForOnBoarding(): Resource<User> {
        // The first result is kept even if it is a failure, and later calls return it without
        // reading again until clearData replaces the holder.
        if (!this::userData.isInitialized) fetchUserDataForOnBoarding()
        return userData
    }

    suspend fun getCheckInAggregateData(forceLoad: Boolean): Resource<CheckInAggregate> {
        // For example, a first call with false reads and caches, a second call with false returns
        // the cached Resource, and a call with true reads again and replaces it.
        if (!this::checkInAggregateData.isInitialized || forceLoad) fetchCheckInAggregateData()
        return checkInAggregateData
    }


    suspend fun getOnBoardingData(): Resource<OnBoardingData> {
        if (!this::onBoardingDataData.isInitialized) fetchOnBoardingData()
        return onBoardingDataData
    }

    fun getExercisesLiveData(docReference: DocumentReference): LiveData<Resource<ExerciseDetail>> {
        val exerciseLiveData = exercisesLiveDataMap[docReference]
        if (exerciseLiveData != null) return exerciseLiveData

        val liveData = DocumentLiveData(docReference,
            ExerciseDetail::class.java)

        exercisesLiveDataMap[docReference] = liveData
        return liveData
    }

    fun getWaterLiveData(date: String): LiveData<Resource<List<Water>>> {

        val userDocReference = FirestoreUtils.getUserDocReference()
        // Matches documents in the user's daywise subcollection whose type is "water" and whose
        // date equals the given string exactly.
        val query = userDocReference.collection("daywise").whereEqualTo("type", "water").whereEqualTo("date", date)
        val liveData =
            QueryLiveData(query,
                Water::class.java)
        // Unlike getExercisesLiveData, every call builds a new QueryLiveData, and any entry
        // already stored for the same date is replaced by it.
        dailyWaterLiveDataMap[date] = liveData
        return liveData
    }

    fun getCheckInLiveData(docReference: DocumentReference): LiveData<Resource<CheckIn>> {

        val liveData = DocumentLiveData(docReference,
            CheckIn::class.java)
        checkInLiveDataMap[docReference] = liveData
        return liveData
    }


    fun getConfig(): LiveData<Resource<HashMap<String, DocumentSnapshot>>> {
        if (!this::configLiveData.isInitialized) fetchConfigData()
        return configLiveData
    }

    fun getTagsLiveData(): LiveData<Resource<Map<String, Map<String, Tag>>>> {
        // Built on first request only, so every later caller on this instance shares one LiveData
        // for the whole tags collection.
        if (this::tagsLiveData.isInitialized) return tagsLiveData
        fetchTagsLiveData()
        return tagsLiveData
    }

    fun getUUID(cid: String, uid: String?): LiveData<Resource<String>> {
        // Only the first call's cid and uid take effect; later calls on this instance get the same
        // LiveData even with different arguments.
        if (!this::uuidLiveData.isInitialized) fetchUUid(cid, uid)
        return uuidLiveData
    }

    private fun fetchUUid(cid: String, uid: String?) {
        // The LiveData exists before the listener is attached, so the callback always has a target
        // to post to.
        uuidLiveData = MutableLiveData()
        val query =
            firestore.collection("user_profiles").whereEqualTo("cid", cid).whereEqualTo("uid", uid)
        // The listener stays attached until clearData, so the id is posted again on every matching
        // snapshot. Nothing is posted when no profile matches.
        uuidRegistration = query.addSnapshotListener { data, exception ->
            if (exception == null) {
                if (data?.documents?.size!! > 0) {
                    // If several profiles match, the id of the first document in the snapshot is
                    // the one published.
                    uuidLiveData.postValue(Resource(data.documents[0].id))
                }
            } else {
                Timber.e(exception)
            }
        }
    }

    fun clearData() {
        // userLiveData is reset later on the main dispatcher. The listener removal and the
        // INSTANCE reset below run right away on the calling thread.
        GlobalScope.launch(Dispatchers.Main) {
            userLiveData = null
        }

        uuidRegistration?.remove()
        uuidRegistration = null

        // The next getInstance then builds a fresh holder with empty caches; code still holding
        // this object keeps its old data.
        INSTANCE = null
    }

}
