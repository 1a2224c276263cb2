package com.seltafen.fitness.modules.home.viewmodel

import com.seltafen.fitness.support.common.Resource
import com.google.firebase.firestore.DocumentReference

/**
 * The last value of one home source, with the document it came from when there is one.
 */
class HomeDataResource(
    val type: ReferenceIdType,
    val resource: Resource<*>,
    val reference: DocumentReference? = null
)
