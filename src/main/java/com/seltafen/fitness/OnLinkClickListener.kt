/*
 * Callback that receives the URL of a tapped link row.
 */
package com.seltafen.fitness

interface OnLinkClickListener {
    fun onLinkClicked(url: String)
}
