/*
 * Builds purchase-token records for the current user. make fills in a PCToken from the purchase
 * fields and returns a wrap pointing at a new document in the shared pctokens collection. The
 * document is named after the user and an id generated under the user's PCTOKENS subcollection.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.PCTokenRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PCToken
import com.seltafen.repository.util.FirestoreUtils
import java.util.HashMap
import org.json.JSONObject

class PCTokenWrap(
    private val _id: String,
    private val _path: String,
    private val pcToken: PCToken
) : Wrap {
    override fun getId(): String {
        return _id
    }

    override fun getRemotePath(): String {
        return _path
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return pcToken
    }

    companion object {
        fun make(
            token: String,
            orderId: String,
            packageName: String,
            purchaseTime: Long,
            purchaseState: Int,
            quantity: Int,
            autoRenewing: Boolean,
            acknowledged: Boolean,
            date: String
        ): PCTokenWrap? {
            // Returns null when no user is signed in, and nothing else is built in that case.
            val user = UserRepository.getCurrentUser() ?: return null
            val collection = user.subCollection(UserWrap.SubCollections.PCTOKENS)
            // Only the generated id of this new child is used. Its path under the user is
            // discarded.
            val newChild = FirestoreUtils.toNewDoc(collection)
            // Document id is "<userId>:<generated id>"
            val path = PCTokenRepository.pctokensCollection()
                .document("${user.getId()}:${newChild.id}").path
            // The id is always the literal "-1". Callers must rely on the path to locate the
            // record.
            return PCTokenWrap(
                "-1",
                path,
                PCToken(
                    token,
                    orderId,
                    packageName,
                    purchaseTime,
                    purchaseState,
                    quantity,
                    autoRenewing,
                    acknowledged,
                    date
                )
            )
        }
    }
}
