/*
 * Recipe summary read from JSON through Moshi; every property is nullable and defaults to null, so
 * a key the payload leaves out ends up null.
 */
package com.seltafen.repository.model.explorehome

import com.seltafen.fitness.support.common.Model
import com.seltafen.repository.data.Macros
import com.squareup.moshi.Json

data class ExploreRecipe(
        @field:Json(name = "_id")
        val _id: String? = null,

        @field:Json(name = "ref_name")
        val ref_name: String? = null,

        @field:Json(name = "title")
        val title: String? = null,

        @field:Json(name = "duration")
        val duration: Long? = null,

        @field:Json(name = "thumbnail")
        val thumbnail: String? = null,

        @field:Json(name = "dtype")
        val dtype: String? = null,

        @field:Json(name = "serving")
        val serving: String? = null,

        @field:Json(name = "macros")
        val macros: Macros? = null,
) : Model()
