/*
 * Wraps a map from string keys to string lists as a BaseAppInfoWrap, with the map as its data
 * object. Equality and hashing use the id, the path and the map contents. The companion builds the
 * instance under the FAVORITES key with its AppInfoRepository path.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AppInfoRepository
import org.json.JSONObject

class FavoriteInfoWrap(val _id: String, val _path: String, var data: HashMap<String, List<String>>) :
    BaseAppInfoWrap(){
    override fun getId() = _id

    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return data
    }

    /**
     * The runtime classes must match exactly, so a subclass instance is never equal to a
     * FavoriteInfoWrap; the maps are compared by their contents.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FavoriteInfoWrap

        if (_id != other._id) return false
        if (_path != other._path) return false
        if (data != other.data) return false

        return true
    }

    /**
     * Hashes the same three fields as equals. Since data is a var and the map is mutable, changing
     * either one changes the hash of an instance already stored in a hashed collection.
     */
    override fun hashCode(): Int {
        var result = _id.hashCode()
        result = 31 * result + _path.hashCode()
        result = 31 * result + data.hashCode()
        return result
    }


    companion object {



        fun makeWrap(
            map: HashMap<String, List<String>>
        ): FavoriteInfoWrap {
            return FavoriteInfoWrap(BaseAppInfoWrap.FAVORITES,
                AppInfoRepository.appInfoPath(BaseAppInfoWrap.FAVORITES), map
            )
        }
    }
}
