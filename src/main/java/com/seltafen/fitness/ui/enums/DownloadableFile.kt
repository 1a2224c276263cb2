package com.seltafen.fitness.ui.enums

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A file to download: fileName is the bare local name, localFilePath the full path it is saved to.
 */
@Parcelize
data class DownloadableFile(
    val fileType: DownloadFileType,
    val fileName: String,
    val downloadUrl: String,
    val localFilePath: String
) : Parcelable
