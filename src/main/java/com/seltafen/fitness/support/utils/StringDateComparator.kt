package com.seltafen.fitness.support.utils

import java.text.SimpleDateFormat

/**
 * Orders date strings by the date they denote in dateFormat, oldest first.
 */
class StringDateComparator(private val dateFormat: SimpleDateFormat) : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        dateFormat.parse(first)!!.compareTo(dateFormat.parse(second))
}
