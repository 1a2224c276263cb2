package com.seltafen.repository.components

/**
 * Copies the favourites map and its lists, so toggling a bookmark on the copy leaves this wrap as
 * it was.
 */
fun FavoriteInfoWrap.deepCopy(): FavoriteInfoWrap {
    val copy = HashMap<String, List<String>>()
    data.forEach { (key, list) -> copy[key] = ArrayList(list) }
    return FavoriteInfoWrap(_id, _path, copy)
}
