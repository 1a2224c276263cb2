/*
 * Keeps LiveData for the signed-in user's app-info documents, one for exercises and one for
 * favorites, each stored under the user's APP_INFO subcollection. observeExerciseInfo and
 * observeFavoritesInfo register a path through the base get. Each snapshot the base delivers comes
 * back to onDocumentSnapshot, which picks a parser by document id and posts the result to the
 * LiveData kept for that path.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.BaseAppInfoWrap
import com.seltafen.repository.components.ExerciseInfoWrap
import com.seltafen.repository.components.FavoriteInfoWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.data.ExerciseInfo
import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.Gson

object AppInfoRepository : BaseFireStoreRepository<BaseAppInfoWrap>() {

    override fun list(remotePath: String): LiveData<Resource<List<BaseAppInfoWrap>>> {
        TODO("Not yet implemented")
    }

    /**
     * Returns an empty path when no user is signed in.
     */
    fun appInfoPath(docId: String): String {
        return UserRepository.currentUser?.documentOfCollection(
            UserWrap.SubCollections.APP_INFO,
            docId
        ) ?: ""
    }

    fun observeExerciseInfo() = get(appInfoPath(BaseAppInfoWrap.EXERCISES))

    fun observeFavoritesInfo() = get(appInfoPath(BaseAppInfoWrap.FAVORITES))

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        val id = snapshot?.id
        // Snapshots with any other id, or a null snapshot, leave the LiveData unchanged.
        if(id == BaseAppInfoWrap.EXERCISES) {
            docsLiveData[remotePath]
                ?.value = makeExerciseInfoWrap(remotePath, snapshot)
        } else if(id == BaseAppInfoWrap.FAVORITES) {
            docsLiveData[remotePath]
                ?.value = makeFavoritesInfoWrap(remotePath, snapshot)
        }
    }

    private fun makeExerciseInfoWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAppInfoWrap> {
        val data = if (snapshot != null) {
            val exerciseInfoMap = HashMap<String, ExerciseInfo>()
            snapshot.data?.let {
                for (key in it.keys) {
                    // Each top-level field becomes one ExerciseInfo through a round trip via a
                    // Gson JSON tree, and its docId is set to the field name.
                    val e = Gson().toJsonTree(it[key])
                    val info = Gson().fromJson(e, ExerciseInfo::class.java) as ExerciseInfo
                    info.docId = key
                    exerciseInfoMap[key] = info
                }
                ExerciseInfoWrap(snapshot.id, remotePath, exerciseInfoMap)
            } ?: ExerciseInfoWrap.makeWrap(exerciseInfoMap)
        } else {
            ExerciseInfoWrap.makeWrap(HashMap())
        }
        return Resource(data)
    }

    private fun makeFavoritesInfoWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAppInfoWrap> {
        val data = if (snapshot != null) {
            val favoriteInfoMap = HashMap<String, List<String>>()
            snapshot.data?.let {
                for (key in it.keys) {
                    // Fields whose values are not lists are skipped rather than failing the whole
                    // document.
                    val list = it[key] as? MutableList<String> ?: continue
                    favoriteInfoMap[key] = list
                }
                FavoriteInfoWrap(snapshot.id, remotePath, favoriteInfoMap)
            } ?: FavoriteInfoWrap.makeWrap(favoriteInfoMap)
        } else {
            FavoriteInfoWrap.makeWrap(HashMap())
        }
        return Resource(data)
    }
}
