/*
 * Builds Firestore document references from ids kept in AppPreference or from raw paths. Both
 * Firestore and the preference store are resolved lazily through Koin on first use. Callers only
 * get references here, since nothing is read or written, and the user and company ids are read
 * fresh from preferences on every call.
 */
package com.seltafen.repository.util

import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

object FirestoreUtils : KoinComponent {

    private val firestore by inject<FirebaseFirestore>()

    private val preference by inject<AppPreference>()

    fun hasUser(): Boolean {
        return !preference.userId.isNullOrEmpty()
    }

    fun getCompanyReference(): DocumentReference {
        return firestore.collection("companies")
            .document(preference.trainerId)
    }

    fun getUserDocReference(): DocumentReference {
        return firestore.collection("user_profiles")
            .document(preference.userId ?: "")
    }

    fun createAPlanReference(documentId: String): DocumentReference {
        return firestore.collection("plans").document(documentId)
    }

    /**
     * A null path gives null. Any exception Firestore raises for a malformed path is logged and
     * also yields null.
     */
    fun toDocRef(path: String?): DocumentReference? {
        var documentRef: DocumentReference? = null

        try {
            path?.let {
                documentRef = firestore.document(it)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return documentRef
    }

    fun getDocumentReferenceFromObject(docuementReference: Any?): DocumentReference? {
        return when (docuementReference) {
            is DocumentReference -> {
                docuementReference
            }
            is String -> FirestoreUtils.toDocRef(docuementReference)
            else -> null
        }
    }

    fun toNewDoc(collectionPath: String): DocumentReference {
        return firestore.collection(collectionPath).document()
    }
}
