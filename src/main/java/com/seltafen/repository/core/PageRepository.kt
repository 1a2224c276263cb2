/*
 * Observes the trainer's static page documents (terms and conditions, privacy policy and settings)
 * as LiveData of BasePageWrap. Each observe method gets a path from the current trainer and passes
 * it to the base get. When a snapshot arrives, its document id decides which model is parsed: the
 * two content pages become PageContentWrap and the settings page becomes PageSettingsWrap. A
 * document that fails to parse publishes an error Resource on the same path instead.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.BasePageWrap
import com.seltafen.repository.components.PageContentWrap
import com.seltafen.repository.components.PageSettingsWrap
import com.seltafen.repository.components.PageWrap
import com.seltafen.repository.data.PageContent
import com.seltafen.repository.data.PageSettings
import com.google.firebase.firestore.DocumentSnapshot

object PageRepository : BaseFireStoreRepository<BasePageWrap>() {

    fun observeTermsConditions(): LiveData<Resource<BasePageWrap>> {
        // With no trainer loaded, the path falls back to an empty string and is still passed on to
        // get.
        val path = TrainerRepository.trainer?.termsAndConditionsPath() ?: ""
        return get(path)
    }

    fun observePrivacyPolicy(): LiveData<Resource<BasePageWrap>> {
        val path = TrainerRepository.trainer?.privacyPolicy() ?: ""
        return get(path)
    }

    fun observeSettings(): LiveData<Resource<BasePageWrap>> {
        val path = TrainerRepository.trainer?.settings() ?: ""
        return get(path)
    }

    override fun list(remotePath: String): LiveData<Resource<List<BasePageWrap>>> {
        TODO("Not yet implemented")
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        // Base handling runs first, so any value it sets on this path's LiveData is then
        // overwritten by the typed result below.
        super.onDocumentSnapshot(remotePath, snapshot)
        val id = snapshot?.id
        // For an id that matches none of the three static documents, this method sets no further
        // value.
        when (id) {
            PageWrap.StaticDocument.PRIVACY_POLICY.value, PageWrap.StaticDocument.TERMS_CONDITIONS.value -> {
                snapshot?.toObject(PageContent::class.java)?.let {
                    docsLiveData[remotePath]?.value =
                        Resource(PageContentWrap(snapshot.id, remotePath, it))
                } ?: run {
                    docsLiveData[remotePath]?.value = Resource(Exception("Page Content NULL"))
                }
            }
            PageWrap.StaticDocument.SETTINGS.value -> {
                snapshot?.toObject(PageSettings::class.java)?.let {
                    docsLiveData[remotePath]?.value =
                        Resource(PageSettingsWrap(snapshot.id, remotePath, it))
                } ?: run {
                    docsLiveData[remotePath]?.value = Resource(Exception("Page Settings NULL"))
                }
            }
        }
    }

}
