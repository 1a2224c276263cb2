/*
 * Subscribes to the templates under the trainer's home template path whose isHome field is true
 * and publishes them as TemplatesWrap objects on collectionLiveData. onCollectionSnapshot maps
 * each document to a Template. It then rebuilds the image URL lists of that template's layouts
 * from the raw document map, matching raw layout entries to templateLayouts by index. The
 * deprecated getHomeTemplate reads a single document named current through the inherited get
 * instead of the query.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.TemplatesWrap
import com.seltafen.repository.data.Template
import com.seltafen.repository.data.TemplateMedia
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

object TemplatesRepository : BaseFireStoreRepository<TemplatesWrap>() {
    override fun list(remotePath: String): LiveData<Resource<List<TemplatesWrap>>> {
        TODO("Not yet implemented")
    }

    val homeTemplates @JvmName("homeTemplates") get() = getHomeTemplates()

    fun getHomeTemplates(): LiveData<Resource<List<TemplatesWrap>>> {
        // Without a trainer or a home template path, no listener is registered and the existing
        // collectionLiveData is returned as it stands.
        TrainerRepository.trainer?.getHomeTemplatePath()?.run {
            val query = fireStore
                .collection(this)
                .whereEqualTo("isHome", true)
            // Each call adds a new listener and overwrites collectionObserver with it.
            collectionObserver = (query.addSnapshotListener(QueryEventListener(this)))
        }
        return collectionLiveData
    }

    @Deprecated("Use getHomeTemplates")
    fun getHomeTemplate(): LiveData<Resource<TemplatesWrap>>? {
        return TrainerRepository.trainer?.getHomeTemplatePath()?.let {
            get("$it/current")
        }
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        snapshot?.let {
            val result = it.toObject(Template::class.java)?.withId(snapshot.id)
            docsLiveData[remotePath]?.value =
                Resource(TemplatesWrap(it.id, it.reference.path, result as Template))
        }
    }

    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<TemplatesWrap>>>
    ) {
        // A null or empty snapshot still publishes an empty list, because the value is set after
        // the let whatever the block returns.
        val templatesWraps = ArrayList<TemplatesWrap>()
        (snapshot?.let {
            if (!it.isEmpty) {
                for (document in it.documents) {
                    val result =
                        document.toObject(Template::class.java)?.withId(document.id)
                    val map = document.data

                    // Each raw layout entry may hold image_url either as a list of maps with a url
                    // key or as a single such map; any other shape produces an empty list.
                    val layoutImages = map?.get("layout")
                    if (layoutImages is ArrayList<*>) {
                        layoutImages.forEachIndexed { index, image ->
                            val imageUrls: MutableList<TemplateMedia> = mutableListOf()
                            if (image is HashMap<*, *>) {
                                val layoutImageUrls = image["image_url"]
                                if (layoutImageUrls is ArrayList<*>) {
                                    layoutImageUrls.forEach { imageUrl ->
                                        if (imageUrl is HashMap<*, *>) {
                                            val layoutImageUrl = imageUrl["url"] as? String
                                            imageUrls.add(TemplateMedia(mediaUrl = layoutImageUrl))
                                        }
                                    }
                                } else if (layoutImageUrls is HashMap<*, *>) {
                                    val layoutImageUrl = layoutImageUrls["url"] as? String
                                    imageUrls.add(TemplateMedia(mediaUrl = layoutImageUrl))
                                }
                            }
                            (result as Template).templateLayouts?.getOrNull(index)?.imageUrls = imageUrls
                        }
                    }
                    templatesWraps.add(TemplatesWrap(document.id, document.reference.path, result as Template))
                }
                templatesWraps
            } else {
                null
            }
        }).let {
            collectionLiveData.value = Resource(templatesWraps)
        }
    }

}
