/*
 * Callback for a tapped terms or privacy row, with its name and data.
 */
package com.seltafen.fitness

interface OnTnCAndPrivacy {
    fun onContentClicked(name: String, data: String)
}
