/*
 * Data-only model of a JSON:API error body; Moshi fills errorList from the errors key and the
 * other fields by matching names.
 */
package com.seltafen.fitness.support.model.errorresponse

import com.squareup.moshi.Json

/**
 * JSON:API error body: {"errors": [{"status", "title", "detail", "source": {"pointer", "parameter"}}]}.
 */
class JsonApiErrorResponse(
    @field:Json(name = "errors") val errorList: List<JsonApiError>? = null
) {
    /**
     * Only detail is non-null; it defaults to an empty string.
     */
    class JsonApiError(
        val status: String? = null,
        val title: String? = null,
        val detail: String = "",
        val source: Source? = null
    )

    class Source(
        val pointer: String? = null,
        val parameter: String? = null
    )
}
