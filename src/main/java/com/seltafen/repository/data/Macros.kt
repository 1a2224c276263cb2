package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName
import com.squareup.moshi.Json

/**
 * Energy in kcal and the three macro nutrients in grams. Defaults give Firestore its no-argument
 * constructor.
 */
data class Macros(
    @get:PropertyName("calories") @set:PropertyName("calories") @Json(name = "calories") var calories: Double = 0.0,
    @get:PropertyName("carbs") @set:PropertyName("carbs") @Json(name = "carbs") var carbs: Double = 0.0,
    @get:PropertyName("protein") @set:PropertyName("protein") @Json(name = "protein") var protein: Double = 0.0,
    @get:PropertyName("fat") @set:PropertyName("fat") @Json(name = "fat") var fat: Double = 0.0
) : Parcelable {

    /**
     * Written as calories, carbs, protein, fat; createFromParcel reads the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(calories)
        parcel.writeDouble(carbs)
        parcel.writeDouble(protein)
        parcel.writeDouble(fat)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Macros> {
        override fun createFromParcel(parcel: Parcel): Macros {
            return Macros(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble())
        }

        override fun newArray(size: Int): Array<Macros?> {
            return arrayOfNulls(size)
        }
    }
}

fun Macros.add(other: Macros): Macros =
    Macros(calories + other.calories, carbs + other.carbs, protein + other.protein, fat + other.fat)

fun Macros.times(factor: Double): Macros =
    Macros(calories * factor, carbs * factor, protein * factor, fat * factor)

/**
 * A null macros counts as empty.
 */
@JvmName("timesOf")
fun times(macros: Macros?, factor: Double): Macros = (macros ?: Macros()).times(factor)

/**
 * Dividing by 0 gives the macros unchanged.
 */
fun Macros.divide(divisor: Double): Macros = if (divisor == 0.0) copy() else times(1 / divisor)

/**
 * kcal from the macros: 4 per gram of protein and carbs, 9 per gram of fat.
 */
fun Macros.computeCalories(): Double = protein * 4 + carbs * 4 + fat * 9

/**
 * Share of the calories that comes from protein, in percent; 0 when there are no calories.
 */
fun Macros.proteinPercentage(): Double = if (calories > 0) protein * 4 * 100 / calories else 0.0

fun Macros.carbsPercentage(): Double = if (calories > 0) carbs * 4 * 100 / calories else 0.0

fun Macros.fatPercentage(): Double = if (calories > 0) fat * 9 * 100 / calories else 0.0

@JvmName("proteinPercentageOf")
fun proteinPercentage(macros: Macros): Double = macros.proteinPercentage()

@JvmName("carbsPercentageOf")
fun carbsPercentage(macros: Macros): Double = macros.carbsPercentage()

@JvmName("fatPercentageOf")
fun fatPercentage(macros: Macros): Double = macros.fatPercentage()
