/*
 * Wraps a Report under an id built from group and message ids, and under the path of the matching
 * report document.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.ReportRepository
import com.seltafen.repository.data.Report

import org.json.JSONObject

class ReportWrap(private val _id: String, private val _path: String, val report: Report) :
    Wrap {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any = report

    companion object {
        fun makeWrap(groupId: String, messageId: String, report: Report): ReportWrap {
            // Group g1 and message m7 give the id g1:m7, and that same id selects the report
            // document whose path is stored.
            val id = "$groupId:$messageId"
            return ReportWrap(
                id, ReportRepository.reportDoc(id).path, report
            )
        }

    }
}
