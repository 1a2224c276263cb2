/*
 * Loads the app-wide config collection once into an in-memory list of typed wrappers and answers
 * lookups from it. list starts a snapshot listener. On the first snapshot, onCollectionSnapshot
 * rebuilds configs, publishes it through collectionLiveData and removes the listener, so later
 * server changes are only seen after list is called again. Each document is recognised by its id:
 * the units, unit-options and app-config ids each have a parser that turns raw Firestore maps into
 * typed values through a Gson JSON-tree round trip, and other ids are skipped. Until that first
 * load fills configs, the getters return null.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.AppConfigWrap
import com.seltafen.repository.components.ConfigWrap
import com.seltafen.repository.components.UnitConfigWrap
import com.seltafen.repository.components.UnitOptionWrap
import com.seltafen.repository.data.config.Option
import com.seltafen.repository.data.config.Unit
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ConfigRepository : BaseFireStoreRepository<ConfigWrap>() {

    private fun configsReference(): CollectionReference = fireStore.collection("config")

    private val configs = arrayListOf<ConfigWrap>()
    override fun list(remotePath: String): LiveData<Resource<List<ConfigWrap>>> {
        // Removing any earlier listener first keeps at most one config listener attached through
        // this field.
        collectionObserver?.remove()
        collectionObserver = fireStore.collection(remotePath)
            .addSnapshotListener(QueryEventListener(remotePath))
        return collectionLiveData
    }

    fun list(): LiveData<Resource<List<ConfigWrap>>> = list(configsReference().path)

    fun isConfigEmpty() = configs.isEmpty()

    /**
     * Returns the first wrapper with a matching id, or null.
     */
    fun getConfig(id: String): ConfigWrap? = configs.filter {
        it.id == id
    }.getOrNull(0)

    /**
     * JvmName gives Java callers unitConfig() and appConfig(). The default getter names would
     * clash with the existing getUnitConfig() and getAppConfig() methods.
     */
    val unitConfig @JvmName("unitConfig") get() = getUnitConfig()
    val appConfig @JvmName("appConfig") get() = getAppConfig()

    fun getUnitConfig(): UnitConfigWrap? = configs.filterIsInstance<UnitConfigWrap>()
        .getOrNull(0)

    fun getAppConfig(): AppConfigWrap? = configs.filterIsInstance<AppConfigWrap>()
        .getOrNull(0)

    fun getCustomOptionsUnitConfig(): UnitOptionWrap? =
        configs.filterIsInstance<UnitOptionWrap>().getOrNull(0)

    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<ConfigWrap>>>
    ) {
        // A null or empty snapshot keeps the previous configs, but they are still republished and
        // the listener is still removed.
        if (snapshot?.isEmpty == false) {
            configs.clear()
            snapshot.documents.forEach { makeConfigWrap(it) }
        }
        collectionLiveData.value = Resource(configs)
        // Removing the listener after its first delivery makes this a one-shot load.
        collectionObserver?.remove()
    }

    private fun makeConfigWrap(doc: DocumentSnapshot) {
        val id = doc.id
        val path: String = doc.reference.path
        // Unit here is the imported config Unit type, not kotlin.Unit.
        if (id == CONFIG.UNITS.value) {
            val map = makeUnitConfigMap(doc)
            configs.add(UnitConfigWrap(id, path, map))
        } else if (id == CONFIG.UNIT_OPTIONS.value) {
            val map = makeUnitOptions(doc)
            configs.add(UnitOptionWrap(id, path, map))
        } else if (id == CONFIG.APP_CONFIG.value) {
            val map = makeAppConfigMap(doc)
            configs.add(AppConfigWrap(id, path, map))
        }
    }

    private fun makeAppConfigMap(doc: DocumentSnapshot): HashMap<String, HashMap<String, Any>> {
        // Throws if the document has no data.
        val data = doc.data!!
        val map = HashMap<String, HashMap<String, Any>>()
        data.entries.forEach { entry ->
            if (entry.key == "video" || entry.key == "settings" || entry.key == "fitnessTracker" || entry.key == "progression" || entry.key == "complianceMark" || entry.key == "gradient" || entry.key == "colors") {
                val data = HashMap<String, Any>()
                (entry.value as Map<String, Any>).entries.forEach { entry ->
                    data[entry.key] = Gson().fromJson(
                        Gson().toJsonTree(entry.value),
                        Any::class.java
                    )
                }
                map[entry.key] = data
            }
        }
        return map
    }

    /**
     * Every top-level entry must itself be a map, or the cast below throws. Each inner value is
     * converted to a Unit by Gson.
     */
    private fun makeUnitConfigMap(doc: DocumentSnapshot): HashMap<String, HashMap<String, Unit>> {
        val data = doc.data!!
        val map = HashMap<String, HashMap<String, Unit>>()
        data.entries.forEach { entry ->
            val data = HashMap<String, Unit>()
            (entry.value as Map<String, Any>).entries.forEach { entry ->
                data[entry.key] = Gson().fromJson(
                    Gson().toJsonTree(entry.value),
                    Unit::class.java
                )
            }
            map[entry.key] = data
        }
        return map
    }

    /**
     * Each top-level value is read as a list of Option. The TypeToken carries the generic element
     * type so that Gson builds Option objects rather than plain maps.
     */
    private fun makeUnitOptions(doc: DocumentSnapshot): HashMap<String, List<Option>> {
        val data = doc.data!!
        val map = HashMap<String, List<Option>>()
        data.entries.forEach { entry ->
            map[entry.key] = Gson().fromJson(
                Gson().toJsonTree(entry.value),
                object : TypeToken<ArrayList<Option?>?>() {}.type
            )
        }
        return map
    }
}
