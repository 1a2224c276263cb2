/*
 * Rest entry tied to a WOGroup, holding two durations plus group-position, focus and timing
 * fields.
 */
package com.seltafen.fitness.ui.workout

import com.seltafen.repository.data.WOGroup

class RestCell(
    var group: WOGroup,
    val duration1: Int,
    val duration2: Int,
    var lastInGroup: Boolean = true,
    var isFocused: Boolean = false,
    var startTime: Long = 0,
    var endTime: Long = 0
) : BaseExCell(group)
