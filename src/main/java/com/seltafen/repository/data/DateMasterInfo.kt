/*
 * Pairs an id string with an integer day index, compared by value.
 */
package com.seltafen.repository.data

data class DateMasterInfo(
    val id:String,
    val dayIndex:Int
)
