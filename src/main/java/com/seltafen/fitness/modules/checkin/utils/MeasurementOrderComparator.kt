/*
 * Orders measurement map entries by ascending priority.
 */
package com.seltafen.fitness.modules.checkin.utils

import com.seltafen.repository.data.Measurements

class MeasurementOrderComparator : Comparator<Map.Entry<String, Measurements>> {
    override fun compare(obj1: Map.Entry<String, Measurements>?, obj2: Map.Entry<String, Measurements>?): Int {
        // If either priority is null, the entries compare equal, so they keep their relative order
        // under a stable sort.
        if (obj1?.value?.priority == null || obj2?.value?.priority == null ) return 0
        return obj1.value?.priority?.compareTo(obj2.value?.priority ?: 0L) ?: 0
    }
}
