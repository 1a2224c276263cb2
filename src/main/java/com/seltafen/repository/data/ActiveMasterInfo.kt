/*
 * Pairs an id with a start date held as a string.
 */
package com.seltafen.repository.data

data class ActiveMasterInfo(val id: String, val startDate: String) {

}
