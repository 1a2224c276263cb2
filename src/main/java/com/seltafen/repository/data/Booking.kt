/*
 * Defines the Firestore models for bookings, orders with the pack bought, and purchase tokens.
 * Each stored property carries PropertyName on both its getter and its setter, so reads and writes
 * use the same field name. Because every constructor parameter has a default, Kotlin generates the
 * no-argument constructor that the mapper needs. Booking, Order and OrderPack keep no logic beyond
 * the read-only views on Booking.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * A video call booking: start time, length in minutes and a BookingStatus value. The client and
 * trainer flags tell whether each of them joined.
 */
data class Booking(
    @get:PropertyName("time") @set:PropertyName("time") var time: Timestamp? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
    @get:PropertyName("status") @set:PropertyName("status") var status: String? = null,
    @get:PropertyName("isTrainerBooking") @set:PropertyName("isTrainerBooking") var isTrainerBooking: Boolean? = null,
    @get:Exclude @set:Exclude var isClientTime: Boolean = false,
    @get:Exclude @set:Exclude var isTrainerTime: Boolean = false
) : Model() {
    /**
     * The id of the document this booking was read from, taken from Model. It is excluded, so it
     * is never written back as a field.
     */
    val documentId: String?
        @Exclude get() = docId

    /**
     * clientTime and trainerTime mirror the two excluded flags under names without the is prefix.
     * Like the flags, they are never stored, and they stay false unless set in memory.
     */
    val clientTime: Boolean
        @Exclude get() = isClientTime

    val trainerTime: Boolean
        @Exclude get() = isTrainerTime
}

/**
 * An order of the user's orders collection and the pack bought.
 */
data class Order(
    @get:PropertyName("date") @set:PropertyName("date") var date: String? = null,
    @get:PropertyName("pack") @set:PropertyName("pack") var pack: OrderPack? = null
) : Model() {
    /**
     * The pack as stored inside the order. discounted_price applies only when discount_enabled is
     * set, and duration is counted in the unit named by duration_type.
     */
    data class OrderPack(
        @get:PropertyName("title") @set:PropertyName("title") var title: String? = null,
        @get:PropertyName("currency") @set:PropertyName("currency") var currency: String? = null,
        @get:PropertyName("price") @set:PropertyName("price") var price: Double? = null,
        @get:PropertyName("discounted_price") @set:PropertyName("discounted_price") var discounted_price: Double? = null,
        @get:PropertyName("discount_enabled") @set:PropertyName("discount_enabled") var discount_enabled: Boolean? = null,
        @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
        @get:PropertyName("duration_type") @set:PropertyName("duration_type") var duration_type: String? = null,
        @get:PropertyName("mode") @set:PropertyName("mode") var mode: String? = null,
        @get:PropertyName("subs_duration_type") @set:PropertyName("subs_duration_type") var subs_duration_type: String? = null
    )
}

/**
 * A Play purchase token sent to the backend for verification.
 */
data class PCToken(
    @get:PropertyName("token") @set:PropertyName("token") var token: String? = null,
    @get:PropertyName("orderId") @set:PropertyName("orderId") var orderId: String? = null,
    @get:PropertyName("packageName") @set:PropertyName("packageName") var packageName: String? = null,
    @get:PropertyName("purchaseTime") @set:PropertyName("purchaseTime") var purchaseTime: Long? = null,
    @get:PropertyName("purchaseState") @set:PropertyName("purchaseState") var purchaseState: Int? = null,
    @get:PropertyName("quantity") @set:PropertyName("quantity") var quantity: Int? = null,
    @get:PropertyName("autoRenewing") @set:PropertyName("autoRenewing") var autoRenewing: Boolean? = null,
    @get:PropertyName("acknowledged") @set:PropertyName("acknowledged") var acknowledged: Boolean? = null,
    @get:PropertyName("date") @set:PropertyName("date") var date: String? = null
)
