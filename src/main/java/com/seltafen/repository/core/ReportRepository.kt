/*
 * Writes user reports to Firestore, merging each report's fields into the document at its
 * remotePath and then raising that document's count.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.ReportWrap
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions

object ReportRepository : BaseFireStoreRepository<ReportWrap>() {

    private fun reportCollection() = fireStore.collection("reports")
    fun reportDoc(docId: String) = reportCollection().document(docId)

    override fun list(remotePath: String): LiveData<Resource<List<ReportWrap>>> {
        return collectionLiveData
    }

    fun report(reportWrap: ReportWrap) {
        val doc = fireStore.document(reportWrap.remotePath)
        // Merging keeps fields already on the document. The increment runs only after the write
        // succeeds and adds 1 on the server, so each successful report raises count by one.
        doc.set(reportWrap.toDataObject(), SetOptions.merge())
            .addOnSuccessListener {
                doc.update("count", FieldValue.increment(1L))
            }
    }
}
