/*
 * Names workout segment kinds by their stored string and picks the SegmentConfig used for each.
 * from returns null for strings that match no constant. segmentConfig prefers the trainer's
 * configured segTypes entry keyed by v and otherwise uses built-in defaults grouped by kind.
 */
package com.seltafen.repository.data

import com.seltafen.repository.core.TrainerRepository

enum class ExerciseTypeWo(val v:String) {
    DEFAULT("default"),
    WARMUP("warmup"),
    SUPERSET("superset"),
    CIRCUIT("circuit"),
    COOLDOWN("cooldown"),
    DROPSET("dropset"),
    AMRAP("amrap"),
    TABATA("tabata"),
    EMOM("emom"),
    TRISET("triset"),
    REGULAR("regular");

    companion object {
        fun from(value:String) = values().find { it.v == value }
    }

    fun segmentConfig():SegmentConfig {
        // A null anywhere in this chain, or no entry for v, falls through to the built-in
        // defaults.
        TrainerRepository.trainer?.trainer?.workoutConfig?.segTypes?.get(v)?.let { return it }

        // The when is exhaustive, so a new constant will not compile until it is assigned to a
        // branch here.
        return when(this) {
            DEFAULT,REGULAR -> SegmentConfig(SegmentConfig.Prefix.ONLY_TYPE.v,SegmentConfig.Type.SET.v,false)
            WARMUP,COOLDOWN,EMOM -> SegmentConfig(SegmentConfig.Prefix.BOTH.v,SegmentConfig.Type.SET.v,true)
            SUPERSET,DROPSET,TRISET -> SegmentConfig(SegmentConfig.Prefix.ONLY_SELF.v,SegmentConfig.Type.SET.v,true)
            CIRCUIT,AMRAP,TABATA -> SegmentConfig(SegmentConfig.Prefix.BOTH.v,SegmentConfig.Type.ROUND.v,true)
        }
    }
}
