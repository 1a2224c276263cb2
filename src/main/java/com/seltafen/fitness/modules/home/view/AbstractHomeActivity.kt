/*
 * Activity base that keeps a live Firestore listener on the user_profiles document named by the
 * view model's roomId. Each snapshot is handed to updateLastSeen. The listener is attached in
 * onCreate and removed in onDestroy.
 */
package com.seltafen.fitness.modules.home.view

import android.os.Bundle

import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

abstract class AbstractHomeActivity : BaseScopeActivity<HomeActivityViewModel>() {

    override val viewModel: HomeActivityViewModel by viewModel()
    /**
     * Lazy, so viewModel.roomId is first read in setListeners, after super.onCreate, and not when
     * the activity is constructed.
     */
    private val sLastSeenDocument: DocumentReference by lazy {
        FirebaseFirestore.getInstance().collection("user_profiles")
            .document(viewModel.roomId)
    }

    private var lastSeenRegistration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setListeners()
    }

    override fun onDestroy() {
        // Removing the registration stops snapshot callbacks from reaching the view model after
        // the activity is destroyed. Clearing the field drops the reference.
        lastSeenRegistration?.remove()
        lastSeenRegistration = null
        super.onDestroy()
    }

    private fun setListeners() {
        lastSeenRegistration = sLastSeenDocument.addSnapshotListener { snapshot, e ->
            if (e == null) {
                viewModel.updateLastSeen(snapshot)
            } else {
                Timber.e(e)
            }
        }
    }
}
