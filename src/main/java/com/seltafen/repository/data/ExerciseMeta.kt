/*
 * Holds per-exercise settings that Firestore maps through the PropertyName-annotated nullable
 * properties, and flattens them into an Android Parcel so they can move between components.
 * writeToParcel and CREATOR.createFromParcel must stay in lockstep: each nullable flag, map or
 * list goes out as a 0/1 presence int followed by its contents, and the reader takes fields back
 * in exactly that order. overrideAlts holds further ExerciseMeta instances, which are encoded
 * recursively. The Firestore reference is held both as docRef and as its path string refPath, and
 * only refPath is parceled.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable

import com.seltafen.fitness.support.common.Model
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName

import java.util.ArrayList
import java.util.LinkedHashMap

class ExerciseMeta(
    @get:PropertyName("altsOrder") @set:PropertyName("altsOrder") var altsOrder:List<String>?=null,
    @get:PropertyName("hideAllAlts") @set:PropertyName("hideAllAlts") var hideAllAlts:Boolean?=null,
    @get:PropertyName("overrideAltTracking") @set:PropertyName("overrideAltTracking") var overrideAltTracking:Boolean?=null,
    @get:PropertyName("show") @set:PropertyName("show") var show:Boolean?=null,
    @get:PropertyName("overrideAlts") @set:PropertyName("overrideAlts") var overrideAlts:Map<String,ExerciseMeta>?=null,
    @get:PropertyName("ref_type") @set:PropertyName("ref_type") var ref_type:String?=null,
    @get:PropertyName("type") @set:PropertyName("type") var type:String?=null,
    @get:PropertyName("weight_type") @set:PropertyName("weight_type") var weight_type:String?=null,
    @get:PropertyName("values") @set:PropertyName("values") var values:List<Int>?=null,
    @get:PropertyName("weights") @set:PropertyName("weights") var weights:List<Double>?=null,
    @get:PropertyName("rest") @set:PropertyName("rest") var rest:List<Int>?=null,
    var refPath:String?=null,
    @get:PropertyName("side") @set:PropertyName("side") var side:String?=null
): Model(), Parcelable {

    // Falls back to a reference built from refPath when none has been set
    var docRef:DocumentReference? = null
        /**
         * A freshly unparceled object carries only refPath, so this getter rebuilds the reference
         * from that path whenever no reference object has been set.
         */
        @PropertyName("ref") get() = field ?: FirestoreUtils.toDocRef(refPath)
        /**
         * Keeps refPath in step with the reference; assigning null also clears refPath, so the
         * getter then has no path to rebuild from.
         */
        @PropertyName("ref") set(value) {
            field = value
            refPath = value?.path
        }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExerciseMeta> = object:Parcelable.Creator<ExerciseMeta> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(source:Parcel):ExerciseMeta {
                // The arguments are read in constructor-parameter order, which is also the order
                // writeToParcel writes them, so reordering either side breaks decoding.
                return ExerciseMeta(
                    source.createStringArrayList(),
                    if(source.readInt() == 0) null else (source.readInt() != 0),
                    if(source.readInt() == 0) null else (source.readInt() != 0),
                    if(source.readInt() == 0) null else (source.readInt() != 0),
                    if(source.readInt() == 0) null else {
                        // The entry count comes before the key/value pairs, and LinkedHashMap
                        // keeps the entries in the order they were written.
                        val size = source.readInt()
                        LinkedHashMap<String?,ExerciseMeta>(size).apply {
                            repeat(size) {
                                val key = source.readString()
                                // Mirrors the recursive entry.value.writeToParcel call, so nested
                                // overrides decode with the same layout.
                                val value = ExerciseMeta.CREATOR.createFromParcel(source)
                                this[key] = value
                            }
                        } as Map<String,ExerciseMeta>
                    },
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    if(source.readInt() == 0) null else ArrayList<Int>().apply {
                        // Lists use presence, count, then elements; for example, values [10, 8] is
                        // stored as 1,2,10,8.
                        repeat(source.readInt()) {
                            add(source.readInt())
                        }
                    },
                    if(source.readInt() == 0) null else ArrayList<Double>().apply {
                        repeat(source.readInt()) {
                            add(source.readDouble())
                        }
                    },
                    if(source.readInt() != 0) ArrayList<Int>().apply {
                        repeat(source.readInt()) {
                            add(source.readInt())
                        }
                    } else null,
                    source.readString(),
                    source.readString()
                )
            }

            override fun newArray(size:Int):Array<ExerciseMeta?> {
                return arrayOfNulls(size)
            }

        }
    }

    override fun describeContents():Int {
        return 0
    }

    /**
     * Any field added or moved here needs the same change at the same position in
     * createFromParcel.
     */
    override fun writeToParcel(dest:Parcel,flags:Int) {
        // writeStringList encodes null itself, so this field needs no separate presence flag.
        dest.writeStringList(this.altsOrder)
        if(this.hideAllAlts == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if(this.hideAllAlts == true) 1 else 0)
        }
        if(this.overrideAltTracking == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if(this.overrideAltTracking == true) 1 else 0)
        }
        if(this.show == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if(this.show == true) 1 else 0)
        }
        if(this.overrideAlts == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The size goes ahead of the entries so the reader knows how many pairs to consume.
            dest.writeInt(this.overrideAlts!!.size)
            for(entry in this.overrideAlts!!) {
                dest.writeString(entry.key)
                entry.value.writeToParcel(dest,flags)
            }
        }
        dest.writeString(this.ref_type)
        dest.writeString(this.type)
        dest.writeString(this.weight_type)
        if(this.values == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.values!!.size)
            for(value in this.values!!) {
                dest.writeInt(value)
            }
        }
        if(this.weights == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.weights!!.size)
            for(value in this.weights!!) {
                dest.writeDouble(value)
            }
        }
        if(this.rest == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.rest!!.size)
            for(value in this.rest!!) {
                dest.writeInt(value)
            }
        }
        // The docRef object is not parceled; writing its path lets the getter rebuild it on the
        // other side.
        dest.writeString(this.refPath)
        dest.writeString(this.side)
    }
}
