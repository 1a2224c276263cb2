/*
 * Keeps the signed-in user's profile document from the "user_profiles" collection, whose id comes
 * from preference.userId, and writes single fields back to that same document. Data comes in
 * through onDocumentSnapshot, which fires for the document that getCurrent() listens to. It
 * replaces currentUserWrap, marks the load as complete, and publishes the user to that path's
 * LiveData. It then applies unit settings, refreshes app info, and on the first load also records
 * feature flags. Until that first snapshot arrives, getCurrentUser() returns null, so readers must
 * handle the unloaded state. logout undoes all of this and resets the load flag.
 */
package com.seltafen.repository.core

import android.app.Application
import android.os.Build
import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.utils.Constants
import com.seltafen.repository.BuildConfig
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.data.FitBitInfo
import com.seltafen.repository.data.GCMSModel
import com.seltafen.repository.data.ProfileAppInfo
import com.seltafen.repository.data.User
import com.seltafen.repository.manager.FileDownloadManagerHelper
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.seltafen.repository.util.ConfigUtils
import com.seltafen.repository.util.UnitUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.delay
import timber.log.Timber
import java.util.Date
import java.util.TimeZone

object UserRepository : BaseFireStoreRepository<UserWrap>() {
    /**
     * Assigned only in onDocumentSnapshot; reading it before the first snapshot throws, which is
     * why callers go through getCurrentUser().
     */
    lateinit var currentUserWrap: UserWrap
    var isUserLoadComplete = false
    /**
     * A separate editable UserWrap built by initLocalCopy; later snapshots replace currentUserWrap
     * but leave this copy alone until clearLocalCopy.
     */
    var localCopy: UserWrap? = null
    /**
     * Stays true while an addExclusiveToken write is pending and goes back to false in that
     * write's completion listener, or at once when no limit applies.
     */
    var exclusiveTokenOperationStatus = false
    /**
     * The JvmName is needed because the getter of a property named isInitialized would otherwise
     * compile to the same JVM signature as the isInitialized() function below.
     */
    val isInitialized @JvmName("isUserInitialized") get() = ::currentUserWrap.isInitialized
    fun isInitialized() = isInitialized

    val isUserLoaded get() = isUserLoadComplete

    fun getCurrentUser() = if (::currentUserWrap.isInitialized) {
        currentUserWrap
    } else {
        Timber.i("User Not initialized")
        null
    }

    val currentUser: UserWrap? @JvmName("currentUser") get() = getCurrentUser()

    /**
     * If no user is loaded yet, localCopy is left untouched, so this returns whatever copy existed
     * before, possibly null.
     */
    fun initLocalCopy(): UserWrap? {
        val userWrap = getCurrentUser()
        if (userWrap != null) {
            localCopy = UserWrap(userWrap.remotePath, userWrap.id, userWrap.user.copy())
        }
        return localCopy
    }

    fun clearLocalCopy() {
        localCopy = null
    }

    private fun userCollectionReference() = fireStore.collection("user_profiles")
    private fun userDocReference(id: String) = userCollectionReference().document(id)

    override fun list(remotePath: String): LiveData<Resource<List<UserWrap>>> {
        TODO("Not yet implemented")
    }

    val current @JvmName("current") get() = getCurrent()

    fun getCurrent(): LiveData<Resource<UserWrap>> {
        return get(userDocumentRef())
    }

    private fun userDocumentRef(): String {
        return userDocReference(preference.userId ?: "").path
    }

    /**
     * Matches the nested field profile.email and reports through the shared collectionObserver and
     * collectionLiveData, so a second call replaces the observer stored by the first.
     */
    fun getUsers(email: String): LiveData<Resource<List<UserWrap>>> {
        val reference = userCollectionReference().path
        collectionObserver = fireStore.collection(reference).whereEqualTo("profile.email", email)
                .addSnapshotListener(QueryEventListener(reference))
        return collectionLiveData
    }


    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        // Read before isUserLoadComplete is set, so this is true only for the first snapshot after
        // start-up or after logout.
        val isFirstLoadComplete = !isUserLoaded
        val user = (snapshot?.toObject(User::class.java) as User).apply {
            docId = snapshot.id
            // read_count is taken from the nested map stored under the key held in uid; it stays
            // null if that entry is missing or is not a Long.
            readCount = (snapshot.data?.get(uid) as? Map<*, *>)?.get("read_count") as? Long
        }
        currentUserWrap = UserWrap(snapshot.reference.path, snapshot.id, user)
        isUserLoadComplete = true
        // Only LiveData already registered for this path receives the update.
        docsLiveData[remotePath]?.value = Resource(currentUserWrap)
        updateUserUnits()
        updateProfileAppInfo(snapshot)
        if (isFirstLoadComplete) {
            updateFirstLoginWithFeatureSet()
        }
    }

    fun updateFcmToken(token: String) {
        val gcmsModel = GCMSModel("2.5.06",
                BuildConfig.BuildVersionCode,
                Build.VERSION.SDK_INT.toString(),
                Build.MODEL,
                Build.DEVICE)
        val map = mutableMapOf<String, Any>()
        // The token is part of the field path, so each device token gets its own entry under gcms
        // and several devices can coexist.
        map["gcms.$token"] = gcmsModel
        fireStore.document(userDocumentRef()).update(map).addOnSuccessListener {
            preference.sharedPrefs.edit().putBoolean("fcm_token", false).apply()
        }
    }

    private fun removeFcmToken(token: String): Task<Void> {
        return fireStore.document(userDocumentRef())
                .update("gcms.$token", FieldValue.delete())
    }

    /**
     * A merge-set touches only one key of the unit_details map; with type "weight" it writes
     * {"unit_details": {"weight": selectedSystem}} and keeps the other unit keys.
     */
    fun updateUserUnitDetails(type: String, selectedSystem: String) {
        val unitDetails = HashMap<String, String>()
        unitDetails[type] = selectedSystem
        fireStore.document(userDocumentRef())
                .set(hashMapOf("unit_details" to unitDetails), SetOptions.merge())
    }

    /**
     * Runs after currentUserWrap is replaced, so the unit system applied is the one from the
     * newest snapshot before ConfigUtils rebuilds its map.
     */
    private fun updateUserUnits() {
        getCurrentUser()?.user?.apply {
            unitSystem?.let { UnitUtils.setSelectedUnitMeasure(it) }
        }
        ConfigUtils.updateUnitMap()
    }


    fun updateUserUnitSystem(unitValue: String) {
        val map = HashMap<String, String>()
        map["unit_system"] = unitValue
        fireStore.document(userDocumentRef()).update(map as Map<String, Any>).addOnSuccessListener {
        }.addOnFailureListener {
        }
    }

    fun updateTncTimestamp() {
        val map = HashMap<String, Any>()
        val timestamp = Timestamp.now()
        map["tnc_check_timestamp"] = timestamp
        fireStore.document(userDocumentRef()).update(map).addOnSuccessListener {
        }.addOnFailureListener {
        }
    }

    /**
     * The Boolean says whether a nonzero limit is configured, not whether the token was stored,
     * since the Firestore write finishes later.
     */
    fun addExclusiveToken(token: String): Boolean {
        exclusiveTokenOperationStatus = true
        val reference = fireStore.document(userDocumentRef())
        val exclusiveLoginLimit = TrainerRepository.getTrainer()?.trainer?.appConfig?.exclusiveLoginLimit

        // Nothing to store when no exclusive login limit is configured
        if (exclusiveLoginLimit == null || exclusiveLoginLimit == 0) {
            exclusiveTokenOperationStatus = false
        } else {
            val existingTokens = getCurrentUser()?.user?.exclusive_token
            if (existingTokens == null) {
                reference.update("exclusive_token",
                              FieldValue.arrayUnion(token)).addOnCompleteListener {
                    exclusiveTokenOperationStatus = false
                }
            } else {
                // With limit 3 and two stored tokens, availableTokenCount is 1, so the token is
                // appended; arrayUnion skips it if it is already present.
                val availableTokenCount = (exclusiveLoginLimit - (getCurrentUser()?.user?.exclusive_token?.size
                        ?: 0))
                if (availableTokenCount > 0) {
                    reference.update("exclusive_token",
                                  FieldValue.arrayUnion(token)).addOnCompleteListener {
                        exclusiveTokenOperationStatus = false
                    }
                } else {
                    //Keeping only top "exclusiveLoginLimit" last
                    getCurrentUser()?.user?.exclusive_token?.let { tokens ->
                        val list = tokens.toMutableList()
                        list.add(token)
                        // Trims to the newest entries: with tokens [a,b,c], limit 3 and new token
                        // d, the list [a,b,c,d] reversed is [d,c,b,a], and subList(3,4) is [a],
                        // leaving [b,c,d].
                        val toRemove = list.reversed().subList(exclusiveLoginLimit, list.size)

                        toRemove.forEach {
                            list.remove(it)
                        }
                        // Here the whole array is overwritten, unlike the arrayUnion branches.
                        reference.update("exclusive_token", list).addOnCompleteListener {
                            exclusiveTokenOperationStatus = false
                        }
                    }
                }
            }
        }
        return exclusiveLoginLimit != null && exclusiveLoginLimit != 0
    }

    private fun removeExclusiveToken(token: String) {
        val reference = fireStore.document(userDocumentRef())
        reference.update("exclusive_token", FieldValue.arrayRemove(token))
    }

    fun updateFitbitInfo(fitBitInfo: FitBitInfo?) {
        val reference = fireStore.document(userDocumentRef())
        reference.update("fitbit_info", fitBitInfo)
    }

    /**
     * With last_seen 200 s ago it returns early, and at 400 s it writes. The write changes the
     * observed document, so the snapshot it triggers sees a fresh last_seen and does not write
     * again.
     */
    private fun updateProfileAppInfo(snapshot: DocumentSnapshot) {
        //Update only 5 minutes after previous update
        val lastSeenInDatabase = getSnapshotLastSeen(snapshot)
        if (lastSeenInDatabase != null) {
            val today = Date()
            val last = lastSeenInDatabase.toDate()
            val diffInSec = (today.time - last.time) / 1000
            if (diffInSec < 300) {
                return
            }
        }
        val appInfo = ProfileAppInfo("2.5.06",
                                     BuildConfig.BuildVersionCode.toLong(),
                                     Build.DEVICE,
                                     Build.MODEL,
                                     Timestamp.now(),
                                     Constants.OS_NAME,
                                     Build.VERSION.SDK_INT.toString())

        val map = mutableMapOf<String, Any>()
        map["app_info_android"] = appInfo
        val reference = fireStore.document(userDocumentRef())
        reference.update(map)
    }

    /**
     * Returns null when app_info_android is absent or its last_seen is not a Timestamp, and in
     * that case the caller writes at once.
     */
    private fun getSnapshotLastSeen(snapshot: DocumentSnapshot): Timestamp? {
        return (snapshot.data?.get("app_info_android") as? Map<*, *>)?.get("last_seen") as? Timestamp
    }

    private fun updateFirstLoginWithFeatureSet() {
        val map = mutableMapOf<String, Any>()
        // arrayUnion adds these flags only where they are missing, so running this again does not
        // duplicate them.
        map["featureSet"] = FieldValue.arrayUnion("ex_progression","rearchd")
        if (getCurrentUser()?.user?.app_first_login==null) {
            // Set only when the loaded user has no app_first_login; the server fills in the time.
            map["app_first_login"] = FieldValue.serverTimestamp()
        }
        val reference = fireStore.document(userDocumentRef())
        reference.update(map)
    }

    fun updateProfileWearables(wearableListToAdd:List<String> , wearableListToRemove:List<String>) {
        val reference = fireStore.document(userDocumentRef())
        // These are two separate updates; a name in both lists is added first and then removed by
        // the second write.
        reference.update("connected-wearable", FieldValue.arrayUnion(*wearableListToAdd.toTypedArray()))
        reference.update("connected-wearable", FieldValue.arrayRemove(*wearableListToRemove.toTypedArray()))
    }


    fun updateTimeZone() {
        val id = TimeZone.getDefault()
        // rawOffset leaves out daylight saving; UTC+5:30 gives 19800000 ms, stored as 19800
        // seconds.
        val offsetInMillis = TimeZone.getDefault().rawOffset
        val offsetInSecond = offsetInMillis / 1000
        val name = id.id
        // The nested map is merge-set, so other profile fields stay as they are.
        val timeZoneUpdate = mapOf("profile" to mapOf("time_zone" to name, "tz" to offsetInSecond))
        fireStore.document(userDocumentRef()).set(timeZoneUpdate, SetOptions.merge())
                .addOnSuccessListener {
                }.addOnFailureListener {
                }
    }

    fun updateRestorePurchase() {
        val map = mutableMapOf<String, Any>()
        // Adds the same flags as the first-login update plus "restored".
        map["featureSet"] = FieldValue.arrayUnion("ex_progression","rearchd","restored")
        val reference = fireStore.document(userDocumentRef())
        reference.update(map)
    }

    fun updateWearableReminder(shouldShow:Boolean) {
        val map = mutableMapOf<String, Any>()
        map["remind_wearable_connect"] = shouldShow
        val reference = fireStore.document(userDocumentRef())
        reference.set(map, SetOptions.merge()).addOnSuccessListener {
        }.addOnFailureListener {
        }
    }

    fun getDurationToShow(): Int {
        // Gives 0 both before the user loads and when duration is null.
        return getCurrentUser()?.user?.duration ?: 0
    }

    suspend fun logout(app: Application) {
        FileDownloadManagerHelper.getInstance()?.deleteAllWorkouts()
        // Token removal builds the document path from preferences, so it has to happen before the
        // preferences are cleared below; neither removal waits for its Firestore task.
        preference.sharedPrefs.getString("fcm_token_value", null)?.let {
            removeFcmToken(it)
        }
        removeExclusiveToken(preference.exclusiveLoginToken)
        delay(1000)
        removeAllObservers()
        app.cacheDir.deleteRecursively()
        preference.sharedPrefs.edit().clear().apply()
        fitnessDB.unreadNotificationDao().deleteUnreadNotifications()
        fitnessDB.userChatDao().deleteAllChat()
        DataSingletonHolder.getInstance().clearData()
        PlanRepository.removeAllObservers()
        BookingRepository.removeAllObservers()
        StaffRepository.removeAllObservers()
        OrderRepository.removeAllObservers()
        CheckInRepository.removeAllObservers()
        ChatRepository.clear()
        FirebaseAuth.getInstance().signOut()
        // Resetting the flag makes the next snapshot count as a first load, so
        // updateFirstLoginWithFeatureSet runs again for the next user.
        isUserLoadComplete = false
    }
}
