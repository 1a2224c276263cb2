/*
 * Flattens two maps of keyed Range lists into MasterInfo lists, each sorted by start once init
 * finishes; a missing d becomes 1000000 and a missing o becomes 0.
 */
package com.seltafen.repository.data

class ScheduleMaster(val womMap: HashMap<String, List<Range>>, val mlmMap: HashMap<String, List<Range>>) {

    val masters = mutableListOf<MasterInfo>()

    val mealMasters = mutableListOf<MasterInfo>()

    init {
        womMap.forEach { e ->
            e.value.forEach {
                // A null t counts as not true, so only entries whose t is exactly true are
                // dropped.
                if(it.t != true){
                    masters.add(MasterInfo(e.key, it.s, it.d ?: 1000000, it.o ?: 0))
                }
            }
        }

        if (masters.size > 1) {
            masters.sortBy { it.start }
        }

        mlmMap.forEach { e ->
            e.value.forEach {
                // Unlike womMap, no t filter applies to these entries.
                mealMasters.add(MasterInfo(e.key, it.s, it.d ?: 1000000, it.o ?: 0))
            }
        }

        if (mealMasters.size > 1) {
            mealMasters.sortBy { it.start }
        }
    }
}
