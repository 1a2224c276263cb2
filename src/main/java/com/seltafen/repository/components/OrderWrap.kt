/*
 * Wraps one Order with a caller-supplied id and remote path. The Wrap methods report back the
 * values it was built with. Unlike the other wraps here, it has no factory.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.Order
import java.util.HashMap
import org.json.JSONObject

class OrderWrap(
    private val _id: String,
    private val _path: String,
    val order: Order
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
        return order
    }
}
