/*
 * Plain data holders for list and layout rows, compared by value.
 */
package com.seltafen.fitness.support.model.layoutModels

data class TitleModel(val title: String)

data class DailyEntryData(val date: String, val value: String)

data class ListDescModel(val descList: List<String>?)

data class PointDescModel(val pointNumber: Int, val desc: String?)
