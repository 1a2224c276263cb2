package com.seltafen.fitness.modules.home.interstitial

import android.os.Parcelable
import com.seltafen.fitness.ui.cell.Cell
import kotlinx.parcelize.Parcelize

/**
 * A home popup: an action starting with https:// is opened as a deep link, any other closes it.
 */
@Parcelize
data class InterstitialCell(
    val id: String,
    val title: String?,
    val desc: String?,
    val imageUrl: String?,
    val cta1Title: String?,
    val cta1Action: String?,
    val cta2Title: String?,
    val cta2Action: String?
) : Cell, Parcelable
